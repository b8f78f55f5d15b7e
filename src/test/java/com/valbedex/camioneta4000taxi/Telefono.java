package com.valbedex.camioneta4000taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.security.Security;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * Plays the phone's part for tests and the start (InicioApp): the device has an accelerometer,
 * the GPS on with a fix, free storage and the companion GPS app installed; and the company's
 * server is the stand-in, started fresh on 127.0.0.1 with the app's server setting pointing at it.
 * Also the steps every test repeats: bounded waits, starting Home/Home2, the fragment on screen,
 * dialogs and toasts.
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
		// Granted at install, as for this app's target SDK (22).
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// A fresh app process: no location listener left by an activity of an earlier test (static list).
		ReceiverPositioningAlarm.arrOnNewLocationListener.clear();
		// Host step: AppCompat 23's TintResources load drawable classes through the JVM's class loader (a
		// foreign android under Robolectric); one ProgressBar made here caches the spinner's class for them.
		new ProgressBar(app);
		// The phone's "BC" security provider (Android has one; the host JVM does not).
		if (Security.getProvider("BC") == null)
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 10 s for the app's worker threads, running the UI thread's posted work meanwhile,
	 * until listo gives a value other than null/false (which it returns); fails the test otherwise.
	 */
	static <T> T espera(Supplier<T> listo) {
		long fin = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			T r = listo.get();
			if (r != null && !Boolean.FALSE.equals(r))
				return r;
			if (System.currentTimeMillis() > fin)
				fail("sin resultado en 10 s");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Home or Home2 as the app starts them: extras ddonde 1, unidad, operador. */
	static <T extends Activity> T inicia(Class<T> c, String unidad, String operador) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c)
				.putExtra("ddonde", 1).putExtra("unidad", unidad).putExtra("operador", operador);
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	/** The fragment in the activity's content_frame now (after the UI work posted so far). */
	static Fragment enPantalla(Activity a) {
		idle();
		return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The arguments Home/Home2's fragments get from their callers: ddonde 1, unidad, operador. */
	static Bundle args(String unidad, String operador) {
		Bundle b = new Bundle();
		b.putInt("ddonde", 1);
		b.putString("unidad", unidad);
		b.putString("operador", operador);
		return b;
	}

	/** Puts f, with those arguments, in the activity's content_frame. */
	static <F extends Fragment> F muestra(Activity a, F f, Bundle args) {
		f.setArguments(args);
		((AppCompatActivity) a).getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
		idle();
		return f;
	}

	static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	static void pulsa(View raiz, int id) {
		raiz.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialogo() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String titulo(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static String mensaje(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog; AlertDialog delivers it through the UI thread. */
	static void pulsa(Dialog d, int boton) {
		((AlertDialog) d).getButton(boton).performClick();
		idle();
	}

	/** Presses a button of the latest dialog. */
	static void responde(int boton) {
		pulsa(dialogo(), boton);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
