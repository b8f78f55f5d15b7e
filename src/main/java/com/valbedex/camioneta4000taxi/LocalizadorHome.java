package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * Da la ultima ubicacion conocida del telefono sin esperar: la que llegue a su listener mientras
 * vive, si no la ultima del GPS y si no la de la red; null si no hay ninguna.
 * El constructor pide actualizaciones al GPS (asi el GPS se mantiene encendido mientras el
 * localizador viva) y detener() las quita. Se debe crear en el hilo de la UI.
 * Es Serializable porque FragmentHome lo recibe con getSerializable; lo que depende del contexto
 * es transient, asi que una copia deserializada ya no localiza (getUltimaUbicacion da null).
 */
public class LocalizadorHome implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient LocationManager locManager;
	private transient Location ultimaRecibida;
	private transient LocationListener escucha;

	public LocalizadorHome(Context context) {
		locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locManager == null) return;
		escucha = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				ultimaRecibida = location;
			}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			@Override
			public void onProviderEnabled(String provider) {
			}
			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, escucha);
		} catch (RuntimeException e) {
			// Sin permiso de ubicacion o sin proveedor GPS: solo queda la ultima ubicacion conocida
			Log.d("localizador", "No se pudieron pedir actualizaciones: " + e);
		}
	}

	public Location getUltimaUbicacion() {
		if (ultimaRecibida != null) return ultimaRecibida;
		Location loc = ultimaConocida(LocationManager.GPS_PROVIDER);
		if (loc == null) loc = ultimaConocida(LocationManager.NETWORK_PROVIDER);
		return loc;
	}

	/** Quita el listener del constructor; se puede llamar mas de una vez */
	public void detener() {
		if (locManager != null && escucha != null) {
			try {
				locManager.removeUpdates(escucha);
			} catch (RuntimeException e) {
				Log.d("localizador", "No se pudo quitar el listener: " + e);
			}
		}
		escucha = null;
	}

	private Location ultimaConocida(String proveedor) {
		if (locManager == null) return null;
		try {
			return locManager.getLastKnownLocation(proveedor);
		} catch (RuntimeException e) {
			// Sin permiso o proveedor inexistente
			return null;
		}
	}
}
