/*
 * Opens FragmentEnServicio through Home2.veAServicio() for service 1001 (unit 7) or 1002 (unit 8),
 * after changing server rows with s.actualiza, and drives its stop, resume and end buttons.
 * Results are read back from call_ds.stat and call_eskm. The stat values checked are 11 while in
 * service, 21 during a stop and 12 once ended. GeocoderRuta is set so every stop row gets "JUAREZ"
 * and "CUAUHTEMOC". Stop and end work finishes on another thread, so the tests poll with espera()
 * instead of asserting right after the click.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servidor.Servidor;

/** FragmentEnServicio, opened by Home2 for a service with the client aboard. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderRuta.class)
public class EnServicioTest {
	Servidor s;
	Home2 a;
	View v;

	@Before
	public void prepara() {
		s = Telefono.preparar();
		GeocoderRuta.pon("JUAREZ", "CUAUHTEMOC");
	}

	@After
	public void termina() {
		s.detener();
	}

	void abre(String unidad, String operador) {
		a = inicia(Home2.class, unidad, operador);
		a.veAServicio();
		Fragment f = enPantalla(a);
		// The fragment's own string is the failure message, so a wrong screen shows what was
		// opened instead.
		assertTrue(String.valueOf(f), f instanceof FragmentEnServicio);
		v = f.getView();
	}

	int visible(int id) {
		return v.findViewById(id).getVisibility();
	}

	String stat(int ds) {
		// stat comes back as text, which is why the tests compare it with "11", "21" and "12".
		return s.valor("SELECT stat FROM call_ds WHERE id=?", ds);
	}

	/** Escala, "Si", then waits for the worker thread until the stop's screen shows Reanudar. */
	void escala() {
		v.findViewById(R.id.btnEscala).performClick();
		responde(AlertDialog.BUTTON_POSITIVE);
		espera(() -> visible(R.id.btnReanudar) == View.VISIBLE);
	}

	/**
	 * Does not wait; each caller polls with espera() for the screen or toast it expects.
	 */
	void fin() {
		v.findViewById(R.id.btnFinServicio).performClick();
		responde(AlertDialog.BUTTON_POSITIVE);
	}

	/** Stop and final destination reach the server, and the map is drawn on. */
	@Test
	public void escalaReanudaYDestinoFinal() {
		// stat 11 puts 1001 in service, so veAServicio opens this screen for it.
		s.actualiza("UPDATE call_ds SET stat=11 WHERE id=1001");
		abre("7", "5");
		assertEquals("Escala actual: 0", texto(v, R.id.tvNEscala));
		Fragment f = enPantalla(a);
		// The first marker is titled "Taxi", and the camera is centered on the phone's fix,
		// Telefono.LAT and Telefono.LON.
		GoogleMap m = ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.Smap)).getMap();
		assertEquals("Taxi", m.getMarkers().get(0).getTitle());
		assertEquals(new LatLng(Telefono.LAT, Telefono.LON), m.getCameraPosition().target);
		assertEquals(View.VISIBLE, visible(R.id.btnFinServicio));

		escala();
		assertEquals("Escala realizada", toast());
		assertEquals("21", stat(1001));
		String[] e = s.filas("SELECT escala, lat, lon, colonia, delegacion, fin, km FROM call_eskm WHERE ds=1001").get(0);
		// The first six columns are compared exactly; km is only required to be non-zero, at more
		// than 0.001 from 0.0.
		assertArrayEquals(new String[]{"1", "19.4326", "-99.1332", "JUAREZ", "CUAUHTEMOC", "0"}, java.util.Arrays.copyOf(e, 6));
		assertNotEquals(0.0, Double.parseDouble(e[6]), 0.001);

		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("Se reanud\u00f3 el servici\u00f3.", toast());
		assertEquals("11", stat(1001));

		// A new fix before the end, so the closing call_eskm row (escala 2, fin 1) carries
		// 19.4361, -99.0719.
		Telefono.fijo(19.4361, -99.0719);
		fin();
		espera(() -> enPantalla(a) instanceof FragmentFinServicio);
		assertEquals("12", stat(1001));
		assertEquals("2,19.4361,-99.0719,1", String.join(",",
				s.filas("SELECT escala, lat, lon, fin FROM call_eskm WHERE ds=1001 AND escala=2").get(0)));
	}

	/** 1002 (unit 8): three pickups; each stop shows the next pickup; the end only after the last. */
	@Test
	public void pickupsMuestraElSiguiente() {
		abre("8", "6");
		// 1002 has pickups still ahead, so the end button stays hidden until after the last one.
		assertEquals(View.GONE, visible(R.id.btnFinServicio));
		escala();
		assertEquals(View.VISIBLE, visible(R.id.lyPikupsEnServicio));
		assertEquals("ELENA CRUZ BRAVO", texto(v, R.id.tvPikupsEnServicioNombre));
		assertEquals(View.VISIBLE, visible(R.id.btnMapaWazeEscala));
		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("11", stat(1002));
		assertEquals(View.VISIBLE, visible(R.id.btnEscala));
		assertEquals(View.GONE, visible(R.id.btnFinServicio));
	}

	/** A bay service (as FragmentBahia opens one) with 2 occupants: each stop asks who gets off. */
	@Test
	public void bahiaPideElOcupanteQueBaja() {
		// em=3 and oba=2 make 1001 a bay service with two occupants; the end button appears only
		// after the first one is named.
		s.actualiza("UPDATE call_ds SET stat=11, em=3, oba=2 WHERE id=1001");
		abre("7", "5");
		assertEquals(View.GONE, visible(R.id.btnFinServicio));
		escala();
		EditText ocupante = (EditText) v.findViewById(R.id.etBahiaEnServicioOcu);
		assertEquals("ocupante que deja", ocupante.getHint().toString());
		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("Debe introducir el nombre de la persona que baja.", toast());
		// The refused resume leaves the service in its stop state, 21.
		assertEquals("21", stat(1001));
		ocupante.setText("ANA TORRES");
		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("11", stat(1001));
		assertEquals("ANA TORRES", s.valor("SELECT t9 FROM call_ds WHERE id=1001"));
		assertEquals(View.VISIBLE, visible(R.id.btnFinServicio));
		// With one occupant left the hint changes, and the name typed here is saved in t92 at the
		// end.
		assertEquals("\u00faltimo ocupante", ocupante.getHint().toString());
		ocupante.setText("LUIS MENDEZ");
		fin();
		espera(() -> enPantalla(a) instanceof FragmentFinServicio);
		assertEquals("ANA TORRES|LUIS MENDEZ", s.valor("SELECT t9 || '|' || t92 FROM call_ds WHERE id=1001"));
	}

	/** A route service (call_ds.ruta=1): each stop asks who gets off, kept in the service's t9 slots. */
	@Test
	public void rutaPideElOcupanteQueBaja() {
		// ruta=1 turns 1001 into a route service, which uses the etRuta field instead of the bay
		// field.
		s.actualiza("UPDATE call_ds SET stat=11, ruta=1 WHERE id=1001");
		abre("7", "5");
		escala();
		EditText ocupante = (EditText) v.findViewById(R.id.etRuta);
		assertEquals("Nombre del ocupante", ocupante.getHint().toString());
		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("Debe introducir el nombre de la persona que baja.", toast());
		assertEquals("21", stat(1001));
		ocupante.setText("ROSA DIAZ");
		v.findViewById(R.id.btnReanudar).performClick();
		assertEquals("11", stat(1001));
		assertEquals("ROSA DIAZ", s.valor("SELECT t9 FROM call_ds WHERE id=1001"));
	}

	/** finServicio -5 (service time still ahead) and formaPago 0 stop the service on this screen. */
	@Test
	public void respuestasQueDetienenElServicio() {
		// The service time is set one hour ahead, so the end is refused and stat stays 11.
		s.actualiza("UPDATE call_ds SET stat=11, fh=DATEADD('HOUR', 1, LOCALTIMESTAMP) WHERE id=1001");
		abre("7", "5");
		fin();
		espera(() -> "NO PUEDES CERRAR EL SERVICIO CON FECHA Y HORA MENOR A LA DEL SERVICIO".equals(toast()));
		assertEquals("11", stat(1001));
		assertTrue(enPantalla(a) instanceof FragmentEnServicio);

		// With fp cleared, reopening shows the support message and hides both the stop and end
		// buttons.
		s.actualiza("UPDATE call_ds SET fp=NULL WHERE id=1001");
		a.veAServicio();
		v = enPantalla(a).getView();
		assertEquals("Ocurrio un problema con tu servicio debes reportarlo a soporte, ID de servicio:1001", toast());
		assertEquals(View.GONE, visible(R.id.btnEscala));
		assertEquals(View.GONE, visible(R.id.btnFinServicio));
	}

	/** A service the server has no row for (kept on the phone) opens; with no network the screen can be left. */
	@Test
	public void abreSinFilaDelServicioYSinRed() {
		a = inicia(Home2.class, "7", "5");
		Bundle b = args("7", "5");
		b.putString("servicio", "1099");
		// 1099 has no server row, yet the screen still builds its view.
		assertNotNull(muestra(a, new FragmentEnServicio(), b).getView());
		// With no active network, opening 1001 gives the connection toast.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		b.putString("servicio", "1001");
		muestra(a, new FragmentEnServicio(), b);
		assertEquals("No se pudo establecer la conexion con el servidor intenta mas tarde", toast());
		// Replacing it with a plain Fragment proves the screen does not block leaving it.
		muestra(a, new Fragment(), b);
		assertEquals(Fragment.class, enPantalla(a).getClass());
	}

	/** The phone kept 1001's close point (no network at the first end); ended again with no GPS fix. */
	@Test
	public void pendienteSinUbicacionAvisa() {
		s.actualiza("UPDATE call_ds SET stat=11 WHERE id=1001");
		OperadoresSQLite o = new OperadoresSQLite(org.robolectric.RuntimeEnvironment.getApplication());
		// Stores a pending close for 1001 in the local database before the screen opens; the first
		// three entries are the id and the point.
		o.dejaDeGuardar(new String[] {"1001", "19.4361", "-99.0719", null, null});
		o.cerrar();
		abre("7", "5");
		// The GPS fix is cleared only after the screen opened, so the failure comes at the end
		// step.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		fin();
		// Only the prefix is matched, because the rest of the message has an accented letter.
		espera(() -> toast().startsWith("NO SE PUDO OBTENER LA UBICACI"));
		assertEquals("11", stat(1001));
	}
}
