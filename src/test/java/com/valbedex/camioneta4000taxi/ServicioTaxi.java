package com.valbedex.camioneta4000taxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import servidor.Servidor;

/**
 * Shared by the tests of the taxi service screens (Home2 with FragmentMapaServicio,
 * FragmentEnServicio, FragmentDesaforo): the phone (Telefono plus what these screens need from
 * it) and bounded waits.
 */
public class ServicioTaxi {
	/** The phone's geocoder: answers the addresses the test gives it (Geocodificador.direcciones). */
	@Implements(Geocoder.class)
	public static class Geocodificador {
		static final List<Address> direcciones = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return new ArrayList<Address>(direcciones.subList(0, Math.min(max, direcciones.size())));
		}
	}

	/**
	 * Telefono.preparar, plus: the location permission the phone grants an app with targetSdk 22
	 * at install, a geocoder that knows the colonia and delegación here, and a ProgressBar made
	 * once with the application's Resources. (The support library's TintResources load drawable
	 * classes through the JVM's system class loader, outside Robolectric's sandbox; once the
	 * sandbox has loaded the progress drawable's class, Android keeps its constructor.)
	 */
	public static Servidor preparar() {
		Servidor s = Telefono.preparar();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		new ProgressBar(app);
		Address a = new Address(new Locale("es", "MX"));
		a.setThoroughfare("AV. PASEO DE LA REFORMA");
		a.setSubLocality("JUAREZ");
		a.setLocality("CUAUHTEMOC");
		a.setAdminArea("CIUDAD DE MEXICO");
		Geocodificador.direcciones.clear();
		Geocodificador.direcciones.add(a);
		return s;
	}

	/** Home2 as it is started: extras ddonde, unidad, operador. */
	public static Home2 home2(String unidad, String operador) {
		Intent i = new Intent().putExtra("ddonde", 1).putExtra("unidad", unidad).putExtra("operador", operador);
		Home2 a = Robolectric.buildActivity(Home2.class, i).setup().get();
		idle();
		return a;
	}

	/** The fragment Home2 shows now. */
	public static Fragment pantalla(Home2 a) {
		idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Clicks the dialog's "yes" (positive) button; AlertDialog delivers it through the UI thread. */
	public static void si(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	public static void no(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 10 s for work on other threads, running the UI thread's posts meanwhile. */
	public static boolean espera(BooleanSupplier listo) {
		long fin = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < fin) {
			idle();
			if (listo.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		idle();
		return listo.getAsBoolean();
	}
}
