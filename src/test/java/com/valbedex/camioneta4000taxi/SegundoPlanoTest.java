/*
 * Covers three background paths against a prepared server: the repeating alarm SrvPositioning
 * schedules and ReceiverPositioningAlarm handles, a GCM push going from broadcast through
 * GCMIntentService to a notification and spoken text, and LogApp's error report landing in the
 * server's bitacora table. Listeners on ReceiverPositioningAlarm are registered statically, so
 * posicionamiento removes its own in finally to keep them from seeing later tests' fixes. A push
 * is delivered the way GCM delivers one, as a RECEIVE broadcast to the app's package, and the
 * service intent the receiver starts is then run by hand.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

import servidor.Servidor;

/** Background jobs: positioning alarm, GCM push, error report. */
@RunWith(RobolectricTestRunner.class)
public class SegundoPlanoTest {
	Servidor s;
	Application app;

	@Before
	public void antes() {
		s = Telefono.preparar();
		app = RuntimeEnvironment.getApplication();
	}

	/** Each alarm of SrvPositioning makes ReceiverPositioningAlarm hand a new fix to every listener, then stop. */
	@Test
	public void posicionamiento() throws Exception {
		List<Location> a = new ArrayList<Location>(), b = new ArrayList<Location>();
		// Two listeners, so the test can check that one fix reaches each registered listener
		// alike.
		OnNewLocationListener la = a::add, lb = b::add;
		ReceiverPositioningAlarm.setOnNewLocationListener(la);
		ReceiverPositioningAlarm.setOnNewLocationListener(lb);
		try {
			// Starting the service schedules the repeating alarm; the test fires its PendingIntent
			// directly rather than waiting out the interval.
			Robolectric.buildService(SrvPositioning.class).create().startCommand(0, 1);
			ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarma = am.getNextScheduledAlarm();
			assertEquals(SrvPositioning.INTERVALO_ALARMA, alarma.getIntervalMs());
			LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

			// First alarm: a fix at Telefono.LAT already exists, so it is handed on at once and no
			// update listener is left on the LocationManager.
			alarma.operation.send();
			idle();
			assertEquals(1, a.size());
			assertEquals(Telefono.LAT, a.get(0).getLatitude(), 1e-9);
			// Same Location objects in both lists, in the same order.
			assertEquals(a, b);
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

			// the next alarm finds no newer fix: it waits for one, hands it on and stops again
			alarma.operation.send();
			idle();
			assertEquals(1, a.size());
			// No newer fix, so the receiver registers for updates and keeps that registration
			// until one arrives.
			assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
			Telefono.fijo(19.44, -99.14);
			idle();
			assertEquals(2, b.size());
			assertEquals(19.44, b.get(1).getLatitude(), 1e-9);
			assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
			// After the single fix was passed on the registration is gone, so this later fix
			// reaches no one and a stays at two entries.
			Telefono.fijo(19.45, -99.15);
			idle();
			assertEquals(2, a.size());

			// every provider off: the alarm asks for the GPS instead of failing
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
			shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
			shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
			alarma.operation.send();
			idle();
			assertEquals("Debes de tener encendido el GPS", toast());
			// Besides the toast, the receiver opens the system's location settings screen.
			assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		} finally {
			ReceiverPositioningAlarm.clearOnNewLocationListener(la);
			ReceiverPositioningAlarm.clearOnNewLocationListener(lb);
		}
	}

	/** GCM delivers a push: GCMBroadcastReceiver hands it to GCMIntentService, which posts it. */
	GCMIntentService recibe(Intent push) {
		// Action, category and package all match the app, as a broadcast from GCM would, so
		// GCMBroadcastReceiver picks it up.
		push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).setPackage(app.getPackageName());
		app.sendBroadcast(push);
		idle();
		Intent servicio = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), servicio.getComponent().getClassName());
		// handleIntent runs onHandleIntent synchronously on the test thread; the service instance
		// is returned for callers that need it.
		return Robolectric.buildIntentService(GCMIntentService.class, servicio).create().handleIntent().get();
	}

	static String texto(Notification n, String clave) {
		// valueOf turns a missing extra into "null" instead of throwing, so a wrong field fails as
		// a plain mismatch.
		return String.valueOf(n.extras.getCharSequence(clave));
	}

	/** The TTS engine finishes starting; returns what the app spoke. */
	static String hablado() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Speech queued before the engine was ready is spoken once init reports SUCCESS; the last
		// spoken text is what the test compares.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText();
	}

	/** Both payload forms are posted; with the unit at home the unread count is stored and spoken. */
	@Test
	public void push() {
		// Setup order matters: register with GCM, open a session for unit 8 and operator 6, then
		// mark the unit at home, which is what makes the first push store its count.
		new RegistroGCM(app).ejecutaRegistro();
		SesionTest.sesion("8", "6");
		OperadoresSQLite o = new OperadoresSQLite(app);
		o.estaEnHome();
		o.cerrar();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		recibe(new Intent().putExtra("title", "Central").putExtra("msg1", "Nuevo mensaje").putExtra("msg2", "de la central")
				.putExtra("ticker", "4000-TAXI").putExtra("num", "1"));
		// Both pushes post under notification id 1, so the second one replaces the first.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Central", texto(n, Notification.EXTRA_TITLE));
		assertEquals("Nuevo mensaje", texto(n, Notification.EXTRA_TEXT));
		assertEquals("de la central", texto(n, Notification.EXTRA_SUB_TEXT));
		// The tap intent carries the push's extras as a bundle under "extras".
		assertEquals("Nuevo mensaje", shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("extras").getString("msg1"));
		assertEquals("Nuevo mensaje de la central", hablado());
		assertEquals("1", SesionTest.appData("notif"));

		recibe(new Intent().putExtra("title", "Servicio").putExtra("message", "Tu cliente te espera").putExtra("msgcnt", "2")
				.putExtra("domicilio", "1"));
		n = shadowOf(nm).getNotification(1);
		assertEquals("Tu cliente te espera", texto(n, Notification.EXTRA_TEXT));
		// msgcnt becomes the notification's number, shown as the unread count.
		assertEquals(2, n.number);
		assertEquals("Tu cliente te espera", hablado());
		// The second form, carrying domicilio=1, leaves notif at -1 instead of a count.
		assertEquals("-1", SesionTest.appData("notif"));
	}

	/** LogApp.reportaIncidencia reaches the server's guardaLog. */
	@Test
	public void reportaIncidencia() {
		Exception e = new IllegalStateException("sin espacio");
		String nota = "MainActivity.java fallaron las funciones para ver espacio disponible";
		assertTrue(new LogApp().reportaIncidencia(e, nota));
		List<String[]> f = s.filas("SELECT referencia, texto FROM bitacora WHERE tipo='LOG'");
		assertEquals(1, f.size());
		// The reference stored is the caller's note with " v0" appended.
		assertEquals(nota + " v0", f.get(0)[0]);
		// The text is the exception message, a newline, then the first two stack frames joined
		// with no separator.
		assertTrue(f.get(0)[1].startsWith("sin espacio\n" + e.getStackTrace()[0] + e.getStackTrace()[1]));
	}
}
