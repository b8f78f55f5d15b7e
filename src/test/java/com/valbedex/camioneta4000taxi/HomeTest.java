/*
 * Robolectric tests of Home, the drawer activity, and of FragmentHome shown in its content frame.
 * On start Home takes Telefono's fix and acts on the session and the unit's service: an open
 * service brings up FragmentFinServicio, and a session from yesterday is ended. The status-button
 * tests press the buttons in layout_btns in a fixed sequence and after each step check which are
 * visible, the toast and the unit's row on the server.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.CasaTaxi.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/** Home, the drawer activity, and FragmentHome's status buttons shown in it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
	}

	@After
	public void termina() {
		s.detener();
	}

	/** FragmentHome in Home's content frame with the arguments its readers expect. */
	static View fragmentHome(Home a, String unidad, String operador) {
		Bundle b = args(unidad, operador);
		// FragmentHome reads a LocalizadorHome from its arguments, passed as a Serializable built
		// on this activity.
		b.putSerializable("localizador", new LocalizadorHome(a));
		return muestra(a, new FragmentHome(), b).getView();
	}

	/** The visible buttons, by id without "btn_home_". */
	static String visibles(View v) {
		// Builds a space-separated list of the visible children of layout_btns; substring(9) drops
		// the 9 characters of btn_home_, so btn_home_TLa is listed as TLa.
		ViewGroup g = (ViewGroup) v.findViewById(R.id.layout_btns);
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i).getVisibility() == View.VISIBLE)
				r.append(r.length() == 0 ? "" : " ").append(v.getResources().getResourceEntryName(g.getChildAt(i).getId()).substring(9));
		return r.toString();
	}

	static void accidente(View v, String texto) {
		// The accident button opens a dialog whose custom view is the EditText the comment is
		// typed into; confirming sends it.
		pulsa(v, R.id.btn_home_AAb);
		assertEquals("ACCIDENTE", titulo(dialogo()));
		((EditText) shadowOf(dialogo()).getView()).setText(texto);
		responde(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void unFijoConServicioAbiertoAbreElCierre() {
		s.actualiza("UPDATE call_ds SET stat=12, ffin=LOCALTIMESTAMP WHERE id=1001"); // final destination recorded
		sesion("7", "5", fecha(0), 0);
		Home a = inicia(Home.class, "7", "5"); // its start asks for a fix: Telefono's
		// At start-up the open service with its final destination recorded brings up the close
		// screen for 1001, and the fix is sent to the server.
		assertEquals("Servicio abierto", titulo(dialogo()));
		Fragment f = enPantalla(a);
		assertTrue(f instanceof FragmentFinServicio);
		assertEquals("1001", f.getArguments().getString("servicio"));
		assertEquals(Telefono.LAT + " " + Telefono.LON, s.valor("SELECT lat||' '||lon FROM unidades WHERE id=7"));
		// the next fix comes with Home in the background, its state saved
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		// The activity is paused, has its state saved and is stopped before the next fix, which
		// must still replace the close screen with a new FragmentFinServicio.
		i.callActivityOnPause(a);
		i.callActivityOnSaveInstanceState(a, new Bundle());
		i.callActivityOnStop(a);
		fijoYAlarma(Telefono.LAT, Telefono.LON);
		assertNotSame(f, enPantalla(a));
		assertTrue(enPantalla(a) instanceof FragmentFinServicio);
	}

	@Test
	public void sesionDeAyerCaducaEnElFijoYSaleAlInicio() {
		// A login dated yesterday is caught on the first fix; the neutral button clears the
		// session locally, no point is stored and MainActivity opens.
		sesion("7", "5", fecha(-1), 0);
		Home a = inicia(Home.class, "7", "5");
		assertEquals("Sesión caducada", titulo(dialogo()));
		responde(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("0", local("SELECT unidad FROM APPData"));
		assertEquals("0", s.valor("SELECT COUNT(*) FROM coordenadas"));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void botonesDeEstadoCambianLaUnidad() {
		sesion("7", "5", fecha(0), 0);
		View v = fragmentHome(inicia(Home.class, "7", "5"), "7", "5");
		// Buttons shown first; each later assert gives the set left by the previous action.
		assertEquals("TLa T3a AAa EBa", visibles(v));
		pulsa(v, R.id.btn_home_TLa);
		assertEquals("TL realizado correctamente", toast());
		assertEquals("TDb T3b AAb EBb", visibles(v));

		accidente(v, "Choque leve en Reforma");
		assertEquals("Se envió la notificación", toast());
		assertEquals("Choque leve en Reforma " + Telefono.LAT, s.valor("SELECT texto||' '||lat FROM bitacora WHERE tipo='ALERTA'"));

		pulsa(v, R.id.btn_home_EBb);
		// Item 0 stores base 2 for the unit, and SB replaces EBb until leaving clears the base to
		// an empty string.
		shadowOf(dialogo()).clickOnItem(0); // BASE AEROPUERTO T1
		idle();
		assertEquals("Se registró la entrada a base ", toast());
		assertEquals("2", s.valor("SELECT base FROM unidades WHERE id=7"));
		assertEquals("TDa T3a AAb SB", visibles(v));
		pulsa(v, R.id.btn_home_SB);
		assertEquals("Salida de base correcto", toast());
		assertEquals("", s.valor("SELECT base FROM unidades WHERE id=7"));

		pulsa(v, R.id.btn_home_T3b);
		assertEquals("T3 realizado correctamente", toast());
		assertEquals("TDa RT3 AAb EBa", visibles(v));
		pulsa(v, R.id.btn_home_RT3);
		assertEquals("Regreso a labores correcto", toast());
		assertEquals("TDb T3b AAb EBb", visibles(v));

		// Ending the day must be confirmed; afterwards tl and td are 1, t3 is 0 and the buttons
		// return to the first set.
		pulsa(v, R.id.btn_home_TDb);
		assertEquals("FIN DE LABORES", titulo(dialogo()));
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("TD realizado correctamente", toast());
		assertEquals("1 0 1", s.valor("SELECT tl||' '||t3||' '||td FROM unidades WHERE id=7"));
		assertEquals("TDa T3a AAa EBa", visibles(v));
	}

	@Test
	public void botonesDeEstadoRechazan() {
		sesion("8", "6", fecha(0), 0);
		View v = fragmentHome(inicia(Home.class, "8", "6"), "8", "6"); // unit 8: service 1002 aboard
		// TL is pressed first so T3b is shown; this unit, with a service aboard, is then refused
		// T3 and t3 stays 0.
		pulsa(v, R.id.btn_home_TLa);
		pulsa(v, R.id.btn_home_T3b);
		assertEquals("No puede realizar T3", toast());
		assertEquals("0", s.valor("SELECT t3 FROM unidades WHERE id=8"));
		// An accident with empty text is refused and no ALERTA row is stored.
		accidente(v, "");
		assertEquals("No se envió la notificación. Necesitas capturar un comentario.", toast());
		assertEquals("0", s.valor("SELECT COUNT(*) FROM bitacora WHERE tipo='ALERTA'"));
	}
}
