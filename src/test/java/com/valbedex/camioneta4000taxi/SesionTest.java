/*
 * Drives MainActivity's start, the push extras it can be opened with, operator login through
 * LoginOperador and logout, on a phone and server that Telefono.preparar() makes fresh before each
 * test. The tests read the app's results from three places. Started activities are taken from the
 * queue in order by siguiente. The APPData row id=1 in the phone's SQLite is seeded by sesion and
 * read by appData. Server tables are changed with s.actualiza and read with s.valor. The helpers
 * chain: inicia builds MainActivity, pantallaLogin waits for the push registration and opens
 * LoginOperador, entra submits it, and cierraSesion drives the logout menu and its confirmation.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import servidor.Servidor;

/** Start, push extras, login and logout. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest {
	/**
	 * Toast expected when the app is older than the version the server requires; inicioRamas and
	 * loginRechazado both check for it.
	 */
	static final String NUEVA = "Existe una version mas reciente actualiza para poder usar la aplicacion.";
	/**
	 * Server of the current test, replaced before each test so one test's table changes never
	 * reach the next.
	 */
	Servidor s;
	Application app;

	/**
	 * Runs before every test, so each one starts with a GPS fix, sensors, storage and permissions
	 * that pass MainActivity's checks.
	 */
	@Before
	public void antes() {
		s = Telefono.preparar();
		app = RuntimeEnvironment.getApplication();
	}

	// ---- helpers (sesion and appData also serve SegundoPlanoTest) -----------------------------

	/** The next started activity of that class (earlier ones are passed over), or null. */
	static Intent siguiente(Class<?> c) {
		// Each call consumes intents from the started-activity queue, so non-matching intents
		// ahead of the match are gone for later calls.
		Intent i;
		// Intents with no component name no class and are skipped.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	/** A session stored on the phone, as LoginOperador leaves it. */
	static void sesion(String unidad, String operador) {
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		// INSERT OR REPLACE on id=1 keeps a single session row, overwriting one left earlier; ddo
		// is always 1 here.
		o.db.execSQL("INSERT OR REPLACE INTO APPData (id, ddo, unidad, operador, fechaLogin) VALUES (1, 1, ?, ?, 250101)",
				new Object[] { unidad, operador });
		o.cerrar();
	}

	/** The given APPData columns of the session row joined with "/", or null without the row. */
	static String appData(String campos) {
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		// campos goes into the SQL as written, so it must be a comma-separated column list.
		Cursor c = o.db.rawQuery("SELECT " + campos + " FROM APPData WHERE id=1", null);
		String r = null;
		// Without the row the result stays null, which loginRechazado uses to show that no session
		// was stored.
		if (c.moveToFirst()) {
			r = c.getString(0);
			// Later columns are joined with "/": ddo, unidad, operador holding 1, 7, 5 give
			// "1/7/5". A null column adds the text "null".
			for (int i = 1; i < c.getColumnCount(); i++) r += "/" + c.getString(i);
		}
		c.close();
		o.cerrar();
		return r;
	}

	static MainActivity inicia(Bundle extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// Push data travels as one nested Bundle under the extra "extras"; with null the start
		// gets no push data.
		if (extras != null) i.putExtra("extras", extras);
		// setup() runs create, start and resume, so the start's checks have run by the time this
		// returns.
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	/** The latest dialog is showing, with that title and message. */
	static void aviso(String titulo, String mensaje) {
		// Only the most recently shown dialog is checked, so this must run before another dialog
		// opens.
		AlertDialog d = dialogo();
		assertTrue(d.isShowing());
		assertEquals(titulo, titulo(d));
		assertEquals(mensaje, mensaje(d));
	}

	// ---- jobs ---------------------------------------------------------------------------------

	/** A phone that passes the checks registers with GCM, checks the version, offers both registrations. */
	@Test
	public void inicioRegistraYAbreRegistros() {
		MainActivity a = inicia(null);
		SharedPreferences p = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// Registration runs off the UI thread; espera polls until the stored id carries the
		// "APA91-" prefix, or fails after 10 s.
		espera(() -> p.getString("registration_id", "").startsWith("APA91-"));
		// appVersion follows the package versionCode, 1 unless a test changes it.
		assertEquals(1, p.getInt("appVersion", 0));
		assertEquals("Version verificada correctamente.", toast());
		// With no stored session the start must stay on MainActivity.
		assertNull(siguiente(MenuRutas.class));
		assertTrue(a.findViewById(R.id.btn_op_registrado).isShown());
		Class<?>[] destino = { NuevoOperadorActivity.class, NuevoConductor.class };
		// Each pass reopens the chooser: item 0 ("PROPIETARIO") must start NuevoOperadorActivity
		// and item 1 ("CONDUCTOR") NuevoConductor.
		for (int i = 0; i < 2; i++) {
			a.findViewById(R.id.btn_op_nuevo).performClick();
			AlertDialog d = dialogo();
			assertEquals(i == 0 ? "PROPIETARIO" : "CONDUCTOR", shadowOf(d).getItems()[i].toString());
			shadowOf(d).clickOnItem(i);
			assertNotNull(siguiente(destino[i]));
		}
	}

	/** The start's branches: a stored session opens MenuRutas, an older app goes to LoginOperador, GPS off shows its dialog. */
	@Test
	public void inicioRamas() {
		// A stored session with unit 7 and operator 5 lets the start skip login and hand both
		// values to MenuRutas.
		sesion("7", "5");
		inicia(null);
		Intent m = siguiente(MenuRutas.class);
		assertEquals("7", m.getStringExtra("unidad"));
		assertEquals("5", m.getStringExtra("operador"));

		// Raising the required version to 2, above the app's 1, sends the start to LoginOperador
		// with the update toast, even though a session is stored.
		s.actualiza("UPDATE version_appcamioneta SET ver=2 WHERE id=1");
		inicia(null);
		assertEquals(NUEVA, toast());
		assertNotNull(siguiente(LoginOperador.class));
		assertNull(siguiente(MenuRutas.class));

		// Puts the version back so that only GPS being off accounts for the next branch.
		s.actualiza("UPDATE version_appcamioneta SET ver=1 WHERE id=1");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity a = inicia(null);
		aviso("GPS", "El GPS o servicios de localización deben estar activados para usar esta aplicación.");
		assertNull(siguiente(MenuRutas.class));
		// The GPS dialog's neutral button finishes the activity.
		responde(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(a.isFinishing());
	}

	/** The extras a push notification opens MainActivity with. */
	@Test
	public void extrasDePush() {
		sesion("7", "5");
		Bundle e = new Bundle();
		// A "logout" extra revokes the stored session: unit and operator become 0 and MenuRutas
		// does not open.
		e.putString("logout", "si");
		inicia(e);
		aviso("Logout", "Tu sesion ha sido revocada.");
		assertEquals("0/0", appData("unidad, operador"));
		assertNull(siguiente(MenuRutas.class));

		e = new Bundle();
		e.putString("fotos", "si");
		// "op" is passed on to NuevoOperadorActivity3 as "id", and MainActivity finishes.
		e.putString("op", "3000");
		assertTrue(inicia(e).isFinishing());
		assertEquals("3000", siguiente(NuevoOperadorActivity3.class).getStringExtra("id"));

		// Each key's text appears as the dialog message, with the key capitalised as the title.
		for (String clave : new String[] { "dictamen", "credenciales" }) {
			e = new Bundle();
			e.putString(clave, "Tu tramite " + clave + " fue aprobado");
			inicia(e);
			aviso(clave.equals("dictamen") ? "Dictamen" : "Credenciales", "Tu tramite " + clave + " fue aprobado");
		}
	}

	/**
	 * Waits for any non-empty registration id before pressing the registered-operator button,
	 * because login sends that token. LoginOperador is then built from the very intent
	 * MainActivity started, which carries ddonde 1.
	 */
	LoginOperador pantallaLogin() {
		MainActivity a = inicia(null);
		SharedPreferences p = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		espera(() -> !p.getString("registration_id", "").isEmpty());
		a.findViewById(R.id.btn_op_registrado).performClick();
		Intent i = siguiente(LoginOperador.class);
		assertEquals(1, i.getIntExtra("ddonde", 0));
		return Robolectric.buildActivity(LoginOperador.class, i).setup().get();
	}

	/**
	 * Fills plate and password and presses login. Callers read the outcome afterwards from toasts,
	 * started activities and APPData.
	 */
	static void entra(LoginOperador l, String placa, String pass) {
		((EditText) l.findViewById(R.id.login_placa_txt)).setText(placa);
		((EditText) l.findViewById(R.id.login_pass_txt)).setText(pass);
		l.findViewById(R.id.boton_login).performClick();
	}

	/** Login stores the session, sends the token and gives MenuRutas the unit. */
	@Test
	public void login() {
		LoginOperador l = pantallaLogin();
		// The server has ABC123/1234 as operator 5 on unit 7.
		entra(l, "ABC123", "1234");
		assertEquals("Bienvenido JUAN PEREZ LOPEZ", toast());
		Intent m = siguiente(MenuRutas.class);
		assertEquals("7", m.getStringExtra("unidad"));
		assertEquals("5", m.getStringExtra("operador"));
		assertEquals("1/7/5", appData("ddo, unidad, operador"));
		String token = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("registration_id", "");
		// The phone's registration id must have reached the server row of operator 5.
		assertEquals(token, s.valor("SELECT token FROM sih_op WHERE id=5"));
	}

	/** A taxi unit with no van route goes on from MenuRutas to Home2 and its tiles. */
	@Test
	public void loginTaxiLlegaAHome2() {
		// TAX456/2468 logs in operator 9 on unit 10. MenuRutas is built from the intent login
		// started and goes on to Home2, because this unit has no van route.
		entra(pantallaLogin(), "TAX456", "2468");
		Robolectric.buildActivity(MenuRutas.class, siguiente(MenuRutas.class)).setup();
		Intent h = siguiente(Home2.class);
		assertEquals("10/9/1", h.getStringExtra("unidad") + "/" + h.getStringExtra("operador") + "/" + h.getIntExtra("ddonde", 0));
		Home2 a = Robolectric.buildActivity(Home2.class, h).setup().get();
		// enPantalla runs the posted UI work first, so the fragment found is the one Home2 settled
		// on.
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	/** An operator whose insurance is out of date goes to the renewal (SubeSeguro), not the routes. */
	@Test
	public void loginSeguroVencidoVaASubeSeguro() {
		// SEG321/1357 is operator 11, whose insurance is expired, so login diverts to SubeSeguro
		// with that operator.
		entra(pantallaLogin(), "SEG321", "1357");
		Intent v = siguiente(SubeSeguro.class);
		assertEquals("11", v.getStringExtra("operador"));
		assertNull(siguiente(MenuRutas.class));
		assertTrue(Robolectric.buildActivity(SubeSeguro.class, v).setup().get().findViewById(R.id.btnCambiaFecha).isShown());
	}

	/** Login's refusals: a wrong password shows the server's message; an older app may not log in. */
	@Test
	public void loginRechazado() {
		LoginOperador l = pantallaLogin();
		entra(l, "ABC123", "9999");
		assertEquals("Usuario o contraseña incorrectos", toast());
		// Login checks version_app.cam, not MainActivity's version_appcamioneta; at 2 it refuses
		// even the correct password.
		s.actualiza("UPDATE version_app SET cam=2 WHERE id=1");
		entra(l, "ABC123", "1234");
		assertEquals(NUEVA, toast());
		assertNull(siguiente(MenuRutas.class));
		// null means no row at all: a refused login writes no session.
		assertNull(appData("unidad"));
	}

	/**
	 * Builds the options menu into a RoboMenu, selects the logout item directly, checks the
	 * confirmation text and accepts it.
	 */
	static void cierraSesion(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.itemLogout);
		a.onOptionsItemSelected(item);
		aviso("Cerrar Sesión", "¿Realmente quiere salir de su sesión?");
		responde(AlertDialog.BUTTON_POSITIVE);
	}

	/** Logout from MenuRutas and from Escalas clears the session and opens MainActivity. */
	@Test
	public void logoutMenuRutasYEscalas() {
		sesion("7", "5");
		Intent i = new Intent(app, MenuRutas.class).putExtra("unidad", "7").putExtra("operador", "5").putExtra("ddonde", 1);
		cierraSesion(Robolectric.buildActivity(MenuRutas.class, i).setup().get());
		assertEquals("0/0", appData("unidad, operador"));
		assertNotNull(siguiente(MainActivity.class));

		sesion("7", "5");
		// Route 1 with estado 2 makes MenuRutas open Escalas, so logout is also tried from there.
		s.actualiza("UPDATE rutas SET estado=2 WHERE id=1");
		Robolectric.buildActivity(MenuRutas.class, i).setup();
		Escalas e = Robolectric.buildActivity(Escalas.class, siguiente(Escalas.class)).setup().get();
		cierraSesion(e);
		assertEquals("0/0", appData("unidad, operador"));
		assertNotNull(siguiente(MainActivity.class));
		// Logging out from Escalas also stops SrvPositioning.
		assertEquals(SrvPositioning.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** An app update (new versionCode) keeps the session, the confi rows with sta=1 and the cache. */
	@Test
	public void actualizacionConservaFilas() {
		OperadoresSQLite o = new OperadoresSQLite(app);
		// home=1 is the flag enHome reads back after the upgrade.
		o.db.execSQL("INSERT INTO APPData (id, ddo, unidad, operador, fechaLogin, home) VALUES (1, 1, 7, 5, 250101, 1)");
		// The same id recorded twice should read 2 after the upgrade.
		o.setEvento("1001");
		o.setEvento("1001");
		// This confi row has sta=0, so the upgrade drops it and getEvento("1002") reads 0.
		o.db.execSQL("INSERT INTO confi (ds, sta, intentos) VALUES (1002, 0, 1)");
		// Leaves one pending record whose third field, "VALE-77", DamePendientes returns at index
		// 2.
		o.confirmaFin("1001", "VALE-77", "", "1", "10", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
		o.cerrar();
		// Raising versionCode to 2 makes the next start take the upgrade path; the database
		// version must then also be 2.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;

		inicia(null);
		assertEquals("7", siguiente(MenuRutas.class).getStringExtra("unidad"));
		assertEquals(2, app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getInt("appVersion", 0));
		o = new OperadoresSQLite(app);
		assertEquals(2, o.db.getVersion());
		assertTrue(o.enHome());
		assertEquals(2, o.getEvento("1001"));
		assertEquals(0, o.getEvento("1002"));
		String[][] p = o.DamePendientes();
		assertEquals(1, p.length);
		assertEquals("VALE-77", p[0][2]);
		o.cerrar();
	}
}
