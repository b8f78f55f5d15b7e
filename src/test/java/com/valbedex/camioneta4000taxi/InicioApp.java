package com.valbedex.camioneta4000taxi;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README command c): launches MainActivity, the launcher, on the phone that Telefono
 * plays, against the server stand-in, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class InicioApp {
	@Test
	public void inicia() {
		Telefono.preparar();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + a.getClass().getSimpleName());
		imprime(a.getWindow().getDecorView());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("== dialogo");
			imprime(d.getWindow().getDecorView());
		}
	}

	static void imprime(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprime(((ViewGroup) v).getChildAt(i));
	}
}
