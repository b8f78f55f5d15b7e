/*
 * A broadcast receiver that, on each alarm, obtains one fresh device location and hands it to
 * registered callbacks. onReceive picks the best enabled provider, requests updates every second
 * and feeds the last known fix into gotLocation. gotLocation keeps the current and previous fixes
 * in static fields. When the timestamp changes, it notifies the callbacks and removes the updates.
 * If no provider is enabled, it shows a toast and opens the location settings screen. The manager,
 * context, fixes and listener are static, so they are shared across broadcasts and with
 * stopLocationListener.
 */
package com.valbedex.camioneta4000taxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;

public class ReceiverPositioningAlarm extends BroadcastReceiver {
	/**
	 * Used as the minimum time between updates. The minimum distance passed with it is 0, so any
	 * movement qualifies.
	 */
	public static final int MIN_TIME_REQUEST = 1000; // 1 second in ms.
	private static Location prevLocation;
	private static Location currentLocation;
	public static final int SENDER_ACT_DOCUMENT = 0;
	public static final int SENDER_SRV_POSITIONING = 1;
	public static final String COMMAND = "SENDER";
	public static final String ACTION_REFRESH_SCHEDULE_ALARM = "com.valbedex.camioneta4000taxi.ReceiverPositioningAlarm";


	/**
	 * Callbacks that receive each new fix. They are added and removed only through the two static
	 * methods below.
	 */
	static ArrayList<OnNewLocationListener> arrOnNewLocationListener = new ArrayList<OnNewLocationListener>();

	private String provider;
	private Criteria criteria;
	private static LocationManager locationManager;
	private static Context _context;


	public void onReceive(Context context, Intent intent) {

		Log.i("Receiver", "requerimiento de ubicación recibido");

		_context = context;

		criteria = new Criteria();
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// An empty Criteria with enabledOnly true returns any enabled provider, or null when none
		// is enabled.
		provider = locationManager.getBestProvider(criteria, true);

		Log.i("Receiver", "" + provider);
		if (provider != null && locationManager.isProviderEnabled(provider)) {
			locationManager.requestLocationUpdates(provider, MIN_TIME_REQUEST,
					0, locationListener);

			// Initialize the location fields
			Location gotLoc = locationManager
					.getLastKnownLocation(provider);
			if (gotLoc != null) {
				// A cached fix whose time equals the previous one is ignored by isLocationNew, so
				// no callback fires until a live update arrives.
				gotLocation(gotLoc);
			}

		} else {
			Toast t = Toast.makeText(context,
					"Debes de tener encendido el GPS", Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();

			Intent settinsIntent = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);

			// NEW_TASK is required because a receiver's Context is not an Activity.
			settinsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(settinsIntent);
		}

	}


	private static void gotLocation(Location location) {

		// Copies the old fix before replacing it, so prevLocation keeps its timestamp for the
		// comparison.
		prevLocation = currentLocation == null ? null : new Location(
				currentLocation);

		currentLocation = location;

		if (isLocationNew()) {

			OnNewLocationReceived(location);

			stopLocationListener();
		}
	}
	private static boolean isLocationNew() {
		// A fix is new when there is no previous fix or the times differ. For example, times 5000
		// and 5000 give false, while 5000 and 6000 give true.
		return currentLocation == null ? false : (prevLocation == null ? true
				: (currentLocation.getTime() != prevLocation.getTime() ? true
						: false));
	}

	public static void stopLocationListener() {

		if (locationListener != null && locationManager != null) {
			locationManager.removeUpdates(locationListener);
			Log.i("Receiver", "proveedor detenido ");
		}
	}


	public static void setOnNewLocationListener(
			OnNewLocationListener onNewLocationListener) {
		arrOnNewLocationListener.add(onNewLocationListener);
	}

	public static void clearOnNewLocationListener(OnNewLocationListener onNewLocationListener) {
		arrOnNewLocationListener.remove(onNewLocationListener);
	}

	private static void OnNewLocationReceived(Location loc){
		if(arrOnNewLocationListener != null && arrOnNewLocationListener.size() > 0){
			// Iterating from the end lets a callback remove itself through
			// clearOnNewLocationListener without skipping any callback that has not run yet.
			for(int i = arrOnNewLocationListener.size()-1; i >= 0; i--){
				arrOnNewLocationListener.get(i).onNewLocationReceived(loc);
			}
		}else{
			Log.i("Receiver", "No hay mas listeners");
		}
	}


	/**
	 * A single static instance is used, so removeUpdates in stopLocationListener unregisters the
	 * same object that onReceive registered.
	 */
	private static LocationListener locationListener = new LocationListener() {
		public void onStatusChanged(String provider, int status, Bundle extras) {

			try {
				String gpsEventString;
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					gpsEventString = "OUT_OF_SERVICE";
					break;

				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					gpsEventString = "TEMPORARILY_UNAVAILABLE";
					break;

				case LocationProvider.AVAILABLE:
					gpsEventString = "AVAILABLE";
					break;

				default:
					gpsEventString = String.valueOf(status);
					break;
				}
				// Uses the context stored by the last onReceive.
				Toast.makeText(_context, "Status: " + gpsEventString,
						Toast.LENGTH_SHORT).show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

		public void onLocationChanged(Location location) {

			try {
				Log.i("Receiver", "***nueva ubicación***");
				if (location != null) {
					gotLocation(location);
				}
			} catch (Exception ex) {

			}

		}

	};


}
