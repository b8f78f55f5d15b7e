/*
 * Callback that passes a list of map coordinates to whoever registers for them.
 */
package com.valbedex.camioneta4000taxi.helper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public interface LatLongLoadedListner {

    /**
     * Gets the list of LatLng points once they are available.
     */
    public void LatLongs(ArrayList<LatLng> data);

}
