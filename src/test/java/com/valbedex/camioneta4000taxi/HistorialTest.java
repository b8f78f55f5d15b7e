/*
 * Robolectric tests for FragmentHistorial, reached through Home2's History tile and the item
 * picked in its dialog. Item 1 lists orders and their services, item 2 the services pending an
 * Amex close, and item 3 the closes waiting to be synchronized. Rows are found by the view ids the
 * lists give them, starting at 1000, and tickets are checked through the URL loaded in the web
 * view. Syncing a row pushes the close cached on the phone by OperadoresSQLite to the server, and
 * each test reads the outcome with s.valor.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/** FragmentHistorial, opened from the home tiles. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest {
	Servidor s;
	/**
	 * Set on first use by historial, or earlier by a test that must fill the phone's database
	 * before the screen opens.
	 */
	Home2 a;

	@Before
	public void antes() {
		s = Telefono.preparar();
	}

	/** Home2 of unit 7, History tile, then the option chosen in its dialog. */
	FragmentHistorial historial(int opcion) {
		// The activity is started once and reused, so a test may prepare local data in it first.
		if (a == null)
			a = inicia(Home2.class, "7", "5");
		enPantalla(a).getView().findViewById(R.id.btnHome35).performClick();
		AlertDialog d = dialogo();
		shadowOf(d).clickOnItem(opcion);
		// Lets the screen change that follows the choice happen before the fragment is read.
		idle();
		return (FragmentHistorial) enPantalla(a);
	}

	static String ticket(FragmentHistorial f) {
		// The ticket panel must be visible; the result is the last URL loaded into its WebView.
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rlHistorialWeb).getVisibility());
		return shadowOf((WebView) f.getView().findViewById(R.id.wvHistorialTicket)).getLastLoadedUrl();
	}

	@Test
	public void ordenesSusServiciosYElTicket() {
		FragmentHistorial f = historial(1);
		// Row 1000 is the first order; clicking it fills listPadreHistorial2 with three services
		// whose lines end with the ticket, the card note or AMEX.
		View orden = f.getView().findViewById(1000);
		assertEquals("ORD-0001", texto(orden, R.id.tvHistorialFolio));
		assertEquals("$ 1205.50", texto(orden, R.id.tvHistorialMonto));
		orden.performClick();
		ViewGroup servicios = (ViewGroup) f.getView().findViewById(R.id.listPadreHistorial2);
		assertEquals(3, servicios.getChildCount());
		assertTrue(texto(servicios.getChildAt(0), R.id.tvHistorial2).endsWith("Ticket: VALE-1001"));
		assertTrue(texto(servicios.getChildAt(1), R.id.tvHistorial2).endsWith("Pagado con tarjeta"));
		assertTrue(texto(servicios.getChildAt(2), R.id.tvHistorial2).endsWith("AMEX"));
		// The view with id 3000 opens the ticket of service 990, and the back button returns to
		// the service list.
		f.getView().findViewById(3000).performClick();
		assertEquals(s.url() + "/impresiones/ticket.php?id=990&tp=2&pdf=0&plt=android", ticket(f));
		f.getView().findViewById(R.id.btnHistoiralTicketRegresa).performClick();
		assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rlHistorialLista2).getVisibility());
	}

	/** A row that is not the last opens its own service's ticket. */
	@Test
	public void pendienteAmexAbreElTicketDeSuRenglon() {
		// Stat 60 puts 992 among the Amex-pending services beside 993, listed as rows 1000 and
		// 1001.
		s.actualiza("UPDATE call_ds SET stat=60 WHERE id=992");
		FragmentHistorial f = historial(2);
		assertEquals("992", texto(f.getView().findViewById(1000), R.id.tvHistorialFolio));
		assertEquals("993", texto(f.getView().findViewById(1001), R.id.tvHistorialFolio));
		f.getView().findViewById(1000).performClick();
		assertEquals(s.url() + "/impresiones/ticket.php?id=992&tp=2&pdf=0&plt=android", ticket(f));
	}

	/** A close cached on the phone is synchronized from its row (the row's own service). */
	@Test
	public void sincronizaElCierreGuardadoDeSuRenglon() {
		s.actualiza("UPDATE call_ds SET stat=80 WHERE id=1001");
		a = inicia(Home2.class, "7", "5");
		// closes the phone cached after failed syncs (cache table) and a point kept on board
		OperadoresSQLite o = new OperadoresSQLite(a);
		// Both services get a cached close with parking 20 and tolls 15 in the same argument
		// positions, but only 994 gets a stored point.
		for (String ds : new String[] {"994", "1001"})
			o.confirmaFin(ds, "", null, "2", "20", "0", "0", "0", "15", "0", "0", "0", "0", "0", "", "", "", "", "");
		o.insertaCoordenadasServicio(new String[] {"994", "19.4340", "-99.1410", "2025-01-01", "09:00:00", "1"});
		FragmentHistorial f = historial(3);
		assertEquals("994", texto(f.getView().findViewById(1000), R.id.tvHistorialFolio));
		assertEquals("1001", texto(f.getView().findViewById(1001), R.id.tvHistorialFolio));
		f.getView().findViewById(1000).performClick();
		// Confirming syncs only the clicked row's service: 994 reaches stat 50 with its amounts
		// and point and logs inicio then termino, while 1001 keeps its local close and stat 80.
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("50|20.00|15.00", s.valor("SELECT CONCAT(stat,'|',estacionamientos,'|',peajes) FROM call_ds WHERE id=994"));
		assertEquals("1", s.valor("SELECT COUNT(*) FROM coordenadas WHERE ds=994"));
		assertEquals("inicio,termino", s.valor("SELECT GROUP_CONCAT(texto ORDER BY id) FROM bitacora WHERE tipo='SINCRONIZA' AND referencia='994'"));
		assertNull(o.DameUnPendiente("994"));
		assertNotNull(o.DameUnPendiente("1001"));
		assertEquals("80", s.valor("SELECT stat FROM call_ds WHERE id=1001"));
		o.cerrar();
	}

	static String vacia(FragmentHistorial f) {
		// An empty list shows its message as the first child of rlHistorialLista1.
		ViewGroup lista = (ViewGroup) f.getView().findViewById(R.id.rlHistorialLista1);
		return ((TextView) lista.getChildAt(0)).getText().toString();
	}

	/** Replies the screen branches on: a unit at a base goes straight to its history; empty lists; no local close. */
	@Test
	public void listasVaciasYSinCierreLocal() {
		// With 1002 at stat 50 and 1003 at 80, unit 8 has nothing in its history and no Amex
		// services.
		s.actualiza("UPDATE call_ds SET stat=50 WHERE id=1002");
		s.actualiza("UPDATE call_ds SET stat=80 WHERE id=1003");
		a = inicia(Home2.class, "8", "6");
		pulsa(enPantalla(a).getView(), R.id.btnHome35); // unit 8 is at a base: no dialog
		assertEquals("NO HAY NADA EN EL HISTORIAL", vacia((FragmentHistorial) enPantalla(a)));
		Bundle b = args("8", "6");
		b.putString("AMEX", "1");
		assertEquals("NO HAY SERVICIOS AMEX PENDIENTES", vacia(muestra(a, new FragmentHistorial(), b)));
		b = args("8", "6");
		b.putString("psincronizar", "1");
		FragmentHistorial f = muestra(a, new FragmentHistorial(), b);
		// 1003 is listed as waiting, but the phone holds no close for it, so syncing logs sin
		// datos locales and leaves stat 80.
		f.getView().findViewById(1000).performClick();
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("sin datos locales", s.valor("SELECT texto FROM bitacora WHERE tipo='SINCRONIZA' AND referencia='1003'"));
		assertEquals("80", s.valor("SELECT stat FROM call_ds WHERE id=1003"));
		// Once 1003 is at 50 on the server, the same arguments give an empty pending list.
		s.actualiza("UPDATE call_ds SET stat=50 WHERE id=1003");
		assertEquals("NO HAY SERVICIOS PENDIENTES DE SINCRONIZACION", vacia(muestra(a, new FragmentHistorial(), b)));
	}
}
