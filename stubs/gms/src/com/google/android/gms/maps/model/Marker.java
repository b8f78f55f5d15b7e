/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on the stand-in GoogleMap; remove() takes it out of the map's list. */
public final class Marker {
	private final List<Marker> delMapa;
	private LatLng position;
	private final String title;
	private final String snippet;

	/** Only for the stand-in GoogleMap: the marker is made from the options and kept in enMapa. */
	public Marker(MarkerOptions opciones, List<Marker> enMapa) {
		this.position = opciones.getPosition();
		this.title = opciones.getTitle();
		this.snippet = opciones.getSnippet();
		this.delMapa = enMapa;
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

	public String getSnippet() {
		return snippet;
	}

	public void remove() {
		delMapa.remove(this);
	}
}
