package com.valbedex.camioneta4000taxi;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's geocoder for the route, bay and in-service tests: every Geocoder the app makes
 * answers with the address set by {@link #pon} (Robolectric's ShadowGeocoder only answers per
 * instance, and the app makes its own). Use with @Config(shadows = GeocoderRuta.class).
 */
@Implements(Geocoder.class)
public class GeocoderRuta {
	private static final List<Address> direcciones = new ArrayList<Address>();

	/** The address the phone resolves any point to: colonia (sub-locality) and delegación (locality). */
	public static void pon(String colonia, String delegacion) {
		Address a = new Address(new Locale("es", "MX"));
		a.setSubLocality(colonia);
		a.setLocality(delegacion);
		a.setAdminArea("CIUDAD DE MEXICO");
		direcciones.clear();
		direcciones.add(a);
	}

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		return new ArrayList<Address>(direcciones.subList(0, Math.min(max, direcciones.size())));
	}
}
