package com.valbedex.camioneta4000taxi;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shared by the taxi-home tests (Home, Home2 and their fragments): the session LoginOperador
 * stores, reads of the local SQLite and the GPS alarm.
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
	}

	static String local(String sql) {
		SQLiteDatabase db = local();
		Cursor c = db.rawQuery(sql, null);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return r;
	}

	/** A new fix; then SrvPositioning's alarm fires (its broadcast), as AlarmManager would. */
	static void fijoYAlarma(double lat, double lon) {
		Telefono.fijo(lat, lon);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM));
		Telefono.idle();
	}
}
