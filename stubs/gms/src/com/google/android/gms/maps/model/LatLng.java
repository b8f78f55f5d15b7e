/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

/** A latitude/longitude pair in degrees, kept as given. */
public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LatLng)) return false;
		LatLng otro = (LatLng) o;
		return Double.doubleToLongBits(latitude) == Double.doubleToLongBits(otro.latitude)
				&& Double.doubleToLongBits(longitude) == Double.doubleToLongBits(otro.longitude);
	}

	@Override
	public int hashCode() {
		long lat = Double.doubleToLongBits(latitude);
		long lon = Double.doubleToLongBits(longitude);
		return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lon ^ (lon >>> 32));
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
