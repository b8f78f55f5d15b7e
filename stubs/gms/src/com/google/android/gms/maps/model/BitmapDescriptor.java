/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

/** A marker icon; nothing is loaded or drawn. */
public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
