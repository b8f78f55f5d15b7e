/*
 * Callback through which an implementer is handed a newly received Location.
 */
package com.valbedex.camioneta4000taxi;

import android.location.Location;

public interface OnNewLocationListener {
	public void onNewLocationReceived(Location location);
}
