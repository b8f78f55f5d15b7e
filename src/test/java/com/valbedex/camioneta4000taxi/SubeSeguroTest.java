/*
 * Tests SubeSeguro, the insurance renewal screen, for unit 7 and operator 5. The policy photo is
 * taken and uploaded with RegistroAyuda's helpers, an expiry is picked from lyFechaNS, and
 * btnCambiaFecha asks for confirmation before saving. Results are read on the server: the uploaded
 * file in its photo folder and nfs in app_nuevo_op_ftS.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.RegistroAyuda.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.Servidor;

/** Insurance renewal (SubeSeguro), started as LoginOperador.irAVigencia() starts it for operator 5. */
@RunWith(RobolectricTestRunner.class)
public class SubeSeguroTest {
	Servidor s;

	@Before
	public void prepara() {
		// Fresh server and phone for each test, so saved rows never carry over.
		s = Telefono.preparar();
	}

	private SubeSeguro inicia() {
		Intent i = new Intent().putExtra("unidad", "7").putExtra("operador", "5").putExtra("ddonde", 1)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return Robolectric.buildActivity(SubeSeguro.class, i).setup().get();
	}

	/**
	 * Presses save and returns the dialog that opens, whether a refusal or the confirmation.
	 */
	private static AlertDialog guarda(SubeSeguro a) {
		a.findViewById(R.id.btnCambiaFecha).performClick();
		return (AlertDialog) dialogoAbierto();
	}

	/** The policy photo is uploaded, the expiry date picked, confirmed and saved on the server. */
	@Test
	public void renuevaSeguro() throws Exception {
		SubeSeguro a = inicia();
		tomaFoto(a, R.id.btFotoseguro);
		esperaSubida(a, R.id.btFotoseguro);
		// The upload must land byte for byte under S_5_nuevoSeguro.jpg, named after operator 5.
		assertArrayEquals(JPEG, Files.readAllBytes(new File(s.carpetaFotos(), "S_5_nuevoSeguro.jpg").toPath()));
		a.findViewById(R.id.lyFechaNS).performClick();
		// The picker's month counts from zero, so 2 is expected back as 03.
		eligeFecha(2031, 2, 5);
		AlertDialog d = guarda(a);
		assertEquals("¿La fecha 2031-03-05 es correcta ?", shadowOf(d).getMessage());
		pulsa(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2031-03-05", s.valor("SELECT nfs FROM app_nuevo_op_ftS WHERE op=5 AND nfc=0"));
		assertTrue(toast().startsWith("Se han guardado tus datos"));
		assertTrue(a.isFinishing());
	}

	/** An upload that does not reach the server is not shown as ok, and saving still asks for the photo. */
	@Test
	public void fotoNoSubida() throws Exception {
		SubeSeguro a = inicia();
		// Stopping the server before the photo makes the upload fail.
		s.detener();
		tomaFoto(a, R.id.btFotoseguro);
		esperaFallo(a, R.id.btFotoseguro);
		a.findViewById(R.id.lyFechaNS).performClick();
		eligeFecha(2031, 2, 5);
		assertEquals("Sube la foto", shadowOf(guarda(a)).getTitle());
	}

	/** Saving is refused without the photo and without a date; answering "No" saves nothing. */
	@Test
	public void rechazos() throws Exception {
		SubeSeguro a = inicia();
		AlertDialog d = guarda(a);
		assertEquals("Sube la foto", shadowOf(d).getTitle());
		pulsa(d, DialogInterface.BUTTON_NEUTRAL);
		tomaFoto(a, R.id.btFotoseguro);
		esperaSubida(a, R.id.btFotoseguro);
		d = guarda(a);
		assertEquals("Verifica la fecha", shadowOf(d).getTitle());
		pulsa(d, DialogInterface.BUTTON_NEUTRAL);
		a.findViewById(R.id.lyFechaNS).performClick();
		eligeFecha(2031, 2, 5);
		pulsa(guarda(a), DialogInterface.BUTTON_NEGATIVE);
		// nfs for operator 5 stays empty: answering No saved nothing.
		assertEquals("", s.valor("SELECT nfs FROM app_nuevo_op_ftS WHERE op=5"));
		// The screen stays open for another try.
		assertFalse(a.isFinishing());
	}
}
