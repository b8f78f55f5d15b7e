package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

/**
 * Desaforo service 1003 (unit 8, route 3, kronos 5-7) with the client aboard, as Home2
 * opens it (1002 already closed), then the desaforo variant of the in-service screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DesaforoTest {
	Servidor s;
	Home2 a;

	@Before
	public void prepara() {
		s = Telefono.preparar();
		s.actualiza("UPDATE call_ds SET stat=CASE id WHEN 1002 THEN 50 ELSE 11 END WHERE id IN (1002, 1003)");
	}

	@After
	public void termina() {
		s.detener();
	}

	Fragment abreDesaforo() {
		a = inicia(Home2.class, "8", "6");
		a.veAServicio();
		Fragment f = enPantalla(a);
		assertTrue(String.valueOf(f), f instanceof FragmentDesaforo);
		return f;
	}

	static void eligeKronos(Fragment f, int fila) {
		shadowOf((ListView) f.getView().findViewById(R.id.listDesaforo)).performItemClick(fila);
	}

	static void continua(Fragment f) {
		pulsa(f.getView(), R.id.btnContinuarDesaforo);
	}

	@Test
	public void confirmaKronosYContinuaAlServicio() {
		s.actualiza("UPDATE tele_ruta SET portal=1 WHERE id=7"); // the portal confirmed all three
		Fragment f = abreDesaforo();
		eligeKronos(f, 0);
		assertEquals("\u00bfRealmente quiere confirmar al kronos 304511?", mensaje(dialogo()));
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", s.valor("SELECT confirmado FROM tele_ruta WHERE id=5"));
		assertEquals("304511", s.valor("SELECT t9 FROM call_ds WHERE id=1003"));

		continua(f);
		assertTrue(ShadowToast.showedToast("Ok. 1 abordo"));
		assertTrue(enPantalla(a) instanceof FragmentEnServicio);
		// desaforo variant: first it asks whether the count aboard is right; yes closes the roster
		assertEquals("Este servicio tiene 1 abordo \u00bfes correcto? ", mensaje(dialogo()));
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("1", s.valor("SELECT cerrada FROM rutas WHERE id=3"));
	}

	@Test
	public void soloContinuaConKronosConfirmadosEnPortal() {
		Fragment f = abreDesaforo();
		eligeKronos(f, 2); // HUGO, not confirmed on the portal
		assertEquals("No puedes dar abordo a este kronos porque aun no lo confirman en portal.", toast());
		continua(f);
		assertEquals("No ha seleccionado ning\u00fan kronos", toast());
		eligeKronos(f, 0);
		responde(AlertDialog.BUTTON_POSITIVE);
		continua(f);
		assertEquals("Solo han confirmado. 2 abordo espera a que todos esten confirmados", toast());
		assertSame(f, enPantalla(a));

		s.actualiza("UPDATE tele_ruta SET portal=1 WHERE id=7");
		continua(f);
		// "no" to the count aboard: kronos unmarked, back to the kronos list
		responde(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("0", s.valor("SELECT COUNT(*) FROM tele_ruta WHERE ds=1003 AND confirmado=1"));
		assertTrue(enPantalla(a) instanceof FragmentDesaforo);
	}
}
