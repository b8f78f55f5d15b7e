/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

/** A marker icon: only says where it came from (a resource id or a hue of the default marker). */
public final class BitmapDescriptor {
	private final String origen;

	BitmapDescriptor(String origen) {
		this.origen = origen;
	}

	@Override
	public String toString() {
		return origen;
	}
}
