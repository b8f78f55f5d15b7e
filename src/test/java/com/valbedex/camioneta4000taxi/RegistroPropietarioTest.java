/*
 * Walks the three owner-registration screens (NuevoOperadorActivity 1 to 3) by typing into their
 * fields, picking a date and playing the camera, then checks the registro_op and registro_foto
 * rows, the photo files in the server's folder and the phone's own APPData.op. A record's id moves
 * forward as the "id" string extra from one screen to the next and is the folio shown at the end.
 * Later visits read the stored record back into the fields. Each refusal test checks the toast
 * text and that no next screen was started.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.RegistroAyuda.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import servidor.Servidor;

/** Owner registration: personal data (step 1), vehicle data (step 2), photos (step 3). */
@RunWith(RobolectricTestRunner.class)
public class RegistroPropietarioTest {
	/**
	 * Fresh server per test, created in prepara.
	 */
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
	}

	private NuevoOperadorActivity paso1() {
		return Robolectric.buildActivity(NuevoOperadorActivity.class).setup().get();
	}

	/**
	 * The id goes in as a String extra, the form in which the screens pass it on (getStringExtra).
	 */
	private NuevoOperadorActivity2 paso2(String id) {
		return Robolectric.buildActivity(NuevoOperadorActivity2.class, new Intent().putExtra("id", id)).setup().get();
	}

	private void llenaPaso1(NuevoOperadorActivity a, String mail) {
		// Padding and lower case are deliberate: the stored name is trimmed and upper-cased to
		// ANA.
		escribe(a, R.id.textNombre, " ana ");
		escribe(a, R.id.textAPaterno, "peña");
		escribe(a, R.id.textAMaterno, "ruiz");
		escribe(a, R.id.textTelefono, "5512345678");
		escribe(a, R.id.textMail, mail);
	}

	private void llenaPaso2(NuevoOperadorActivity2 a, String promo) {
		// All values are typed in lower case; the server row holds them in upper case (see the
		// vehicle assertion in paso2).
		escribe(a, R.id.textMarca, "nissan");
		escribe(a, R.id.textPlacas, "abc123");
		escribe(a, R.id.textUnidad, "urvan");
		escribe(a, R.id.textAnio, "2015");
		escribe(a, R.id.textColor, "blanco");
		escribe(a, R.id.textSitio, "sitio polanco");
		escribe(a, R.id.textCodigoPromo, promo);
	}

	/**
	 * Opens the app's own SQLite file read-only and reads op from APPData row 1; it assumes that
	 * row exists, because on an empty cursor getInt throws.
	 */
	private static int opLocal() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("DBCamioneta4000").getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT op FROM APPData WHERE id=1", null);
		c.moveToFirst();
		int op = c.getInt(0);
		c.close();
		db.close();
		return op;
	}

	/** The data is saved as typed, its id kept in APPData.op and passed to step 2 (also when saved again); a new visit prefills. */
	@Test
	public void paso1GuardaYPasaAlPaso2() {
		NuevoOperadorActivity a = paso1();
		// The trailing space in the e-mail is stripped before it is saved.
		llenaPaso1(a, "ana@example.com ");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		Intent i = siguiente(a);
		assertEquals(NuevoOperadorActivity2.class.getName(), i.getComponent().getClassName());
		String id = i.getStringExtra("id");
		// Names are upper-cased but the e-mail keeps its case; a new record starts at estado 0.
		assertArrayEquals(new String[] {"ANA", "PEÑA", "RUIZ", "5512345678", "ana@example.com", "0"},
				s.filas("SELECT nombre, apaterno, amaterno, telefono, mail, estado FROM registro_op WHERE id=?", Integer.valueOf(id)).get(0));
		// The same id is kept locally in APPData.op.
		assertEquals(Integer.parseInt(id), opLocal());
		a.findViewById(R.id.btn_op_nuevo_2).performClick(); // back on this screen, saved again: the same record
		assertEquals(id, siguiente(a).getStringExtra("id"));
		// Two rows: one comes with the seed data (the count is 1 before any save in
		// paso1Rechazos), and the second save updated this record rather than adding one.
		assertEquals("2", s.valor("SELECT COUNT(*) FROM registro_op"));

		NuevoOperadorActivity b = paso1();
		// The prefill arrives later, so the first field is awaited before the others are read.
		espera(() -> texto(b, R.id.textNombre).equals("ANA"));
		assertEquals("PEÑA", texto(b, R.id.textAPaterno));
		assertEquals("ana@example.com", texto(b, R.id.textMail));
	}

	/** Step 1 refuses empty fields and a bad e-mail, shows the server's failures (error page, E01), and an approved record. */
	@Test
	public void paso1Rechazos() {
		NuevoOperadorActivity a = paso1();
		escribe(a, R.id.textNombre, "ana");
		// A mail of only spaces counts as empty.
		escribe(a, R.id.textMail, "  ");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		assertEquals("Todos los campos son obligatorios", toast());
		// An address with no dot after the @ is refused as an invalid e-mail.
		llenaPaso1(a, "ana@example");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		assertEquals("Ingrese un correo electrónico valido", toast());
		// Neither refusal reached the server: only the seed row is there.
		assertEquals("1", s.valor("SELECT COUNT(*) FROM registro_op"));

		llenaPaso1(a, "ana@example.com");
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		String id = siguiente(a).getStringExtra("id");
		// estado 2 marks the record approved, so a new visit to step 1 shows a dialog instead of
		// the form.
		s.actualiza("UPDATE registro_op SET estado=2 WHERE id=?", Integer.valueOf(id));
		NuevoOperadorActivity b = paso1();
		AlertDialog d = espera(() -> dialogo());
		assertEquals("Ya cuenta con un registro aprobado.", shadowOf(d).getMessage());
		pulsa(d, DialogInterface.BUTTON_NEUTRAL);
		// Dismissing that dialog leads to MainActivity.
		assertEquals(MainActivity.class.getName(), siguiente(b).getComponent().getClassName());

		System.setProperty("servidor.url", s.url() + "/sin"); // the server's error page
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		espera(() -> "ERROR EN EL GUARDADO: error".equals(toast()));
		// With the server stopped, the save fails with code E01 rather than an error page.
		s.detener();
		a.findViewById(R.id.btn_op_nuevo_2).performClick();
		espera(() -> "ERROR EN EL GUARDADO: E01".equals(toast()));
		// The intent of the successful save was already taken by siguiente above; neither failure
		// started another screen.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Insurance date from the picker, promotion code checked, vehicle saved, step 3; a new visit prefills, also with no promotion code. */
	@Test
	public void paso2FechaPromocionYGuarda() {
		// Record 3100 has only the step-1 fields, so the vehicle columns start empty.
		s.actualiza("INSERT INTO registro_op (id, nombre, apaterno, amaterno, telefono, mail, estado) VALUES (3100,'ANA','LOPEZ','RUIZ','55','a@b.mx',0)");
		NuevoOperadorActivity2 a = paso2("3100");
		llenaPaso2(a, "bienvenido");
		a.findViewById(R.id.btn_fecha_seguro).performClick();
		// The month is 0-based, so 2 is March; the button shows the day unpadded ("5") while the
		// server stores 2031-03-05.
		eligeFecha(2031, 2, 5);
		assertEquals("2031-03-5", texto(a, R.id.btn_fecha_seguro));
		a.findViewById(R.id.btn_op_nuevo_3).performClick();
		Intent i = siguiente(a);
		assertEquals(NuevoOperadorActivity3.class.getName(), i.getComponent().getClassName());
		assertEquals("3100", i.getStringExtra("id"));
		// Saving step 2 moves the record to estado 1.
		assertArrayEquals(new String[] {"NISSAN", "ABC123", "URVAN", "2015", "BLANCO", "SITIO POLANCO", "2031-03-05", "BIENVENIDO", "1"},
				s.filas("SELECT marca, placas, unidad, anio, color, sitio, vseguro, codpromo, estado FROM registro_op WHERE id=3100").get(0));

		NuevoOperadorActivity2 b = paso2("3100");
		espera(() -> texto(b, R.id.textMarca).equals("NISSAN"));
		// On a new visit the date comes back as stored, zero-padded.
		assertEquals("2031-03-05", texto(b, R.id.btn_fecha_seguro));
		assertEquals("BIENVENIDO", texto(b, R.id.textCodigoPromo));

		s.actualiza("UPDATE registro_op SET codpromo='' WHERE id=3100"); // stored without a promotion code
		NuevoOperadorActivity2 c = paso2("3100");
		espera(() -> texto(c, R.id.textMarca).equals("NISSAN"));
		assertEquals("", texto(c, R.id.textCodigoPromo));
	}

	/** Step 2 refuses a missing date and an invalid promotion code, and shows the server's refusal (0). */
	@Test
	public void paso2Rechazos() {
		s.actualiza("INSERT INTO registro_op (id, nombre, apaterno, amaterno, telefono, mail, estado) VALUES (3100,'ANA','LOPEZ','RUIZ','55','a@b.mx',0)");
		NuevoOperadorActivity2 a = paso2("3100");
		// "verano2015" is a promotion code the server does not accept; the first save has no date
		// yet.
		llenaPaso2(a, "verano2015");
		a.findViewById(R.id.btn_op_nuevo_3).performClick();
		assertEquals("Todos los campos son obligatorios", toast());
		a.findViewById(R.id.btn_fecha_seguro).performClick();
		eligeFecha(2031, 2, 5);
		a.findViewById(R.id.btn_op_nuevo_3).performClick();
		espera(() -> "El código de promoción no es válido".equals(toast()));
		// An empty marca shows that the refused promotion code kept the vehicle data from being
		// saved.
		assertEquals("", s.valor("SELECT marca FROM registro_op WHERE id=3100"));

		NuevoOperadorActivity2 b = paso2("3000"); // approved: the server no longer takes changes
		espera(() -> texto(b, R.id.textMarca).equals("NISSAN"));
		b.findViewById(R.id.btn_op_nuevo_3).performClick();
		// The server answered 0, shown as the failed-save reason.
		espera(() -> "ERROR EN EL GUARDADO: 0".equals(toast()));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	/** Step 3: a photo taken while the screen turns is uploaded; one the server does not take is offered again. */
	@Test
	public void paso3AlGirarYRechazada() throws Exception {
		// estado 1: steps 1 and 2 are done, so step 3 takes photos.
		s.actualiza("INSERT INTO registro_op (id, nombre, estado) VALUES (3100,'ANA',1)");
		ActivityController<NuevoOperadorActivity3> c = Robolectric.buildActivity(NuevoOperadorActivity3.class, new Intent().putExtra("id", "3100")).setup();
		// Photo 8 is taken while the activity is recreated; its file is stored under the name
		// "seguro".
		NuevoOperadorActivity3 a = tomaFotoRecreando(c, R.id.buttonFoto8);
		esperaSubida(a, R.id.buttonFoto8);
		assertArrayEquals(JPEG, Files.readAllBytes(new File(s.carpetaFotos(), "O_3100_seguro.jpg").toPath()));
		// With the record gone, the server refuses the next upload, which the screen offers again.
		s.actualiza("DELETE FROM registro_op WHERE id=3100");
		tomaFoto(a, R.id.buttonFoto1);
		esperaFallo(a, R.id.buttonFoto1);
	}

	/** Accepted photos are marked, a rejected one is taken again and uploaded; Fin waits for all 12. */
	@Test
	public void paso3FotosYFin() throws Exception {
		s.actualiza("INSERT INTO registro_op (id, nombre, estado) VALUES (3100,'ANA',1)");
		// One registro_foto row for each of the 12 types; estado 2 (type 8) shows as "(resubir)"
		// and estado 1 shows as "(ok)".
		for (int tipo = 1; tipo <= 12; tipo++)
			s.actualiza("INSERT INTO registro_foto (registro, idreg, tipo, estado) VALUES ('O',3100,?,?)", tipo, tipo == 8 ? 2 : 1);
		NuevoOperadorActivity3 a = Robolectric.buildActivity(NuevoOperadorActivity3.class, new Intent().putExtra("id", "3100")).setup().get();
		espera(() -> texto(a, R.id.buttonFoto8).endsWith("(resubir)"));
		assertTrue(texto(a, R.id.buttonFoto1).endsWith("(ok)"));
		// An accepted photo's button is disabled.
		assertFalse(a.findViewById(R.id.buttonFoto12).isEnabled());
		a.findViewById(R.id.buttonFin).performClick();
		// Fin is refused while photo 8 is still rejected.
		assertEquals("Todas las fotos son obligatorias", toast());

		tomaFoto(a, R.id.buttonFoto8);
		esperaSubida(a, R.id.buttonFoto8);
		assertArrayEquals(JPEG, Files.readAllBytes(new File(s.carpetaFotos(), "O_3100_seguro.jpg").toPath()));
		// The new upload sets type 8 back to estado 1.
		assertEquals("1", s.valor("SELECT estado FROM registro_foto WHERE registro='O' AND idreg=3100 AND tipo=8"));

		a.findViewById(R.id.buttonFin).performClick();
		AlertDialog d = dialogo();
		// The folio is the record id, which is also passed to MainActivity.
		assertTrue(mensaje(d).contains("Su folio es: 3100"));
		pulsa(d, DialogInterface.BUTTON_NEUTRAL);
		Intent i = siguiente(a);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("3100", i.getStringExtra("id"));
	}
}
