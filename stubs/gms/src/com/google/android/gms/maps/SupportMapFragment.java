/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment showing a plain grey box, holding one GoogleMap. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap mapa = new GoogleMap(this);

	public SupportMapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout vista = new FrameLayout(inflater.getContext());
		vista.setBackgroundColor(Color.LTGRAY);
		return vista;
	}

	public GoogleMap getMap() {
		return mapa;
	}
}
