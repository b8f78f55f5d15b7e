/*
 * Accepts a list of direction points and does nothing with it.
 */
package com.valbedex.camioneta4000taxi;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class FragmentCibox extends Fragment {

	public void handleGetDirectionsResult(ArrayList<?> directionPoints ) {
		
	}
}
