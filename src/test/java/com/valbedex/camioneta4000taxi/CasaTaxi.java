package com.valbedex.camioneta4000taxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared by the taxi-home tests (Home, Home2 and their fragments): the session LoginOperador
 * stores, the start of Home/Home2 with the extras ddonde, unidad and operador, the GPS alarm,
 * and reads of the local SQLite, dialogs and toasts.
 */
public class CasaTaxi {

	/** yyMMdd of today plus dias, as LoginOperador stores fechaLogin. */
	static String fecha(int dias) {
		return new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis() + dias * 86400000L));
	}

	private static SQLiteDatabase local() {
		return new OperadoresSQLiteHelper(RuntimeEnvironment.getApplication(), "DBCamioneta4000", null, 1).getWritableDatabase();
	}

	/** The session row as LoginOperador writes it (notif: unread count, as Home2/the push store it). */
	static void sesion(String unidad, String operador, String fechaLogin, int notif) {
		SQLiteDatabase db = local();
		db.execSQL("INSERT INTO APPData (id, ddo, unidad, operador, fechaLogin, notif) VALUES (1, ?, ?, ?, ?, ?)",
				new Object[] {"1", unidad, operador, fechaLogin, notif});
		db.close();
		// Granted at install, as for this app's target SDK.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		// Host step (as RegistroAyuda.preparaTelefono): AppCompat 23's TintResources load framework
		// drawable classes through the JVM's system class loader, which under Robolectric holds a
		// foreign copy of android; one ProgressBar made through the application's resources leaves
		// the spinner's drawable class cached for the ProgressDialogs of FragmentHome.
		new ProgressBar(RuntimeEnvironment.getApplication());
		// Listeners of activities from earlier tests are still registered (static list).
		ReceiverPositioningAlarm.arrOnNewLocationListener.clear();
	}

	static String local(String sql) {
		SQLiteDatabase db = local();
		Cursor c = db.rawQuery(sql, null);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return r;
	}

	static <T extends Activity> T inicia(Class<T> cls, String unidad, String operador) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls);
		i.putExtra("ddonde", 1);
		i.putExtra("unidad", unidad);
		i.putExtra("operador", operador);
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new fix; then SrvPositioning's alarm fires (its broadcast), as AlarmManager would. */
	static void fijo(double lat, double lon) {
		Telefono.fijo(lat, lon);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM));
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

	/** Presses a button (AlertDialog.BUTTON_*) of the latest dialog. */
	static void responde(int boton) {
		dialogo().getButton(boton).performClick();
		idle();
	}

	static void pulsa(View raiz, int id) {
		raiz.findViewById(id).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Fragment enPantalla(Activity a) {
		return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
