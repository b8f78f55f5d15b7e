/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

/** A marker on the stand-in GoogleMap. */
public final class Marker {
	private LatLng position;
	private final String title;

	/** Only for the stand-in GoogleMap: the marker is made from the options. */
	public Marker(MarkerOptions opciones) {
		this.position = opciones.getPosition();
		this.title = opciones.getTitle();
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
