/*
 * Robolectric tests that open FragmentFinServicio inside Home2 for a service and drive each way of
 * closing it against the Servidor test server. The cases cover parking and toll amounts with
 * synced points, a payment-form change that asks for a new ticket, hourly and taximeter fares,
 * Amex closes, card charges that are declined, approved or left pending, and error replies. Each
 * test resets the server in antes, builds the screen with cierre, fills views with escribe,
 * presses confirm through confirma and reads call_ds and other tables with ds or s.valor. cierre
 * must run before either confirma, since both read the activity it stores in a.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/** Closing a service on FragmentFinServicio. */
@RunWith(RobolectricTestRunner.class)
public class FinServicioTest {
	/**
	 * Set by Telefono.preparar before each test; every server-side assert reads through it.
	 */
	Servidor s;
	/**
	 * Activity hosting the close screen; set by cierre and read by confirma to see which fragment
	 * is shown.
	 */
	Home2 a;

	@Before
	public void antes() {
		s = Telefono.preparar();
	}

	/** The close screen for a service, inside Home2, as FragmentEnServicio opens it. */
	FragmentFinServicio cierre(String unidad, String operador, String servicio) {
		// Home2 is started first so the fragment has a host; the same unit and operator go into
		// the fragment's arguments, plus the service id under the key servicio.
		a = inicia(Home2.class, unidad, operador);
		Bundle b = args(unidad, operador);
		b.putString("servicio", servicio);
		return muestra(a, new FragmentFinServicio(), b);
	}

	/**
	 * Sets an EditText's text by view id; the id may be an R constant or a plain number such as
	 * 9981.
	 */
	static void escribe(FragmentFinServicio f, int id, String texto) {
		((EditText) f.getView().findViewById(id)).setText(texto);
	}

	/** Confirms the close and waits for the worker thread's result (for a close: the home tiles). */
	void confirma(FragmentFinServicio f, Supplier<Boolean> resultado) {
		// The click only starts the close; espera then waits until the given condition holds.
		f.getView().findViewById(R.id.btnConfirmaFinServicio).performClick();
		espera(resultado);
	}

	/** A close: waits until the screen is left, and for what the worker thread still does after it. */
	void confirma(FragmentFinServicio f) {
		// Done once the close screen is no longer the one shown; the extra second of wall-clock
		// time that follows leaves room for what the worker thread still does after the screen
		// changed, whose toast cerradoBien then checks.
		confirma(f, () -> enPantalla(a) != f);
		long fin = System.currentTimeMillis() + 1000;
		espera(() -> System.currentTimeMillis() > fin);
	}

	/**
	 * col is pasted into the SQL text, so it may be an expression such as a CONCAT of several
	 * columns, while id is bound as a parameter; for example ds("stat", "1001") gives "50" after a
	 * close.
	 */
	String ds(String col, String id) {
		return s.valor("SELECT " + col + " FROM call_ds WHERE id=?", id);
	}

	@Test
	public void cierraConMontosDeEscalaYPuntosSincronizados() {
		s.actualiza("UPDATE call_ds SET stat=12 WHERE id=1001"); // final destination recorded
		FragmentFinServicio f = cierre("7", "5", "1001");
		OperadoresSQLite o = new OperadoresSQLite(a); // points the phone kept on board
		// Two points stored on the phone for service 1001; after the close both must be on the
		// server and none left locally.
		o.insertaCoordenadasServicio(new String[] {"1001", "19.4300", "-99.1600", "2025-01-01", "10:00:00", "1"});
		o.insertaCoordenadasServicio(new String[] {"1001", "19.4350", "-99.1200", "2025-01-01", "10:05:00", "1"});
		// The amounts typed into the views numbered 9981 and 9991 come back from the server as
		// estacionamientos 50.00 and peajes 30.00.
		escribe(f, 9981, "50");
		escribe(f, 9991, "30");
		confirma(f);
		assertEquals("50", ds("stat", "1001"));
		assertEquals("50.00", ds("estacionamientos", "1001"));
		assertEquals("30.00", ds("peajes", "1001"));
		assertEquals("2", s.valor("SELECT COUNT(*) FROM coordenadas WHERE ds=1001"));
		assertNull(o.dameCoordenadasServicio("1001"));
		o.cerrar();
		// Two points were synced, so both messages must say 2.
		cerradoBien(2);
	}

	/** The close's dialog, shown once and not repeated as an error toast; home tiles. */
	void cerradoBien(int puntos) {
		// Success dialog text with the point count built in; the toast carries a shorter wording
		// of the same count.
		String ok = "El servicio se cerró correctamente. Se sincrinizaron " + puntos + " coordenadas.";
		assertEquals(ok, mensaje(dialogo()));
		// The dialog's text must not also appear as a toast.
		assertFalse(ShadowToast.showedToast(ok));
		assertEquals("Se sincronizaron " + puntos + " coordenadas", toast());
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	@Test
	public void cambiaFormaDePagoYPideUnTicketNuevo() {
		s.actualiza("UPDATE call_ds SET stat=12 WHERE id=1001");
		FragmentFinServicio f = cierre("7", "5", "1001");
		// The spinner starts on EFECTIVO for this service; choosing another entry is what raises
		// the confirmation dialog.
		Spinner fp = (Spinner) f.getView().findViewById(R.id.spinnerFormaPago);
		assertEquals("EFECTIVO", fp.getSelectedItem());
		fp.setSelection(0); // VALE
		// Lets the selection callback run on the main looper so the dialog exists before it is
		// read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals("¿Realmente quieres cambiar la forma de pago?", shadowOf(dialogo()).getMessage());
		responde(AlertDialog.BUTTON_POSITIVE);
		// Accepting stores fp 1 and logs an INCIDENCIA with text 3:1; the screen is then rebuilt
		// as a new fragment with the ticket block layoutFinServicio3 shown.
		assertEquals("1", ds("fp", "1001"));
		assertEquals("1", s.valor("SELECT COUNT(*) FROM bitacora WHERE tipo='INCIDENCIA' AND texto='3:1'"));
		FragmentFinServicio g = (FragmentFinServicio) enPantalla(a);
		assertNotSame(f, g);
		assertEquals(View.VISIBLE, g.getView().findViewById(R.id.layoutFinServicio3).getVisibility());
		// An empty ticket and one already in use (VALE-1001) must each give a toast and keep stat
		// at 12.
		String[][] casos = {{"", "Debe ingresar el ticket."}, {"VALE-1001", "El número de ticket ya existe. "}};
		for (String[] c : casos) {
			escribe(g, R.id.editTextTicket, c[0]);
			pulsa(g.getView(), R.id.btnConfirmaFinServicio);
			assertEquals(c[1], toast());
			assertEquals("12", ds("stat", "1001"));
		}
		// A ticket not yet in use closes the service and is stored in nt.
		escribe(g, R.id.editTextTicket, "VALE-2002");
		confirma(g);
		assertEquals("50", ds("stat", "1001"));
		assertEquals("VALE-2002", ds("nt", "1001"));
	}

	@Test
	public void cobraPorHoras() {
		// xhora=1 makes the screen require hours, so confirming with the field empty is refused.
		s.actualiza("UPDATE call_ds SET stat=12, xhora=1 WHERE id=1001");
		FragmentFinServicio f = cierre("7", "5", "1001");
		pulsa(f.getView(), R.id.btnConfirmaFinServicio);
		assertEquals("Ingres el número de horas correcto.", toast());
		escribe(f, R.id.etHoras, "2");
		confirma(f);
		assertEquals("50", ds("stat", "1001"));
		assertEquals("2", ds("horas", "1001"));
		assertEquals("790.00", ds("total", "1001")); // 350 + 2 h x 220
	}

	@Test
	public void cobraPorTaximetro() {
		// With em=3 the taximeter amount is required instead.
		s.actualiza("UPDATE call_ds SET stat=12, em=3 WHERE id=1001");
		FragmentFinServicio f = cierre("7", "5", "1001");
		pulsa(f.getView(), R.id.btnConfirmaFinServicio);
		assertEquals("Ingrese el monto del taximetro.", toast());
		escribe(f, R.id.etTaximetro, "185.50");
		confirma(f);
		assertEquals("50", ds("stat", "1001"));
		assertEquals("185.50", ds("impotax", "1001"));
		// 535.50 is the taximeter's 185.50 plus the same 350 the hourly case adds.
		assertEquals("535.50", ds("total", "1001"));
	}

	@Test
	public void cierraAmexConSuOperacion() {
		// With fp=6 the screen takes an operation number, kilometres and time, stored as namex,
		// kmamex and tamex.
		s.actualiza("UPDATE call_ds SET stat=12, fp=6 WHERE id=1001");
		FragmentFinServicio f = cierre("7", "5", "1001");
		escribe(f, R.id.etAmex2, "OP-1234");
		escribe(f, R.id.etAmexKM, "10.1");
		escribe(f, R.id.etAmexTiempo, "25");
		confirma(f);
		// This close leaves stat 60, not the 50 of the other closes.
		assertEquals("60", ds("stat", "1001"));
		assertEquals("OP-1234|10.1|25", ds("CONCAT(namex,'|',kmamex,'|',tamex)", "1001"));
		assertTrue(mensaje(dialogo()).startsWith("El servicio se ha cerrado correctamente\nPor un monto de $ 426.3\n"));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	@Test
	public void cierraAmexConLaClaveDeCentral() {
		// Service 993 is already at stat 60, so the normal confirm button is hidden and the close
		// goes through btnfinamex with a key from central.
		FragmentFinServicio f = cierre("7", "5", "993");
		assertEquals(View.GONE, f.getView().findViewById(R.id.btnConfirmaFinServicio).getVisibility());
		String[][] casos = {{"", "Debes capturar la clave proporcionada por central."},
				{"ZZZ999", "La clave que proporcionaste no coincide verificala."}};
		for (String[] c : casos) {
			escribe(f, R.id.etclave, c[0]);
			f.getView().findViewById(R.id.btnfinamex).performClick();
			assertEquals(c[1], toast());
			// Empty and wrong keys are refused and leave the service at 60; only A1B2C3 moves it
			// to 50.
			assertEquals("60", ds("stat", "993"));
		}
		escribe(f, R.id.etclave, "A1B2C3");
		pulsa(f.getView(), R.id.btnfinamex);
		assertEquals("50", ds("stat", "993"));
		assertEquals("El servicio se ha cerrado correctamente.", mensaje(dialogo()));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	@Test
	public void tarjetaDeclinadaPasaAEfectivo() {
		// No gateway handler is installed here, unlike tarjetaAprobadaCierraSinMarcarFallo, and
		// the card charge for 1002 is expected to be declined.
		FragmentFinServicio f = cierre("8", "6", "1002");
		// Waits only for the screen to change, without the extra second, because a decline reopens
		// the close screen.
		confirma(f, () -> enPantalla(a) != f);
		assertTrue(ShadowToast.showedToast("NO SE APROBÓ EL PAGO CON TARJETA."));
		// A decline leaves stat 11, sets fta and cfp to 1 and switches fp to 2.
		assertEquals("11|1|1|0|2", ds("CONCAT(stat,'|',fta,'|',cfp,'|',stpt,'|',fp)", "1002"));
		// signed with the phone's key (BC provider) for (costo x 1.05 x 1.16)
		assertEquals("511.56|1", s.valor("SELECT CONCAT(monto,'|',firma_valida) FROM bp_operacion WHERE referencia LIKE '1002%'"));
		FragmentFinServicio g = (FragmentFinServicio) enPantalla(a);
		assertNotSame(f, g);
		// Runs pending main-looper work before the new screen's spinner and amount are read.
		idle();
		assertEquals("EFECTIVO", ((Spinner) g.getView().findViewById(R.id.spinnerFormaPago)).getSelectedItem());
		// 511.56 matches a cost of 420: 420 × 1.05 = 441, and 441 × 1.16 = 511.56.
		assertEquals("Monto a cobrar: $511.56", texto(g.getView(), R.id.tvmontoes));
	}

	@Test
	public void dejaPendienteDePagoConTarjeta() {
		FragmentFinServicio f = cierre("8", "6", "1002");
		pulsa(f.getView(), R.id.btnConfirmaFinServicioTarjeta);
		// The card-pending button sets stat 70 and shows a dialog saying the client must confirm.
		assertEquals("70", ds("stat", "1002"));
		assertEquals("El servicio esta pendiente de pago con tarjeta por el cliente espera confirmacion.", mensaje(dialogo()));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	/** With card payment: an approved charge closes once, not marked as failed. */
	@Test
	public void tarjetaAprobadaCierraSinMarcarFallo() {
		// The request body is read to its end before replying, then a fixed-length 200 response
		// with id 1 and message Aprobado is written and the stream closed to end the exchange.
		s.ponPasarela(ex -> {
			InputStream in = ex.getRequestBody();
			while (in.read() >= 0) {}
			byte[] r = "{\"id\":1,\"message\":\"Aprobado\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, r.length);
			OutputStream out = ex.getResponseBody();
			out.write(r);
			out.close();
		});
		FragmentFinServicio f = cierre("8", "6", "1002");
		confirma(f);
		assertTrue(ShadowToast.showedToast("PAGO APROBADO"));
		// Approval closes with stat 50, leaves fta and cfp at 0, sets stpt to 1 and fp to 3, and
		// stores a card reference in ntar beginning with the service id.
		assertEquals("50|0|0|1|3", ds("CONCAT(stat,'|',fta,'|',cfp,'|',stpt,'|',fp)", "1002"));
		assertTrue(ds("ntar", "1002").startsWith("1002"));
		// No points were stored for this service, so the count is 0.
		cerradoBien(0);
	}

	/** Replies the close branches on: confirmaFin 0 (wrong state) and -5 (early) keep the screen; no bank data. */
	@Test
	public void respuestasDeErrorDelCierre() {
		FragmentFinServicio f = cierre("7", "5", "1001"); // still assigned (stat 2)
		// Waits on the error toast rather than a screen change, since these replies keep the
		// screen.
		confirma(f, () -> ShadowToast.showedToast("Ocurrió un error al cerrar el servicio. 0"));
		// fh an hour ahead gives reply -5; stat stays 12 and the same fragment stays shown.
		s.actualiza("UPDATE call_ds SET stat=12, fh=DATEADD('HOUR', 1, LOCALTIMESTAMP) WHERE id=1001");
		confirma(f, () -> ShadowToast.showedToast("Ocurrió un error al cerrar el servicio. -5"));
		assertEquals("12", ds("stat", "1001"));
		assertSame(f, enPantalla(a));
		// card payment for a client without card references (datosBancarios has no row)
		s.actualiza("UPDATE call_ds SET fp=3, fh=LOCALTIMESTAMP WHERE id=1001");
		// A new close screen is shown in the same activity for the card case, without restarting
		// Home2.
		Bundle b = args("7", "5");
		b.putString("servicio", "1001");
		FragmentFinServicio g = muestra(a, new FragmentFinServicio(), b);
		confirma(g, () -> enPantalla(a) != g);
		assertTrue(ShadowToast.showedToast("No se han podido obtener datos bancarios de el cliente"));
		// Without bank data, stat stays 12 while fta and cfp become 1 and fp becomes 2.
		assertEquals("12|1|1|2", ds("CONCAT(stat,'|',fta,'|',cfp,'|',fp)", "1001"));
	}
}
