/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map of a SupportMapFragment. It keeps the markers and polylines added to it (until they
 * are removed), the my-location flag and the camera position, and lets a test read
 * the markers, polylines and camera back with getMarkers(), getPolylines() and getCameraPosition().
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final SupportMapFragment fragmento;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private boolean myLocation = false;
	private CameraPosition camara = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).build();

	GoogleMap(SupportMapFragment fragmento) {
		this.fragmento = fragmento;
	}

	/** Nothing is drawn, so the type changes nothing. */
	public void setMapType(int type) {
	}

	/**
	 * Like the real map, enabling needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION granted to
	 * the app (checked through the fragment's context), else SecurityException.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled) {
			Context ctx = fragmento.getActivity();
			if (ctx == null
					|| (ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
				throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
			}
		}
		this.myLocation = enabled;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		markers.add(m);
		return m;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline p = new Polyline(options, polylines);
		polylines.add(p);
		return p;
	}

	public void moveCamera(CameraUpdate update) {
		camara = update.posicion;
	}

	public CameraPosition getCameraPosition() {
		return camara;
	}

	public float getMinZoomLevel() {
		return 2f;
	}

	public float getMaxZoomLevel() {
		return 21f;
	}

	/** Stand-in only: the markers on the map, in the order added (a read-only copy). */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Stand-in only: the polylines on the map, in the order added (a read-only copy). */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
	}
}
