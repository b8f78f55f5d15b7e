/*
 * Inflates the fragment_default layout and stores the unidad argument, which nothing here reads.
 */
package com.valbedex.camioneta4000taxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentDefault extends Fragment {

	View rootView;
	
	String unidad;
	
	public FragmentDefault() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Arguments must be set before display, or this line throws.
		unidad = getArguments().getString("unidad");
		
		rootView = inflater.inflate(R.layout.fragment_default, container,
				false);
		return rootView;
	}
}
