package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The registration tests' part of the phone: typing, the date picker, the camera. */
final class RegistroAyuda {
	/** What the camera writes: a tiny JPEG (SOI, JFIF header, EOI). */
	static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0,
			(byte) 0xFF, (byte) 0xD9};

	static void escribe(Activity a, int id, String texto) {
		((EditText) a.findViewById(id)).setText(texto);
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The next activity this one started (the camera requests aside). */
	static Intent siguiente(final Activity a) {
		return espera(() -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			while (i != null && i.getComponent() == null)
				i = shadowOf(a).getNextStartedActivity();
			return i;
		});
	}

	/** The dialog on top that is still showing. */
	static Dialog dialogoAbierto() {
		List<Dialog> d = ShadowDialog.getShownDialogs();
		for (int i = d.size() - 1; i >= 0; i--)
			if (d.get(i).isShowing())
				return d.get(i);
		return null;
	}

	/** Sets the shown date picker to the day given (month 0-based) and confirms it. */
	static void eligeFecha(int anio, int mes, int dia) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(anio, mes, dia);
		pulsa(d, DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * The phone's media store, as far as a camera request meets it: on Android 11+ the system asks
	 * it to index the file:// EXTRA_OUTPUT of an app targeting an older SDK (MediaStore.scanFile)
	 * and hands the camera the media URI of that file instead.
	 */
	public static class Medios extends ContentProvider {
		final Map<Uri, File> archivos = new HashMap<>();

		@Override
		public Bundle call(String metodo, String ruta, Bundle extras) {
			Uri u = MediaStore.Files.getContentUri("external", archivos.size() + 1);
			archivos.put(u, new File(ruta));
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, u);
			return b;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static Medios medios;

	/** Taps a photo button; the camera request it makes. */
	static ShadowActivity.IntentForResult pideFoto(Activity a, int boton) {
		medios = Robolectric.setupContentProvider(Medios.class, MediaStore.AUTHORITY);
		a.findViewById(boton).performClick();
		ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pedido.intent.getAction());
		return pedido;
	}

	/** Taps a photo button and plays the camera: writes a JPEG where the app asked, answers OK. */
	static void tomaFoto(Activity a, int boton) throws Exception {
		camara(a, pideFoto(a, boton));
	}

	/** As tomaFoto, but the screen is rebuilt (a rotation) while the camera is open; the new one gets the photo. */
	static <T extends Activity> T tomaFotoRecreando(ActivityController<T> c, int boton) throws Exception {
		ShadowActivity.IntentForResult pedido = pideFoto(c.get(), boton);
		T a = c.recreate().get();
		camara(a, pedido);
		return a;
	}

	private static void camara(Activity a, ShadowActivity.IntentForResult pedido) throws Exception {
		FileOutputStream out = new FileOutputStream(medios.archivos.get(pedido.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		out.write(JPEG);
		out.close();
		shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, null);
	}

	/** Waits until the upload of the photo button ends and marks it ok. */
	static void esperaSubida(final Activity a, final int boton) {
		espera(() -> texto(a, boton).endsWith("(ok)"));
	}

	/** Waits until the upload of the photo button ends as failed: offered again, not ok. */
	static void esperaFallo(final Activity a, final int boton) {
		espera(() -> texto(a, boton).endsWith("(resubir)") && a.findViewById(boton).isEnabled());
		assertEquals("No se pudo subir la foto", toast());
	}
}
