/*
 * Drives the messages list (Home2) and the notification screen (Home) through their buttons and
 * dialogs, then checks the outcome in three places: the toast or dialog text, the server's
 * call_messop and call_ds rows, and the phone's APPData.notif count. Each test gets a fresh server
 * in prepara and stops it in termina. The helpers are meant to be chained: abre opens a row,
 * escribe and pulsa answer it, and verServicio then aceptaServicio walk a special-service offer
 * through to the server's reply. Rows that become read (st 1) drop out of the list, so later row
 * indices shift.
 */
package com.valbedex.camioneta4000taxi;

import static com.valbedex.camioneta4000taxi.CasaTaxi.*;
import static com.valbedex.camioneta4000taxi.Telefono.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import servidor.Servidor;

/**
 * Messages (FragmentMensajes in Home2) and notifications (FragmentNotificaciones
 * in Home) for unit 7, whose unread seed messages are 1 (st 0), 2 (st 30), 3 (st 45, service 1006)
 * and 4 (st 99, service 1005); then the reply codes those screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class MensajesTest {
	/**
	 * Server for the current test, created before it and stopped after it, so rows changed by
	 * actualiza do not carry over.
	 */
	Servidor s;

	@Before
	public void prepara() {
		s = Telefono.preparar();
	}

	@After
	public void termina() {
		s.detener();
	}

	/**
	 * Root view of the fragment that is shown right now; the chat widgets below are looked up in
	 * it.
	 */
	static View pantalla(Activity a) {
		return enPantalla(a).getView();
	}

	/** Opens row i of the messages list. */
	static View abre(Activity a, int i) {
		// The index counts the rows listed now; once a message is read it leaves the list, so the
		// same index reaches the next unread message.
		View v = pantalla(a);
		((LinearLayout) v.findViewById(R.id.listPadreMensajes)).getChildAt(i).performClick();
		idle();
		return v;
	}

	/** VER SERVICIO on a special-service offer, then "Si" to see it: the assignment dialog. */
	static Dialog verServicio(View v) {
		// The offer's view button first asks for confirmation; only after the positive answer does
		// the assignment dialog show, and it is the latest dialog.
		pulsa(v, R.id.btnChatDsAceptar);
		responde(AlertDialog.BUTTON_POSITIVE);
		return ShadowDialog.getLatestDialog();
	}

	/** "Aceptar servicio" in that dialog: the message of the dialog that answers. */
	static String aceptaServicio(Dialog d) {
		// The server's answer comes back as a new alert; its message is what each reply-code case
		// below compares.
		d.findViewById(R.id.btnOkServicio).performClick();
		idle();
		return mensaje(dialogo());
	}

	static void escribe(View v, String t) {
		((EditText) v.findViewById(R.id.etChatRespuesta)).setText(t);
	}

	@Test
	public void mensajesListaRespondeYTomaUnServicio() {
		// The last argument is the phone's stored unread count (compare the 4 used for Home
		// below); 0 here.
		sesion("7", "5", fecha(0), 0);
		Home2 a = inicia(Home2.class, "7", "5");
		responde(AlertDialog.BUTTON_POSITIVE); // "Mensajes sin leer": read them now
		LinearLayout lista = (LinearLayout) pantalla(a).findViewById(R.id.listPadreMensajes);
		// Four rows: seed messages 1 to 4, all still unread.
		assertEquals(4, lista.getChildCount());
		View v = abre(a, 0);
		assertEquals("Chat con cliente", texto(v, R.id.tvChatTitulo));
		assertEquals("Ya estoy en la entrada principal, traigo dos maletas.", texto(v, R.id.tvChatMensaje));
		escribe(v, "Voy en camino");
		pulsa(v, R.id.btnChatResponder);
		assertEquals("Mensaje enviado correctamente.", toast());
		// The reply is stored as a unit message (origen U) tied to message 1's service, 1001.
		assertEquals("1", s.valor("SELECT COUNT(*) FROM call_messop WHERE origen='U' AND mensaje='Voy en camino' AND ds=1001"));
		// Answering marks message 1 read, which removes it from the list.
		assertEquals("1", s.valor("SELECT st FROM call_messop WHERE id=1"));
		// Rows left are 2, 3 and 4, so index 2 is message 4 (st 99, service 1005).
		v = abre(a, 2); // the list now has 3 rows; the last is the offer of service 1005
		assertEquals(View.VISIBLE, v.findViewById(R.id.lyChatDsEs).getVisibility());
		Dialog d = verServicio(v);
		// Viewing the offer already marks message 4 read, before anything is accepted.
		assertEquals("1", s.valor("SELECT st FROM call_messop WHERE id=4"));
		assertTrue(((TextView) d.findViewById(R.id.textDir)).getText().toString().startsWith("AV. HORACIO 1855, POLANCO"));
		assertEquals("Servicio asignado correctamente.", aceptaServicio(d));
		// Accepting assigns service 1005 to unit 7 with stat 2.
		assertEquals("7 2", s.valor("SELECT unidad||' '||stat FROM call_ds WHERE id=1005"));
		assertTrue(enPantalla(a) instanceof FragmentMapaServicio);
	}

	@Test
	public void notificacionRespondidaQuedaLeidaYVuelveAlInicio() {
		sesion("7", "5", fecha(0), 4); // 4 unread, as Home2 or the push stores them
		Home a = inicia(Home.class, "7", "5");
		assertTrue(enPantalla(a) instanceof FragmentNotificaciones);
		View v = pantalla(a);
		assertEquals("Chat con cliente", texto(v, R.id.tvChatTitulo));
		assertEquals("Ya estoy en la entrada principal, traigo dos maletas.", texto(v, R.id.tvChatMensaje));
		escribe(v, "Llego en 5 minutos");
		pulsa(v, R.id.btnChatResponder);
		assertEquals("Mensaje enviado correctamente.", toast());
		assertEquals("1", s.valor("SELECT COUNT(*) FROM call_messop WHERE origen='U' AND mensaje='Llego en 5 minutos'"));
		assertEquals("1", s.valor("SELECT st FROM call_messop WHERE id=1"));
		// The phone's count drops from 4 to 3 after one notification is answered.
		assertEquals("3", local("SELECT notif FROM APPData"));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}

	@Test
	public void codigosDeRespuestaEnMensajes() {
		// Message 9 is a second request for service 1006, and 10 to 12 are offers for 1007, 1008
		// and 1099, so that each reply code below has a row to test against.
		s.actualiza("INSERT INTO call_messop (id, unidad, fecha, remitente, mensaje, st, ds) VALUES "
				+ "(9, 7, DATEADD('MINUTE', -18, LOCALTIMESTAMP), 'ROBERTO DIAZ FUENTES', 'Otra vez el servicio', 45, 1006),"
				+ "(10, 7, LOCALTIMESTAMP, 'CENTRAL', 'Especial en 20 minutos', 99, 1007),"
				+ "(11, 7, LOCALTIMESTAMP, 'CENTRAL', 'Especial en 90 dias', 99, 1008),"
				+ "(12, 7, LOCALTIMESTAMP, 'CENTRAL', 'Especial ya retirado', 99, 1099)");
		s.actualiza("UPDATE call_ds SET unidad=8, operador=6, stat=2 WHERE id=1005"); // taken by unit 8
		sesion("7", "5", fecha(0), 0);
		Home2 a = inicia(Home2.class, "7", "5");
		responde(AlertDialog.BUTTON_POSITIVE);
		// list: 1 (st 0), 2 (st 30), 3 (st 45), 9 (st 45), 4 (st 99), 10 (st 99), 11 (st 99), 12 (st 99)
		View v = abre(a, 1);
		// Index 1 is message 2 (st 30), a message from the central.
		assertEquals("Chat con central", texto(v, R.id.tvChatTitulo));
		pulsa(v, R.id.btnChatResponder);
		assertEquals("No puede enviar un mensaje vacio.", toast());
		// An empty reply is refused on the phone and leaves the message unread.
		assertEquals("30", s.valor("SELECT st FROM call_messop WHERE id=2"));
		pulsa(v, R.id.btnChatCancelar);
		responde(AlertDialog.BUTTON_POSITIVE); // close without replying
		// Closing without replying still marks it read.
		assertEquals("1", s.valor("SELECT st FROM call_messop WHERE id=2"));

		// With 2 gone, index 1 is message 3 (st 45, service 1006).
		v = abre(a, 1);
		assertEquals("Servicio solicitado por cliente", texto(v, R.id.tvChatTitulo));
		pulsa(v, R.id.btnChatCancelar); // RECHAZAR
		responde(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Rechazó el servicio asignado por el cliente.", toast());
		// After the rejection, service 1006 stays at stat 1.
		assertEquals("1", s.valor("SELECT stat FROM call_ds WHERE id=1006"));

		// Message 3 is read now, so index 1 is message 9, which points at the same service 1006.
		v = abre(a, 1);
		pulsa(v, R.id.btnChatResponder); // ACEPTAR
		assertEquals("Aceptó el servio asignado por el cliente.", toast());
		assertEquals("7 2", s.valor("SELECT unidad||' '||stat FROM call_ds WHERE id=1006"));

		v = abre(a, 1);
		assertEquals("NO SE PUDO ASIGNAR EL SERVICIO PORQUE YA SE ASIGNÓ A OTRO OPERADOR.", aceptaServicio(verServicio(v)));
		pulsa(v, R.id.btnChatDsCancelar);
		v = abre(a, 1);
		// Offer 10 (service 1007); the refusal refers to a service already assigned less than an
		// hour apart, and unit 7 took 1006 just above.
		assertEquals("No se te puede asignar este servicio debido a que tienes un servicio asignado con menos de una hora de diferencia.", aceptaServicio(verServicio(v)));
		pulsa(v, R.id.btnChatDsCancelar);
		v = abre(a, 1);
		// Offer 11 (service 1008) is refused as being reserved more than 60 days ahead.
		assertEquals("Este servicio esta reservado con mas de 60 dias aun no puede asignarse.", aceptaServicio(verServicio(v)));
		// An empty unit column means the refused service was not assigned.
		assertEquals("", s.valor("SELECT unidad FROM call_ds WHERE id=1008"));
		pulsa(v, R.id.btnChatDsCancelar);
		v = abre(a, 1); // its service no longer exists: the lookup has no row
		assertEquals("Error. No se asignó el servicio.", aceptaServicio(verServicio(v)));
	}

	/** The phone's count is above the unread messages left (the central withdrew one): the empty notice goes home. */
	@Test
	public void notificacionSinMensajeVuelveAlInicio() {
		// No message of unit 7 is unread, yet the phone's count below says 1.
		s.actualiza("UPDATE call_messop SET st=1 WHERE unidad=7");
		sesion("7", "5", fecha(0), 1);
		Home a = inicia(Home.class, "7", "5");
		View v = pantalla(a);
		assertEquals("No hay mensaje", texto(v, R.id.tvChatMensaje));
		pulsa(v, R.id.btnChatAceptar);
		assertTrue(enPantalla(a) instanceof FragmentHome3);
		// Acknowledging the empty notice resets the phone's count to 0.
		assertEquals("0", local("SELECT notif FROM APPData"));
	}

	@Test
	public void notificacionesSegunSuEstado() {
		// With 1 and 2 read, the first unread message is 3 (st 45, service 1006), a request made
		// by the client.
		s.actualiza("UPDATE call_messop SET st=1 WHERE id IN (1, 2)");
		sesion("7", "5", fecha(0), 2);
		Home a = inicia(Home.class, "7", "5");
		View v = pantalla(a);
		assertEquals("Servicio solicitado por cliente", texto(v, R.id.tvChatTitulo));
		// For this kind of message the reply button reads ACEPTAR.
		assertEquals("ACEPTAR", texto(v, R.id.btnChatResponder));
		pulsa(v, R.id.btnChatResponder);
		assertEquals("Aceptó el servio asignado por el cliente.", toast());
		assertEquals("7 2", s.valor("SELECT unidad||' '||stat FROM call_ds WHERE id=1006"));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
		fijoYAlarma(Telefono.LAT, Telefono.LON); // the next fix shows the next unread one (st 99: notice only)
		v = pantalla(a);
		// A notice-only message (st 99) hides the reply and reject buttons.
		assertEquals(View.GONE, v.findViewById(R.id.lyChatBtnsRC).getVisibility());
		pulsa(v, R.id.btnChatAceptar);
		assertEquals("1", s.valor("SELECT st FROM call_messop WHERE id=4"));
		// After both notifications are handled, the count of 2 is back to 0.
		assertEquals("0", local("SELECT notif FROM APPData"));
		assertTrue(enPantalla(a) instanceof FragmentHome3);
	}
}
