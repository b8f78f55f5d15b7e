/*
 * Drives unit 7's van route end to end: each test changes rows of rutas or tele_ruta through
 * s.actualiza to set up a case, works MenuRutas or Escalas with clicks and dialog answers, then
 * reads the outcome from the server with s.valor or s.filas, from the next started intent and from
 * the last toast. The helper abre launches an activity with the extras the app itself passes, and
 * idle from Telefono is called after each launch or click so that dialogs and replies are in place
 * before anything is checked. Where a reply comes later than that, espera waits for a condition
 * instead. GeocoderRuta is installed as a shadow and primed in prepara with a colony and borough,
 * which the stop and end-of-route tests expect to find stored in ruta_escala. Tests share nothing
 * but the Servidor field, which is set up fresh before each test and stopped after it.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servidor.Servidor;

/** The van route (MenuRutas and Escalas) for unit 7 (operator 5, route 1). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderRuta.class)
public class RutaCamionetaTest {
	/**
	 * Server handed back by Telefono.preparar; its tables are both where a case is set up
	 * (actualiza) and where results are read (valor, filas).
	 */
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
		// These exact strings are what escalaRegistradaConDistanciaYColonia and
		// finDeRutaRegistraDestinoYVuelveALogin expect in ruta_escala's colonia and delegacion.
		GeocoderRuta.pon("POLANCO", "MIGUEL HIDALGO");
	}

	@After
	public void termina() {
		// Stopped after every test, pass or fail, so that the next prepara starts its own server.
		s.detener();
	}

	/** Started as LoginOperador/MainActivity (MenuRutas) and MenuRutas (Escalas) start them. */
	static <T extends Activity> T abre(Class<T> c) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		i.putExtra("unidad", "7");
		i.putExtra("operador", "5");
		// Only MenuRutas gets ddonde=1; Escalas is opened with just the unit and operator.
		if (c == MenuRutas.class)
			i.putExtra("ddonde", 1);
		// setup() runs the activity through create, start and resume; the idle that follows lets
		// launch-time work finish, so a redirect intent or the first dialog already exists when
		// abre returns.
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static int icono(ListView l, int fila) {
		// getChildAt only reaches rows that are laid out, so fila must be a visible row; the
		// resource id tells ic_ok (confirmed) from ic_kronos (pending).
		ImageView v = (ImageView) l.getChildAt(fila).findViewById(R.id.imageDesaforo);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static void confirma(ListView l, int fila) {
		// Position and id are both fila; the click opens a confirmation dialog that is then
		// answered with the positive button.
		l.performItemClick(l.getChildAt(fila), fila, fila);
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
	}

	void rutaIniciada() {
		// estado=2 with inicio set is what a started route looks like; iniciarRutaAbreEscalas
		// shows that the app's own start writes estado 2 as well.
		s.actualiza("UPDATE rutas SET estado=2, inicio=LOCALTIMESTAMP WHERE id=1");
	}

	@Test
	public void menuRutasListaLosKronosYConfirmaUno() {
		MenuRutas a = abre(MenuRutas.class);
		ListView l = (ListView) a.findViewById(R.id.listDesaforo);
		// Route 1 lists three kronos: row 0 already confirmed, row 1 still pending.
		assertEquals(3, l.getChildCount());
		assertEquals("ANA TORRES VEGA - 104511", texto(l.getChildAt(0), R.id.tvKronos));
		assertEquals(R.drawable.ic_ok, icono(l, 0));
		assertEquals(R.drawable.ic_kronos, icono(l, 1));

		confirma(l, 1);
		// Row 1 corresponds to tele_ruta id 2, so the confirmation reached the server row and not
		// just the icon.
		assertEquals("1", s.valor("SELECT confirmado FROM tele_ruta WHERE id=2"));
		assertEquals(R.drawable.ic_ok, icono(l, 1));
		// the row drawn again (the list scrolled back to it) keeps the confirmed icon
		ImageView otraVez = (ImageView) l.getAdapter().getView(1, null, l).findViewById(R.id.imageDesaforo);
		assertEquals(R.drawable.ic_ok, shadowOf(otraVez.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void marcaKronosRespuestas() {
		MenuRutas a = abre(MenuRutas.class);
		ListView l = (ListView) a.findViewById(R.id.listDesaforo);
		confirma(l, 0); // 2: already marked
		assertEquals("Ya has marcado como abordo a este kronos previamente", toast());
		confirma(l, 2); // -1: not confirmed on the portal
		assertEquals("Kronos no confirmado", toast());
		assertEquals(R.drawable.ic_kronos, icono(l, 2));
		// With tele_ruta 2 gone, the server no longer knows row 1's kronos, so confirming it gives
		// the generic error.
		s.actualiza("DELETE FROM tele_ruta WHERE id=2");
		confirma(l, 1); // 0: unknown kronos
		assertEquals("Ocurrio un error vuelve a intentarlo", toast());
	}

	@Test
	public void iniciarRutaAbreEscalas() {
		MenuRutas a = abre(MenuRutas.class);
		a.findViewById(R.id.btnInicioServicio).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("2", s.valor("SELECT estado FROM rutas WHERE id=1"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Escalas.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("unidad"));
		assertEquals("5", i.getStringExtra("operador"));
		// MenuRutas finishes itself after starting Escalas, so it does not stay behind it on the
		// back stack.
		assertTrue(a.isFinishing());
	}

	@Test
	public void arrancaRutaRespuestas() {
		MenuRutas a = abre(MenuRutas.class);
		// The cases are never undone, so each adds to the previous ones: case 2 still has the late
		// start time yet gets the kronos message, and case 4 has every earlier problem yet gets
		// the plain refusal, which shows the checks reported later in this list are answered
		// first.
		String[][] casos = {
			{"UPDATE rutas SET inicio_desde=DATEADD('HOUR', 2, LOCALTIMESTAMP) WHERE id=1", "No se puede iniciar la ruta, tienes que esperar hasta las 00:30"},
			{"UPDATE tele_ruta SET confirmado=0 WHERE ruta=1", "No se puede iniciar la ruta, tienes que validar al menos un kronos"},
			{"UPDATE tele_ruta SET portal=0 WHERE ruta=1", "No se puede iniciar la ruta, no hay kronos disponibles espera a que los confirmen"},
			{"UPDATE rutas SET unidad=8 WHERE id=1", "No se puede iniciar la ruta"}};
		for (String[] c : casos) {
			s.actualiza(c[0]);
			a.findViewById(R.id.btnInicioServicio).performClick();
			idle();
			responde(AlertDialog.BUTTON_POSITIVE);
			assertEquals(c[1], toast());
		}
		// None of the refusals opened Escalas or moved the route off estado 1.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("1", s.valor("SELECT estado FROM rutas WHERE id=1"));
	}

	@Test
	public void rutaIniciadaVaAEscalasYCerradaALogin() {
		rutaIniciada();
		MenuRutas a = abre(MenuRutas.class);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Escalas.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("unidad"));

		// estado=4 is a closed route: MenuRutas then sends the unit back to LoginOperador, passing
		// the unit as "camioneta".
		s.actualiza("UPDATE rutas SET estado=4 WHERE id=1");
		a = abre(MenuRutas.class);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginOperador.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("camioneta"));
		assertEquals("Ruta cerrada esperando nuevo lote", toast());
	}

	/** Metres between two points as the directions stand-in measures a direct route. */
	static double metros(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula with a mean earth radius of 6371000 m; one degree of latitude comes to
		// about 111195 m.
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	@Test
	public void escalaRegistradaConDistanciaYColonia() {
		rutaIniciada();
		Escalas a = abre(Escalas.class);
		responde(AlertDialog.BUTTON_POSITIVE); // "Este servicio tiene 1 abordo ¿es correcto?" SI
		// Answering SI to the on-board question marks the route cerrada=1.
		assertEquals("1", s.valor("SELECT cerrada FROM rutas WHERE id=1"));

		a.findViewById(R.id.btnEscala).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		espera(() -> "Escala realizada".equals(toast()));

		String[] e = s.filas("SELECT escala, lat, lon, km, colonia, delegacion FROM ruta_escala WHERE ruta=1").get(0);
		// Rounded the same way the app stores km: metres to a whole number, then to tens of
		// metres, then read as km, e.g. 3456.7 m -> 3457 -> 346 -> 3.46.
		double km = Math.round(Math.round(metros(19.4326, -99.1950, Telefono.LAT, Telefono.LON)) / 10.0) / 100.0;
		assertEquals("1", e[0]);
		assertEquals(Telefono.LAT, Double.parseDouble(e[1]), 1e-9);
		// Locale.ROOT keeps the decimal point a dot whatever the default locale is.
		assertEquals(String.format(Locale.ROOT, "%.2f", km), e[3]);
		assertEquals("POLANCO", e[4]);
		assertEquals("MIGUEL HIDALGO", e[5]);
		assertEquals("Escala actual: 1", ((TextView) a.findViewById(R.id.tvNEscala)).getText().toString());

		// After each stop the app asks who gets off; choosing item 0 writes orden=1 on tele_ruta
		// 1.
		AlertDialog quien = dialogo();
		assertEquals("Quien desciende", titulo(quien));
		assertEquals("ANA TORRES VEGA (104511)", shadowOf(quien).getItems()[0].toString());
		shadowOf(quien).clickOnItem(0);
		idle();
		assertEquals("1", s.valor("SELECT orden FROM tele_ruta WHERE id=1"));
	}

	@Test
	public void finDeRutaRegistraDestinoYVuelveALogin() {
		rutaIniciada();
		Escalas a = abre(Escalas.class);
		responde(AlertDialog.BUTTON_POSITIVE); // desaforo: SI
		a.findViewById(R.id.btnFinServicio).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		// The end-of-route reply arrives after idle, so the test waits until the "Quien desciende"
		// dialog is up.
		espera(() -> "Quien desciende".equals(titulo(dialogo())));
		assertFalse(a.isFinishing()); // the operator chooses first
		shadowOf(dialogo()).clickOnItem(0);
		idle();
		assertEquals("1", s.valor("SELECT orden FROM tele_ruta WHERE id=1"));

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginOperador.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("camioneta"));
		// Closing writes estado 4, keeps cerrada 1 and stores the destination as stop 1 with the
		// geocoded colony.
		assertEquals("4", s.valor("SELECT estado FROM rutas WHERE id=1"));
		assertEquals("1", s.valor("SELECT cerrada FROM rutas WHERE id=1"));
		assertEquals("POLANCO", s.valor("SELECT colonia FROM ruta_escala WHERE ruta=1 AND escala=1"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void desaforoRechazadoVuelveAMenuRutas() {
		rutaIniciada();
		Escalas a = abre(Escalas.class);
		// The trailing space belongs to the message the app shows.
		assertEquals("Este servicio tiene 1 abordo ¿es correcto? ", mensaje(dialogo()));
		responde(AlertDialog.BUTTON_NEGATIVE);
		// Answering NO removes every confirmation on the route and leaves it on estado 1, then
		// MenuRutas is opened again with the same unit and operator.
		assertEquals("0", s.valor("SELECT COUNT(*) FROM tele_ruta WHERE ruta=1 AND confirmado=1"));
		assertEquals("1", s.valor("SELECT estado FROM rutas WHERE id=1"));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MenuRutas.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("unidad"));
		assertEquals("5", i.getStringExtra("operador"));
	}

	@Test
	public void cadaFijoNuevoSeEnviaAlServidor() {
		rutaIniciada();
		abre(Escalas.class);
		TimeZone zona = TimeZone.getDefault();
		try {
			// the phone's clock now reads an hour later: past Escalas' 60 s between fixes sent
			TimeZone.setDefault(new SimpleTimeZone(zona.getOffset(System.currentTimeMillis()) + 3600000, "mas1h"));
			Telefono.fijo(19.4400, -99.1500);
			// SrvPositioning's alarm goes off
			Intent alarma = new Intent(RuntimeEnvironment.getApplication(), ReceiverPositioningAlarm.class);
			alarma.putExtra(ReceiverPositioningAlarm.COMMAND, ReceiverPositioningAlarm.SENDER_SRV_POSITIONING);
			RuntimeEnvironment.getApplication().sendBroadcast(alarma);
			idle();
		} finally {
			// Restored in finally so later tests see the real local time even if the broadcast
			// throws.
			TimeZone.setDefault(zona);
		}
		// The new fix reached both the coordinate history and the unit's own position.
		assertEquals("1", s.valor("SELECT COUNT(*) FROM coordenadas WHERE unidad=7 AND lat=19.44 AND lon=-99.15"));
		assertEquals("19.44", s.valor("SELECT lat FROM unidades WHERE id=7"));
	}

	@Test
	public void escalaYFinRechazadosPorElServidor() {
		rutaIniciada();
		// paradas=1 and a service time two hours ahead make the server refuse both the stop (reply
		// 0) and the end of route (time before the service's).
		s.actualiza("UPDATE rutas SET paradas=1, hora_servicio=DATEADD('HOUR', 2, LOCALTIMESTAMP) WHERE id=1");
		Escalas a = abre(Escalas.class);
		a.findViewById(R.id.btnEscala).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		String error = "Error al registrar la escala reintenta o reinicia la aplicacion. 0";
		espera(() -> error.equals(toast()));
		assertEquals(error, toast());

		a.findViewById(R.id.btnFinServicio).performClick();
		idle();
		responde(AlertDialog.BUTTON_POSITIVE);
		String antes = "NO PUEDES CERRAR EL SERVICIO CON FECHA Y HORA MENOR A LA DEL SERVICIO";
		espera(() -> antes.equals(toast()));
		assertEquals(antes, toast());
		// Both refusals left nothing behind: no stop row, the route still on estado 2, and no
		// screen change.
		assertEquals("0", s.valor("SELECT COUNT(*) FROM ruta_escala"));
		assertEquals("2", s.valor("SELECT estado FROM rutas WHERE id=1"));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
