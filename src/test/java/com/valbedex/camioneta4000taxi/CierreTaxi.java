package com.valbedex.camioneta4000taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared by the close-screen and history tests (FragmentFinServicio, FragmentHistorial): Home2
 * started with the extras its callers pass, a fragment put in its content_frame with its callers'
 * arguments, and bounded waits for the worker threads.
 */
public class CierreTaxi {

	/** Home2 as the app starts it (ddonde 1, unit, operator). */
	static Home2 home2(String unidad, String operador) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Home2.class)
				.putExtra("ddonde", 1).putExtra("unidad", unidad).putExtra("operador", operador);
		Home2 a = Robolectric.buildActivity(Home2.class, i).setup().get();
		idle();
		return a;
	}

	/** The arguments FragmentEnServicio and Home2 give FragmentFinServicio / FragmentHome3 gives FragmentHistorial. */
	static Bundle args(String unidad, String operador) {
		Bundle b = new Bundle();
		b.putInt("ddonde", 1);
		b.putString("unidad", unidad);
		b.putString("operador", operador);
		return b;
	}

	static <F extends Fragment> F muestra(Home2 a, F f, Bundle args) {
		f.setArguments(args);
		a.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
		idle();
		return f;
	}

	static Fragment enPantalla(Home2 a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls up to 10 s, running the UI work posted meanwhile. */
	static void espera(BooleanSupplier hecho) {
		long fin = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (hecho.getAsBoolean())
				return;
			if (System.currentTimeMillis() > fin)
				fail("no termino a tiempo");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Keeps running posted UI work for a second (lets a worker thread finish what it still does). */
	static void reposa() {
		long fin = System.currentTimeMillis() + 1000;
		espera(() -> System.currentTimeMillis() > fin);
	}

	/** The phone's "BC" security provider (Android has one; the host JVM does not). */
	static void proveedorBC() {
		if (Security.getProvider("BC") == null)
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}
}
