package com.valbedex.camioneta4000taxi;

import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import servidor.Servidor;

/** The rules the jobs rest on: DatosSW's reply forms, OperadoresSQLite's coordinates and upgrade, AuxMethods' distances, dates and on-board points. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

	static DatosSW parsea(String r) {
		DatosSW d = new DatosSW();
		d.parsea(r);
		return d;
	}

	/** JSON array of {d0, d1, ...} rows; an empty array, a bare object or a missing dN give no rows or null cells. */
	@Test
	public void datosSWJson() {
		DatosSW d = parsea("[{\"d0\":\"5\",\"d1\":\"ANA\"},{\"d0\":\"6\",\"d1\":\"\"}]");
		assertEquals(2, d.ndatos);
		assertEquals(2, d.ncampos);
		assertArrayEquals(new String[][] { { "5", "ANA" }, { "6", "" } }, d.datos);
		assertEquals(0, parsea("[]").ndatos);
		assertNull(parsea("{\"resultado\":1}").datos);
		d = parsea("[{\"d0\":\"1\",\"x\":\"2\"}]");
		assertEquals(1, d.ndatos);
		assertArrayEquals(new String[] { "1", null }, d.datos[0]);
	}

	/** Text form "N,M_x,y=v}...": cells by position, "x,y=" is "", absent cells null, bad headers refused. */
	@Test
	public void datosSWTexto() {
		DatosSW d = parsea("2,2_0,0=7}0,1=ABC123}1,0=}");
		assertEquals(2, d.ndatos);
		assertArrayEquals(new String[][] { { "7", "ABC123" }, { "", null } }, d.datos);
		d = parsea("0,3_sin datos");
		assertEquals(0, d.ndatos);
		assertNull(d.datos);
		assertEquals("No hay datos", d.mensajeError);
		assertTrue(parsea("error").mensajeError.startsWith("Error#1:"));
		assertTrue(parsea("2_0,0=1}").mensajeError.startsWith("Error#2:"));
		d = parsea("x,2_0,0=1}");
		assertEquals(0, d.ndatos);
		assertNull(d.datos);
		// a cell's own "x,y=" piece, not one that only contains "x,y" (column 11, a value with a comma)
		d = parsea("2,12_0,11=B}0,1=A}1,0=0,1}1,1=C}");
		assertArrayEquals(new String[] { "A", "B", "0,1", "C" }, new String[] { d.datos[0][1], d.datos[0][11], d.datos[1][0], d.datos[1][1] });
	}

	/** A new app version rebuilds the local tables, keeping the session row, the confi rows with sta=1 and the cache. */
	@Test
	public void actualizacionConservaDatos() {
		CasaTaxi.sesion("7", "5", CasaTaxi.fecha(0), 0);
		SQLiteDatabase db = new OperadoresSQLiteHelper(RuntimeEnvironment.getApplication(), "DBCamioneta4000", null, 1).getWritableDatabase();
		db.execSQL("INSERT INTO confi VALUES (1, 1001, 1, 2), (2, 1002, 0, 1)");
		db.execSQL("INSERT INTO cache (id, ds, nt) VALUES (1, 1001, 'VALE-9')");
		db.close();
		db = new OperadoresSQLiteHelper(RuntimeEnvironment.getApplication(), "DBCamioneta4000", null, 2).getWritableDatabase();
		assertEquals("7", DatabaseUtils.stringForQuery(db, "SELECT unidad FROM APPData WHERE id=1", null));
		assertEquals("1001", DatabaseUtils.stringForQuery(db, "SELECT group_concat(ds) FROM confi", null));
		assertEquals("VALE-9", DatabaseUtils.stringForQuery(db, "SELECT nt FROM cache WHERE ds=1001", null));
		db.close();
	}

	static String hace(int segundos, String patron) {
		return new SimpleDateFormat(patron).format(new Date(System.currentTimeMillis() - segundos * 1000L));
	}

	static String[] punto(String ds, double lat, double lon, int haceSeg, String es) {
		return new String[] { ds, "" + lat, "" + lon, hace(haceSeg, "yyyy-MM-dd"), hace(haceSeg, "HH:mm:ss"), es };
	}

	/** A point is kept when it is the service's first, or 30 s or more after the last and at most 25 m/s away. */
	@Test
	public void coordenadasPermitidas() {
		Telefono.preparar();
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		assertTrue(o.puedoInsertarCoordenada("1001", "19.4300", "-99.1300"));
		o.insertaCoordenadasServicio(punto("1001", 19.4300, -99.1300, 40, "1"));
		// 40 s allow 1000 m: 0.0080 deg of latitude (890 m) passes, 0.0100 deg (1112 m) does not
		assertTrue(o.puedoInsertarCoordenada("1001", "19.4380", "-99.1300"));
		assertFalse(o.puedoInsertarCoordenada("1001", "19.4400", "-99.1300"));
		o.insertaCoordenadasServicio(punto("1001", 19.4310, -99.1300, 10, "1"));
		assertFalse(o.puedoInsertarCoordenada("1001", "19.4310", "-99.1300"));
		assertTrue(o.puedoInsertarCoordenada("1002", "19.4310", "-99.1300"));

		// a closed service stores no more points
		o.dejaDeGuardar(new String[] { "1001", "19.4310", "-99.1300" });
		o.insertaCoordenadasServicio(punto("1001", 19.5, -99.2, 0, "1"));
		String[][] c = o.dameCoordenadasServicio("1001");
		assertEquals(2, c.length);
		assertEquals("19.43/-99.13/1001/1", c[0][0] + "/" + c[0][1] + "/" + c[0][4] + "/" + c[0][5]);
		assertEquals("19.431", c[1][0]);
		assertArrayEquals(new String[][] { { "1001", "1" } }, o.obtenserviciosLocales());
		o.cerrar();
	}

	/** getDistanciaLocal sums a stop's points in time order from 0.01 km, skips empty ones, never answers under 1. */
	@Test
	public void distanciaLocal() {
		Telefono.preparar();
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		assertEquals(1, o.getDistanciaLocal("1001", "1"), 0);
		// stored out of time order: 20.0 (30 s ago), 19.0 (90 s), 19.5 (60 s), an empty point (45 s)
		o.insertaCoordenadasServicio(punto("1001", 20.0, -99.0, 30, "1"));
		o.insertaCoordenadasServicio(punto("1001", 19.0, -99.0, 90, "1"));
		o.insertaCoordenadasServicio(punto("1001", 19.5, -99.0, 60, "1"));
		o.insertaCoordenadasServicio(new String[] { "1001", "", "", hace(45, "yyyy-MM-dd"), hace(45, "HH:mm:ss"), "1" });
		o.insertaCoordenadasServicio(punto("1001", 19.5, -99.0, 0, "2"));
		assertEquals(1, o.getDistanciaLocal("1001", "2"), 0);
		assertEquals(111.19 + 0.01, o.getDistanciaLocal("1001", "1"), 0.01);
		o.cerrar();
	}

	/** Distance in km by the law of cosines (NaN for the same point becomes 1 m); date differences as {d, h, m, s}. */
	@Test
	public void distanciasYFechas() {
		AuxMethods am = new AuxMethods(1);
		assertEquals(111.19, am.getDistanceBetweenLatLongs_Kilometers(new LatLng(19, -99), new LatLng(20, -99)), 0.01);
		double mismo = am.getDistanceBetweenLatLongs_Kilometers(new LatLng(0.08, 10), new LatLng(0.08, 10));
		assertEquals(0.001, mismo, 0);
		assertArrayEquals(new long[] { 1, 1, 30, 5 }, am.getDifferenceBetweenTwoDates("2015-03-01 10:00:00", "2015-03-02 11:30:05"));
		assertArrayEquals(new long[] { 0, 0, -1, -30 }, am.getDifferenceBetweenTwoDates("2015-03-01 10:01:30", "2015-03-01 10:00:00"));
		assertArrayEquals(new long[] { 0, 0, 0, 0 }, am.getDifferenceBetweenTwoDates("01/03/2015", "2015-03-01 10:00:00"));
	}

	/** enDomicilioProximoServicio: 1 within 1 km of an assigned service due within 30 min; 0 far or later; a service past assigned gives its id. */
	@Test
	public void enDomicilioProximoServicio() {
		Servidor s = Telefono.preparar();
		AuxMethods am = new AuxMethods(1);
		assertEquals(1, am.enDomicilioProximoServicio("7", "5", Telefono.fijo(19.4300, -99.1677)));
		assertEquals(0, am.enDomicilioProximoServicio("7", "5", Telefono.fijo(19.4400, -99.1677)));
		s.actualiza("UPDATE call_ds SET fh=DATEADD('MINUTE', 45, LOCALTIMESTAMP) WHERE id=1001");
		assertEquals(0, am.enDomicilioProximoServicio("7", "5", Telefono.fijo(19.4270, -99.1677)));
		s.actualiza("UPDATE call_ds SET stat=10 WHERE id=1001");
		assertEquals(1001, am.enDomicilioProximoServicio("7", "5", Telefono.fijo(19.4270, -99.1677)));
	}

	/** abordoServicio: with the local on-board flag set, a point is kept for that service even when the unit has nothing assigned. */
	@Test
	public void abordoLocalSinAsignados() {
		Telefono.preparar();
		CasaTaxi.sesion("12", "11", CasaTaxi.fecha(0), 0);
		OperadoresSQLite o = new OperadoresSQLite(RuntimeEnvironment.getApplication());
		o.marcaAbordo(1, 1001);
		assertTrue(new AuxMethods(1).abordoServicio(RuntimeEnvironment.getApplication(), "12", "11", Telefono.fijo(19.4300, -99.1300)));
		assertEquals(1, o.dameCoordenadasServicio("1001").length);
		o.cerrar();
	}
}
