/*
 * Robolectric tests of Home2 for unit 7 and operator 5 with a session started today. They cover
 * the start-up tiles and unread-messages prompt, location fixes that flag arrival and store
 * points, the timed sync of a close cached on the phone, tiles without a screen, logout and an
 * operator without a schedule. prepara creates the test server and session before each test and
 * termina stops the server after it; local reads the phone's database and s.valor the server's.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.CasaTaxi.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import servidor.Servidor;

/** Home2, the taxi home: unit 7, operator 5, logged in today. */
@RunWith(RobolectricTestRunner.class)
public class Home2Test {
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
		sesion("7", "5", fecha(0), 0);
	}

	@After
	public void termina() {
		s.detener();
	}

	/** The prompt does not come back over the messages it opened. */
	@Test
	public void inicioMuestraMosaicosYOfreceLeerMensajes() {
		Home2 a = inicia(Home2.class, "7", "5");
		assertTrue(enPantalla(a) instanceof FragmentHome3);
		// Start-up stores the unread count, 4, locally before asking.
		assertEquals("4", local("SELECT notif FROM APPData"));
		AlertDialog d = dialogo();
		assertEquals("Mensajes sin leer", titulo(d));
		responde(AlertDialog.BUTTON_POSITIVE);
		assertTrue(enPantalla(a) instanceof FragmentMensajes);
		// Pausing and resuming after the messages opened must not raise a new prompt: the last
		// dialog is still the first one.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		idle();
		assertSame(d, dialogo());
	}

	@Test
	public void unFijoJuntoAlServicioAvisaLlegadaGuardaPuntoYEnviaPosicion() throws Exception {
		inicia(Home2.class, "7", "5");
		long t0 = System.currentTimeMillis();
		// The first fix (at the start) is skipped: Home2 acts on fixes 30 s apart.
		assertEquals("0", s.valor("SELECT COUNT(*) FROM coordenadas"));
		// Sleeps until 31 s after start so the next fix is over 30 s from the skipped first one;
		// Math.max keeps the delay from going negative, which Thread.sleep rejects, if start-up
		// took longer.
		Thread.sleep(Math.max(0, t0 + 31000 - System.currentTimeMillis()));
		fijoYAlarma(19.4270, -99.1677); // at service 1001's pickup address
		assertEquals("Te encuentras en domicilio", titulo(dialogo()));
		assertEquals("1", local("SELECT proximo FROM APPData"));
		assertEquals("1", local("SELECT abordo FROM APPData"));
		// Coordinates come back as text without trailing zeros, so 19.4270 reads as 19.427.
		assertEquals("19.427 -99.1677", local("SELECT lat||' '||lon FROM sys_cds"));
		assertEquals("19.427 -99.1677", s.valor("SELECT lat||' '||lon FROM unidades WHERE id=7"));
		assertEquals("1", s.valor("SELECT COUNT(*) FROM coordenadas WHERE unidad=7"));
	}

	@Test
	public void cada10sSincronizaUnCierrePendiente() {
		// Close of service 994 kept locally when the sync failed (as FragmentFinServicio keeps it)
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		// A cached close plus two points for 994 dated today, written before Home2 starts.
		o.confirmaFin("994", "", null, "2", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "");
		String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		o.insertaCoordenadasServicio(new String[] {"994", "19.434", "-99.141", hoy, "08:00:00", "0"});
		o.insertaCoordenadasServicio(new String[] {"994", "19.372", "-99.165", hoy, "08:20:00", "1"});
		o.cerrar();
		inicia(Home2.class, "7", "5");
		// Starting Home2 does not sync at once: 994 stays at 80 until ten seconds of main-looper
		// time have passed.
		assertEquals("80", s.valor("SELECT stat FROM call_ds WHERE id=994"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("50", s.valor("SELECT stat FROM call_ds WHERE id=994"));
		assertEquals("2", s.valor("SELECT COUNT(*) FROM coordenadas WHERE ds=994"));
		assertEquals("inicio,termino", s.valor("SELECT GROUP_CONCAT(texto ORDER BY id) FROM bitacora WHERE tipo='SINCRONIZA'"));
		// After the sync both the cache and sys_cds tables on the phone are empty.
		assertEquals("0", local("SELECT COUNT(*) FROM cache"));
		assertEquals("0", local("SELECT COUNT(*) FROM sys_cds"));
	}

	/** Tiles with no screen of their own (Solicitar servicio, Servicios, Enlace) leave the home as it is. */
	@Test
	public void mosaicosSinPantallaDejanElInicio() {
		Home2 a = inicia(Home2.class, "7", "5");
		responde(AlertDialog.BUTTON_NEGATIVE); // unread messages: not now
		Fragment inicio = enPantalla(a);
		// Each tile is pressed on the same home view, and none may replace the fragment.
		for (int mosaico : new int[] {R.id.btnHome32, R.id.btnHome33, R.id.btnHome37})
			pulsa(inicio.getView(), mosaico);
		assertSame(inicio, enPantalla(a));
	}

	@Test
	public void logoutBorraSesionYTokenYVuelveAlInicio() {
		// A token is set first so the logout can be seen clearing it to an empty string.
		s.actualiza("UPDATE sih_op SET token='TOKEN-GCM-5' WHERE id=5");
		Home2 a = inicia(Home2.class, "7", "5");
		responde(AlertDialog.BUTTON_NEGATIVE); // unread messages: not now
		shadowOf(a).clickMenuItem(R.id.itemLogout);
		idle();
		assertEquals("Cerrar Sesión", titulo(dialogo()));
		responde(AlertDialog.BUTTON_POSITIVE);
		// Logout resets unit, operator and login date to 0 locally, opens MainActivity and
		// finishes this activity.
		assertEquals("0 0 0", local("SELECT unidad||' '||operador||' '||fechaLogin FROM APPData"));
		assertEquals("", s.valor("SELECT token FROM sih_op WHERE id=5"));
		Intent sig = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), sig.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void sinHorarioLoAvisaYNoAtiendeElMenu() {
		s.actualiza("UPDATE sih_op SET horario=0 WHERE id=5");
		Home2 a = inicia(Home2.class, "7", "5");
		responde(AlertDialog.BUTTON_NEGATIVE); // unread messages: not now
		// With horario=0 the menu click is not handled, a Horario dialog appears and the session
		// stays.
		assertFalse(shadowOf(a).clickMenuItem(R.id.itemLogout));
		idle();
		assertEquals("Horario", titulo(dialogo()));
		assertEquals("7", local("SELECT unidad FROM APPData"));
	}
}
