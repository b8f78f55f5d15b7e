package com.valbedex.camioneta4000taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import servidor.Servidor;

/**
 * Plays the phone's part for tests and the start (InicioApp): the device has an accelerometer,
 * the GPS on with a fix, free storage and the companion GPS app installed; and the company's
 * server is the stand-in, started fresh on 127.0.0.1 with the app's server setting pointing at it.
 */
public class Telefono {
	public static final double LAT = 19.4326, LON = -99.1332;

	/** A fresh server (new database) and a phone that passes MainActivity's checks. */
	public static Servidor preparar() {
		Servidor s = Servidor.iniciar(0);
		System.setProperty("servidor.url", s.url());
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		fijo(LAT, LON);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		String gps = "com.ex.jo.jogpstracking";
		ComponentName c = new ComponentName(gps, gps + ".Principal");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		try {
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return s;
	}

	/** A new GPS fix, as the phone's receiver would get it. */
	public static Location fijo(double lat, double lon) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(loc);
		return loc;
	}
}
