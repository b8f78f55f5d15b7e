/*
 * Works service 1001's map screen inside Home2 for unit 7 and operator 5: abreMapa calls
 * veAServicio and checks that FragmentMapaServicio is on screen, then each test presses buttons or
 * advances the main looper and compares the call_ds row and the shown fragment. The phone's fix
 * decides what is offered: at the default fix the client is 3.6 km away and the at-home button
 * stays hidden, while tests that put the fix on the client's coordinates get it. The stat values
 * read through stat() trace the service: it stays 2 while putting it at home is refused, becomes
 * 10 at home and 11 with the client aboard, and goes back to 1 after a rejected reschedule.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import servidor.Servidor;

/** Service 1001 (unit 7, assigned) on FragmentMapaServicio, opened as Home2 opens it. */
@RunWith(RobolectricTestRunner.class)
public class ServicioMapaTest {
	/**
	 * Client location of service 1001; used both to move the phone onto the client and to check
	 * the client marker and the end of the route.
	 */
	static final double LAT_1001 = 19.4270, LON_1001 = -99.1677;
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
	}

	@After
	public void termina() {
		s.detener();
	}

	Fragment abreMapa(Home2 a) {
		a.veAServicio();
		Fragment f = enPantalla(a);
		// The message names whatever fragment was found, so a wrong screen shows up in the
		// failure.
		assertTrue(String.valueOf(f), f instanceof FragmentMapaServicio);
		return f;
	}

	static int visible(Fragment f, int id) {
		return f.getView().findViewById(id).getVisibility();
	}

	String stat() {
		// Read back as text, so comparisons are against strings such as "10".
		return s.valor("SELECT stat FROM call_ds WHERE id=1001");
	}

	/** The map lives in the fragment's child manager; the screen opens with it, framed. */
	@Test
	public void muestraElServicioConMarcasYRuta() {
		Fragment f = abreMapa(inicia(Home2.class, "7", "5"));
		assertEquals("CARLOS HERNANDEZ SOTO", texto(f.getView(), R.id.textMapaNombre));
		assertEquals("CORPORATIVO REFORMA SA DE CV", texto(f.getView(), R.id.textMapaEmpresa));
		assertEquals("AV. PASEO DE LA REFORMA 222, JUAREZ", texto(f.getView(), R.id.textMapaDir));
		assertEquals("EFECTIVO", texto(f.getView(), R.id.textMapaFormaPago));
		assertEquals(View.VISIBLE, visible(f, R.id.btnMapaWaze));
		assertEquals(View.GONE, visible(f, R.id.btnEnDomicilio)); // 3.6 km away

		GoogleMap m = ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Marker> marcas = m.getMarkers();
		// Markers come in a fixed order: the operator's, the taxi at the phone's fix, then the
		// client.
		assertEquals(3, marcas.size());
		assertEquals("Operador", marcas.get(0).getTitle());
		assertEquals(new LatLng(Telefono.LAT, Telefono.LON), marcas.get(1).getPosition());
		assertEquals("Taxi", marcas.get(1).getTitle());
		assertEquals("Cliente", marcas.get(2).getTitle());
		assertEquals(new LatLng(LAT_1001, LON_1001), marcas.get(2).getPosition());
		assertEquals(1, m.getPolylines().size());
		List<LatLng> ruta = m.getPolylines().get(0).getPoints();
		// The drawn route ends exactly on the client.
		assertEquals(new LatLng(LAT_1001, LON_1001), ruta.get(ruta.size() - 1));
		// The camera frames the operator and the client
		assertEquals(new LatLng((Telefono.LAT + LAT_1001) / 2, (Telefono.LON + LON_1001) / 2), m.getCameraPosition().target);
	}

	@Test
	public void enDomicilioYClienteABordo() {
		// Putting the fix on the client brings the unit within range, so btnEnDomicilio is
		// offered.
		Telefono.fijo(LAT_1001, LON_1001);
		Home2 a = inicia(Home2.class, "7", "5");
		Fragment f = abreMapa(a);
		// The client-aboard button stays hidden until the unit is at home.
		assertEquals(View.GONE, visible(f, R.id.btnMapaCliente));
		f.getView().findViewById(R.id.btnEnDomicilio).performClick();
		assertEquals("Ahora estas en domicilio", toast());
		assertEquals("10", stat());

		f.getView().findViewById(R.id.btnMapaCliente).performClick();
		// Client aboard sets stat 11 and replaces the map with FragmentEnServicio.
		assertEquals("11", stat());
		assertTrue(enPantalla(a) instanceof FragmentEnServicio);
	}

	/** reprogramado 0 -> the question; 1 accepted (then domicilio -1: now too early); 2 rejected. */
	@Test
	public void reprogramacionAceptadaYRechazada() {
		Telefono.fijo(LAT_1001, LON_1001);
		Fragment f = abreMapa(inicia(Home2.class, "7", "5"));
		View domicilio = f.getView().findViewById(R.id.btnEnDomicilio);
		// A pending reschedule two hours ahead makes the at-home button ask about it first.
		s.actualiza("UPDATE call_ds SET repro_fh=DATEADD('HOUR', 2, LOCALTIMESTAMP) WHERE id=1001");
		domicilio.performClick();
		AlertDialog d = dialogo();
		assertEquals("\u00BFAceptas la reprogramacion del servicio?", titulo(d));
		// Item 0 accepts: fh takes the new time and repro_fh is cleared, and since the service is
		// now in the future, the at-home request is refused and stat stays 2.
		shadowOf(d).clickOnItem(0);
		assertEquals("1", s.valor("SELECT COUNT(*) FROM call_ds WHERE id=1001 AND repro_fh IS NULL AND fh > LOCALTIMESTAMP"));
		assertTrue(toast().startsWith("No es posible poner en domicilio"));
		assertEquals("2", stat());
		assertEquals(View.VISIBLE, domicilio.getVisibility());

		s.actualiza("UPDATE call_ds SET repro_fh=DATEADD('HOUR', 3, LOCALTIMESTAMP) WHERE id=1001");
		domicilio.performClick();
		// Item 1 rejects: the service loses its unit (unidad NULL) and goes back to stat 1.
		shadowOf(dialogo()).clickOnItem(1);
		assertEquals("Rechazaste la reprogramacion, el servicio se asignara a otra unidad", toast());
		assertEquals("1", stat());
		assertEquals("1", s.valor("SELECT COUNT(*) FROM call_ds WHERE id=1001 AND unidad IS NULL"));
	}

	/** cambiaPantalla every 10 s: 0 stays on the map; 1 (client aboard) opens the in-service screen. */
	@Test
	public void consultaElEstadoCada10s() {
		Home2 a = inicia(Home2.class, "7", "5");
		abreMapa(a);
		// The first ten-second check finds stat not yet 11, so the map stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(enPantalla(a) instanceof FragmentMapaServicio);
		s.actualiza("UPDATE call_ds SET stat=11 WHERE id=1001");
		// Nine seconds after the change is not enough; only the next ten-second tick sees stat 11
		// and opens FragmentEnServicio.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(enPantalla(a) instanceof FragmentMapaServicio);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(enPantalla(a) instanceof FragmentEnServicio);
	}

	/** Once the map is left (here for the messages), its 10 s check stops: no switch tried from the dead map. */
	@Test
	public void dejaDeConsultarAlSalir() {
		Home2 a = inicia(Home2.class, "7", "5");
		abreMapa(a);
		// Replacing the map with the messages screen must stop its periodic check.
		muestra(a, new FragmentMensajes(), args("7", "5"));
		s.actualiza("UPDATE call_ds SET stat=11 WHERE id=1001");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(enPantalla(a) instanceof FragmentMensajes);
		// No ERROR log either, so the stopped check did not fail quietly on the detached map.
		assertEquals(0, ShadowLog.getLogsForTag("ERROR").size());
	}
}
