/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and draws nothing; only the members the app calls are here.
 */
package com.google.android.gms.maps.model;

/** Where the camera looks (target) and how close (zoom). */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	private CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
