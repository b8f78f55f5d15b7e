/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on the stand-in GoogleMap; remove() takes it out of the map's list. */
public final class Polyline {
	private final List<Polyline> delMapa;
	private final List<LatLng> points;

	/** Only for the stand-in GoogleMap: the polyline is made from the options and kept in enMapa. */
	public Polyline(PolylineOptions opciones, List<Polyline> enMapa) {
		this.points = new ArrayList<LatLng>(opciones.getPoints());
		this.delMapa = enMapa;
	}

	/** A copy of the points, in order. */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public void remove() {
		delMapa.remove(this);
	}
}
