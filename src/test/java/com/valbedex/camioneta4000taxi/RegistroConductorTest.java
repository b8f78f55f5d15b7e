package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.RegistroAyuda.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import servidor.Servidor;

/** Driver registration: membership and personal data (step 1), four photos (step 2). */
@RunWith(RobolectricTestRunner.class)
public class RegistroConductorTest {
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
	}

	/** Answers the dialog on top (membership first, then its plate) with the text given. */
	private static void contesta(String titulo, String texto) {
		Dialog d = dialogoAbierto();
		assertEquals(titulo, shadowOf((AlertDialog) d).getTitle());
		((EditText) shadowOf((AlertDialog) d).getView()).setText(texto);
		pulsa(d, DialogInterface.BUTTON_POSITIVE);
	}

	private NuevoConductor2 paso2(String id) {
		return Robolectric.buildActivity(NuevoConductor2.class, new Intent().putExtra("id", id)).setup().get();
	}

	/**
	 * A valid membership and plate, then the data saved with the membership → step 2 with the id;
	 * saved again, the same id; a reply that is no number is a failed save.
	 */
	@Test
	public void datosConMembresia() {
		NuevoConductor a = Robolectric.buildActivity(NuevoConductor.class).setup().get();
		contesta("Captura membresia", "MEM-0001");
		contesta("Captura placa", "abc123");
		assertEquals("Membresia valida", toast());
		escribe(a, R.id.textNombre, "luis");
		escribe(a, R.id.textAPaterno, "mendez");
		escribe(a, R.id.textAMaterno, "ortiz");
		escribe(a, R.id.textTelefono, "5598765432");
		escribe(a, R.id.textMail, "luis@example.com");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		Intent i = siguiente(a);
		assertEquals(NuevoConductor2.class.getName(), i.getComponent().getClassName());
		assertArrayEquals(new String[] {"LUIS", "MENDEZ", "ORTIZ", "5598765432", "luis@example.com", "MEM-0001", "1"},
				s.filas("SELECT nombre, apaterno, amaterno, telefono, mail, mem, idmembresia FROM registro_cond WHERE id=?",
						Integer.valueOf(i.getStringExtra("id"))).get(0));

		// Back on this screen, saving again updates the same registration.
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		assertEquals(i.getStringExtra("id"), siguiente(a).getStringExtra("id"));
		assertEquals("1", s.valor("SELECT COUNT(*) FROM registro_cond WHERE nombre='LUIS'"));

		// A reply that is no number (the server's error page) is shown as a failed save.
		System.setProperty("servidor.url", s.url() + "/sin");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		espera(() -> "ERROR EN EL GUARDADO: error".equals(toast()));
	}

	/** The four photos (the last while the screen turns) are uploaded and marked ok, then Fin shows the folio and goes to MainActivity. */
	@Test
	public void cuatroFotosYFin() throws Exception {
		s.actualiza("INSERT INTO registro_cond (id, nombre, estado) VALUES (4100,'LUIS',0)");
		ActivityController<NuevoConductor2> c = Robolectric.buildActivity(NuevoConductor2.class, new Intent().putExtra("id", "4100")).setup();
		NuevoConductor2 a = c.get();
		int[] botones = {R.id.buttonFoto1, R.id.buttonFoto2, R.id.buttonFoto3};
		for (int b : botones) {
			tomaFoto(a, b);
			esperaSubida(a, b);
		}
		a = tomaFotoRecreando(c, R.id.buttonFoto4); // the screen turns while the camera is open
		esperaSubida(a, R.id.buttonFoto4);
		for (String n : new String[] {"conductor", "ife1", "ife2", "licencia"})
			assertArrayEquals(JPEG, Files.readAllBytes(new File(s.carpetaFotos(), "C_4100_" + n + ".jpg").toPath()));
		assertEquals("1:1,2:1,3:1,4:1", String.join(",", s.filas("SELECT tipo || ':' || estado FROM registro_foto WHERE idreg=4100 ORDER BY tipo")
				.stream().map(f -> f[0]).toArray(String[]::new)));

		a.findViewById(R.id.buttonFin).performClick();
		AlertDialog d = dialogo();
		assertTrue(mensaje(d).contains("Su folio es: 4100"));
		pulsa(d, DialogInterface.BUTTON_NEUTRAL);
		Intent i = siguiente(a);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("4100", i.getStringExtra("id"));
	}

	/**
	 * Refusals: a membership that does not match its plate closes step 1; in step 2 the server's
	 * failure (E01) is shown, a cancelled photo is not uploaded, a failed upload is not ok and Fin waits for the four.
	 */
	@Test
	public void rechazos() throws Exception {
		NuevoConductor a = Robolectric.buildActivity(NuevoConductor.class).setup().get();
		contesta("Captura membresia", "MEM-0001");
		contesta("Captura placa", "XYZ789");
		assertEquals("Datos de membresia no son validos", toast());
		assertTrue(a.isFinishing());

		s.detener();
		NuevoConductor2 b = paso2("4100");
		espera(() -> "ERROR EN EL GUARDADO: E01".equals(toast()));
		shadowOf(b).receiveResult(pideFoto(b, R.id.buttonFoto1).intent, NuevoConductor2.RESULT_CANCELED, null);
		assertEquals("No se ha realizado la foto", toast());
		assertTrue(b.findViewById(R.id.buttonFoto1).isEnabled());
		tomaFoto(b, R.id.buttonFoto2);
		esperaFallo(b, R.id.buttonFoto2);
		b.findViewById(R.id.buttonFin).performClick();
		assertEquals("Todas las fotos son obligatorias", toast());
		assertNull(dialogoAbierto());
	}
}
