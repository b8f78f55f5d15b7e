/*
 * Drives Home2, opened for unit 7 and operator 5, through its bay tile (btnHome36) and accident
 * tile (btnHome38), then checks the toast shown and the rows the test Servidor holds in call_ds,
 * call_ds_adicional and bitacora. Each test gets its own Servidor from Telefono.preparar() and
 * stops it in termina(). The bay list is reached through bahia(), which picks a company by its
 * list position.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.CasaTaxi.sesion;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servidor.Servidor;

/** The bay and accident screens, opened from Home2's home tiles (unit 7). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderRuta.class)
public class BahiaAccidenteTest {
	Servidor s;
	Home2 h;

	@Before
	public void prepara() {
		s = Telefono.preparar();
		// These two values come back as the colonia and delegacion columns of the saved bay row.
		GeocoderRuta.pon("AEROPUERTO", "VENUSTIANO CARRANZA");
		// Runs before inicia, so the APPData row (id 1) is already in the local database when
		// Home2 starts.
		sesion("7", "5", "0", 0); // the session LoginOperador stored on this phone
		h = inicia(Home2.class, "7", "5");
	}

	@After
	public void termina() {
		s.detener();
	}

	/** The bay tile, then the company chosen in the list; gives the bay screen. */
	View bahia(int empresa, String nombre) {
		h.findViewById(R.id.btnHome36).performClick();
		idle();
		// Checks the item's text before clicking it, so a change in the list order fails here
		// instead of in a later assertion.
		assertEquals(nombre, shadowOf(dialogo()).getItems()[empresa].toString());
		shadowOf(dialogo()).clickOnItem(empresa);
		idle();
		// The bay screen is found by the tag "FragmentBahia" after the dialog closes.
		return h.getSupportFragmentManager().findFragmentByTag("FragmentBahia").getView();
	}

	@Test
	public void bahiaGuardaElServicio() {
		View v = bahia(0, "AEROPUERTO T1 BAHIA");
		LinearLayout extras = (LinearLayout) v.findViewById(R.id.lyBahia1);
		// The first company, "AEROPUERTO T1 BAHIA", brings exactly two extra fields; their child
		// order sets campo 1 and 2 below.
		assertEquals(2, extras.getChildCount());
		((EditText) extras.getChildAt(0).findViewById(R.id.etBahiaX)).setText("AM 123");
		((EditText) extras.getChildAt(1).findViewById(R.id.etBahiaX)).setText("AEROMEXICO");
		((Spinner) v.findViewById(R.id.spBahiaFormaPago)).setSelection(0); // VALE: ticket needed
		((Spinner) v.findViewById(R.id.spBahiaNO)).setSelection(2); // 3 occupants
		idle();
		pulsa(v, R.id.btnBahiaG);

		assertEquals("Se guardó el servicio.", toast());
		// The SELECT's column order fixes the indexes used below: id 0, nt 2, fp 3, oba 4, colonia
		// 5, delegacion 6, lat 7.
		String[] ds = s.filas("SELECT id, em, nt, fp, oba, colonia, delegacion, lat, stat FROM call_ds WHERE unidad=7 AND em=3").get(0);
		// No ticket was typed in this test, yet nt holds "E3-000101".
		assertEquals("E3-000101", ds[2]);
		// The spinner's first entry (index 0) is stored as fp "1", and the occupant index 2 is
		// stored as oba "3".
		assertEquals("1", ds[3]);
		assertEquals("3", ds[4]);
		assertEquals("AEROPUERTO", ds[5]);
		assertEquals("VENUSTIANO CARRANZA", ds[6]);
		assertEquals(Telefono.LAT, Double.parseDouble(ds[7]), 1e-9);
		assertEquals("AM 123", s.valor("SELECT valor FROM call_ds_adicional WHERE ds=? AND campo=1", ds[0]));
		assertEquals("AEROMEXICO", s.valor("SELECT valor FROM call_ds_adicional WHERE ds=? AND campo=2", ds[0]));
		idle();
		assertNotNull(h.findViewById(R.id.btnHome36)); // back on the home tiles
	}

	@Test
	public void bahiaRechazos() {
		View v = bahia(1, "HOTEL CAMINO REAL POLANCO"); // types its own tickets, no occupants
		assertEquals(View.GONE, v.findViewById(R.id.lyBahiaNO).getVisibility());
		EditText extra = (EditText) ((LinearLayout) v.findViewById(R.id.lyBahia1)).getChildAt(0).findViewById(R.id.etBahiaX);
		EditText ticket = (EditText) v.findViewById(R.id.etBahiaTicket);
		// Each row is {extra field, ticket, SQL run on the server before pressing save, expected
		// toast}; the rows run in order on the same open screen.
		String[][] casos = {
			{"", "H-0001", "", "Todos los campos son necesarios."},
			{"305", "VALE-1001", "", "El Ticket ya existe."},
			{"305", "H-0001", "UPDATE call_ds SET stat=2 WHERE id=993", "No se guardó. Ya tiene dos servicios asignados."}};
		for (String[] c : casos) {
			extra.setText(c[0]);
			ticket.setText(c[1]);
			if (!c[2].isEmpty())
				s.actualiza(c[2]);
			pulsa(v, R.id.btnBahiaG);
			assertEquals(c[3], toast());
		}
		// None of the three attempts may leave a row for em=128.
		assertEquals("0", s.valor("SELECT COUNT(*) FROM call_ds WHERE em=128"));
	}

	@Test
	public void accidenteSinTextoRechazadoYConTextoEnviado() {
		h.findViewById(R.id.btnHome38).performClick();
		idle();
		h.findViewById(R.id.btnAccidente).performClick();
		idle();
		// The first press has an empty comment, so confirming must be refused with no ALERTA row.
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No se envió la notificación. Necesitas capturar un comentario.", toast());
		assertEquals("0", s.valor("SELECT COUNT(*) FROM bitacora WHERE tipo='ALERTA'"));

		((EditText) h.findViewById(R.id.etAccidente)).setText("Choque leve en Reforma");
		h.findViewById(R.id.btnAccidente).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Se envió la notificación", toast());
		String[] b = s.filas("SELECT referencia, texto, lat, lon FROM bitacora WHERE tipo='ALERTA'").get(0);
		// referencia holds the unit, "7", from the Home2 start.
		assertEquals("7", b[0]);
		assertEquals("Choque leve en Reforma", b[1]);
		assertEquals(Telefono.LAT, Double.parseDouble(b[2]), 1e-9);
		assertEquals(Telefono.LON, Double.parseDouble(b[3]), 1e-9);
		idle();
		assertNotNull(h.findViewById(R.id.btnHome38)); // back on the home tiles
	}

	/** No active payment method: the bay screen still opens. */
	@Test
	public void bahiaSinFormasDePago() {
		// Turns off every payment method on the server before the bay list is opened.
		s.actualiza("UPDATE call_fp SET ac=0");
		assertEquals(View.VISIBLE, bahia(0, "AEROPUERTO T1 BAHIA").findViewById(R.id.btnBahiaG).getVisibility());
	}

	/** No GPS fix yet: neither the bay service nor the alert is sent, and the user is told. */
	@Test
	public void sinUbicacionNoSeEnvia() {
		// Clears the GPS last known fix after Home2 has started.
		shadowOf((LocationManager) h.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		View v = bahia(1, "HOTEL CAMINO REAL POLANCO");
		((EditText) ((LinearLayout) v.findViewById(R.id.lyBahia1)).getChildAt(0).findViewById(R.id.etBahiaX)).setText("305");
		((EditText) v.findViewById(R.id.etBahiaTicket)).setText("H-0001");
		pulsa(v, R.id.btnBahiaG);
		assertEquals("NO SE PUDO OBTENER LA UBICACI\u00d3N ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.", toast());
		assertEquals("0", s.valor("SELECT COUNT(*) FROM call_ds WHERE em=128"));

		// Opens FragmentAccidente directly with the session arguments instead of through its tile.
		muestra(h, new FragmentAccidente(), args("7", "5"));
		((EditText) h.findViewById(R.id.etAccidente)).setText("Choque leve en Reforma");
		h.findViewById(R.id.btnAccidente).performClick();
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("No se envi\u00f3 la notificaci\u00f3n. Intenta nuevamente.", toast());
		assertEquals("0", s.valor("SELECT COUNT(*) FROM bitacora WHERE tipo='ALERTA'"));
	}
}
