/*
 * Stand-in for the company's server, written for this project; it is NOT the real server.
 * The procesos of POST /sw/ws.php: one case per proceso that a screen or service of the app sends
 * (MainCore, LogApp); MainCore's methods that nothing calls have none, nor has "correo" (sent
 * only after a card payment is approved, which the card gateway never does).
 * Each reads its parameters, reads and changes the database, and answers: an integer as text
 * (ejecutaProceso callers), rows in the DatosSW JSON form (ejecutaProcesoComplejo callers),
 * JSON objects (login, coordenadaOrigen) or a bare number (costoServicio, kmServicio,
 * tiempoServicio). Unknown proceso: "error".
 *
 * Route screens send the unit under several names (camioneta, unidad, despacho, ds, servicio).
 * Procesos shared by the van route and the taxi screens (NE, escala, reanuda, cierraRuta,
 * resetKronosCK, ...) take a call_ds id as a taxi service, anything else as a unit whose current
 * van route is meant.
 */
package servidor;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Procesos {

    private final Servidor s;
    private final Map<String, String> p;

    Procesos(Servidor s, Map<String, String> p) {
        this.s = s;
        this.p = p;
    }

    String ejecuta(String proceso) throws SQLException {
        switch (proceso) {
            // ---- session -------------------------------------------------------------------
            case "login": return login();
            case "actualizaToken": return n(u("UPDATE sih_op SET token=? WHERE id=?", texto("token"), num("id")) > 0 ? 1 : 0);
            case "guardaLog": return n(log("LOG", texto("programador") + " v" + texto("version"),
                    texto("mensaje") + "\n" + texto("stack"), null, null));
            case "infoRelevante": return d(q("SELECT FORMATDATETIME(LOCALTIMESTAMP,'yyyy-MM-dd'), "
                    + "FORMATDATETIME(LOCALTIMESTAMP,'HH:mm:ss'), FORMATDATETIME(LOCALTIMESTAMP,'yyyy-MM-dd HH:mm:ss')"));

            // ---- van route (MenuRutas, Escalas) -----------------------------------------------
            case "accionRuta": return accionRuta();
            case "kronosCamioneta": return kronosCamioneta();
            case "marcaKronos": return marcaKronos();
            case "arrancaRuta": return arrancaRuta();
            case "NE": return n(escalaActual(texto("despacho")));
            case "maxNE": return maxNE();
            case "guardacordenada": return guardaCoordenada();
            case "cualesKronos": return cualesKronos();
            case "cierraRuta": return cierraRuta();
            case "resetKronosCK": return resetKronosCK();
            case "coordenadaOrigen": return coordenadaOrigen();
            case "escala": return escala();
            case "obtenDatosLv10": return obtenDatosLv10();
            case "setlv10": return setlv10();

            // ---- taxi service in progress -----------------------------------------------------
            case "misasignados": return misAsignados();
            case "preAsignadosTeletech": return preAsignados();
            case "domicilio": return domicilio();
            case "reprogramado": return reprogramado();
            case "abordo": return abordo();
            case "cambiaPantalla": return n(unidadEnServicio(unidad(texto("unidad"))) ? 1 : 0);
            case "cierraSinCliente": return cierraSinCliente();
            case "cierraCancela": return cierraCancela();
            case "cancela": return cancela();
            case "costoServicio": return dinero(costoServicio(servicio(texto("id"))));
            case "pickups": return pickups();
            case "ttransds": return ttransds();
            case "obtenfp": return obtenFp();
            case "cuantosKronosCK": return cuantosKronosCK();
            case "reanuda": return reanuda();
            case "capturaColonia": return capturaColonia();
            case "tele_restantes": return teleRestantes();
            case "datosPortal": return datosPortal();
            case "tele_ruta": return teleRuta();

            // ---- closing and payment --------------------------------------------------------
            case "configuraciondsem": return configuracion();
            case "tele_ordenados": return teleOrdenados();
            case "clientesPortal": return clientesPortal();
            case "misescalas": return misEscalas();
            case "loadFPS": return loadFps();
            case "obtenTicket": return obtenTicket();
            case "costoHora": return costoHora();
            case "existetk": return existeTicket();
            case "confirmaFinAmex": return confirmaFinAmex();
            case "datosBancarios": return datosBancarios();
            case "guardaIncidencia": return guardaIncidencia();
            case "cambiaFP": return cambiaFp();
            case "sincroniza": return sincroniza();
            case "confirmaFin": return confirmaFin();
            case "kmServicio": return kmServicio();
            case "tiempoServicio": return tiempoServicio();
            case "servicioPendiente": return servicioPendiente();

            // ---- messages, bases, bay, history ------------------------------------------------
            case "buscaMensajes": return buscaMensajes();
            case "chatea": return chatea();
            case "infoServicioEspecial": return infoServicioEspecial();
            case "asignaservicio": return asignaServicio();
            case "aa": return alerta();
            case "abierto": return abierto();
            case "tienesitio": return tieneSitio();
            case "historial": return historial();
            case "serviciosOrden": return serviciosOrden();
            case "pendientesAMEX": return pendientes(60, "PENDIENTE DE CLAVE AMEX");
            case "pendientessincronizar": return pendientes(80, "PENDIENTE DE SINCRONIZAR");
            case "notificaSincronizacion": return notificaSincronizacion();
            case "empresasBahia": return d(q("SELECT idx, nombre FROM cbx_ef WHERE bahia=1 ORDER BY nombre"));
            case "adicionalesEmpresa": return d(q("SELECT etiqueta, id FROM cbx_ef_campo WHERE idx=? ORDER BY id", num("empresa")));
            case "guardaBahia": return guardaBahia();
            case "t3": return t3();
            case "tienet3": return tiene("t3");
            case "rt3": return rt3();
            case "tl": return tl();
            case "tienetl": return tiene("tl");
            case "td": return td();
            case "tienetd": return tiene("td");
            case "eb": return entraBase();
            case "sb": return saleBase();
            case "tieneeb": return tieneBase();
            case "colgados": return colgados();
            case "validaMembresia": return validaMembresia();

            default: return "error";
        }
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    /** Parameter as sent ("" when absent). */
    private String texto(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private Integer num(String k) {
        return Servidor.entero(texto(k));
    }

    private static double decimal(String v) {
        try {
            double d = Double.parseDouble(v.trim().replace(",", "").replace("$", ""));
            return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Double coordenada(String v) {
        try {
            double d = Double.parseDouble(v.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String n(int v) {
        return String.valueOf(v);
    }

    private static String dinero(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private List<String[]> q(String sql, Object... a) throws SQLException {
        return s.consulta(sql, a);
    }

    private String[] fila(String sql, Object... a) throws SQLException {
        return s.fila(sql, a);
    }

    private String v(String sql, Object... a) throws SQLException {
        String[] f = fila(sql, a);
        return f == null ? null : f[0];
    }

    private int vi(String sql, Object... a) throws SQLException {
        Integer r = Servidor.entero(String.valueOf(v(sql, a)));
        return r == null ? 0 : r;
    }

    private int u(String sql, Object... a) throws SQLException {
        return s.cambia(sql, a);
    }

    private static String d(List<String[]> filas) {
        return Servidor.datos(filas);
    }

    /** Rows of sql (one parameter: the service) for the service named by parameter k; "[]" when none. */
    private String filasDe(String k, String sql) throws SQLException {
        Integer ds = servicio(texto(k));
        return ds == null ? "[]" : d(q(sql, ds));
    }

    private static List<String[]> una(String... valores) {
        List<String[]> r = new ArrayList<String[]>();
        r.add(valores);
        return r;
    }

    private int log(String tipo, String referencia, String texto, Double lat, Double lon) throws SQLException {
        return u("INSERT INTO bitacora (tipo, referencia, texto, lat, lon, fecha) VALUES (?,?,?,?,?,LOCALTIMESTAMP)",
                tipo, referencia, texto, lat, lon) > 0 ? 1 : 0;
    }

    /** The unit of that id, or null. */
    private Integer unidad(String valor) throws SQLException {
        Integer id = Servidor.entero(valor);
        return id != null && v("SELECT id FROM unidades WHERE id=?", id) != null ? id : null;
    }

    /** call_ds id when the value names a taxi service, else null. */
    private Integer servicio(String valor) throws SQLException {
        Integer id = Servidor.entero(valor);
        return id != null && v("SELECT id FROM call_ds WHERE id=?", id) != null ? id : null;
    }

    /** Current van route of a unit: the newest open one, else the newest closed one. */
    private Integer ruta(Integer unidad) throws SQLException {
        if (unidad == null)
            return null;
        String r = v("SELECT id FROM rutas WHERE unidad=? ORDER BY CASE WHEN estado<4 THEN 0 ELSE 1 END, id DESC LIMIT 1", unidad);
        return r == null ? null : Integer.valueOf(r);
    }

    private Integer rutaDe(String valor) throws SQLException {
        return ruta(unidad(valor));
    }

    private int stat(int ds) throws SQLException {
        return vi("SELECT stat FROM call_ds WHERE id=?", ds);
    }

    /** Current stop number: of a taxi service, or of the van route of a unit. */
    private int escalaActual(String valor) throws SQLException {
        Integer ds = servicio(valor);
        return ds != null ? escalaServicio(ds) : escalaRuta(rutaDe(valor));
    }

    private int escalaServicio(int ds) throws SQLException {
        return vi("SELECT COALESCE(MAX(escala),0) FROM call_eskm WHERE ds=?", ds);
    }

    private int escalaRuta(Integer r) throws SQLException {
        return r == null ? 0 : vi("SELECT COALESCE(MAX(escala),0) FROM ruta_escala WHERE ruta=?", r);
    }

    /** Kronos of taxi service ds the driver confirmed aboard. */
    private int confirmados(int ds) throws SQLException {
        return vi("SELECT COUNT(*) FROM tele_ruta WHERE ds=? AND confirmado=1", ds);
    }

    /** Taxi service ds is not due yet. */
    private boolean antesDeLaHora(int ds) throws SQLException {
        return vi("SELECT COUNT(*) FROM call_ds WHERE id=? AND fh > LOCALTIMESTAMP", ds) > 0;
    }

    /** A position of taxi service ds at fecha (null: now) and stop escala. */
    private void posicion(int ds, Double lat, Double lon, Timestamp fecha, Integer escala) throws SQLException {
        u("INSERT INTO coordenadas (unidad, ds, lat, lon, fecha, escala) VALUES "
                + "((SELECT unidad FROM call_ds WHERE id=?),?,?,?,COALESCE(?, LOCALTIMESTAMP),?)", ds, ds, lat, lon, fecha, escala);
    }

    private boolean unidadEnServicio(Integer unidad) throws SQLException {
        return unidad != null && vi("SELECT COUNT(*) FROM call_ds WHERE unidad=? AND stat IN (11,21)", unidad) > 0;
    }

    // =============================================================================================
    // Session
    // =============================================================================================

    /** vigencia: 0 when the operator's insurance (vseguro) has expired, which sends the app to SubeSeguro. */
    private String login() throws SQLException {
        String[] op = fila("SELECT id, idunidad, nombre, pass, activo, CASE WHEN vseguro < CURRENT_DATE THEN 0 ELSE 1 END "
                + "FROM sih_op WHERE UPPER(usuario)=UPPER(?)", texto("usuario").trim());
        int resultado;
        String mensaje;
        if (op == null || !op[3].equals(texto("pass"))) {
            resultado = 0;
            mensaje = "Usuario o contraseña incorrectos";
        } else if (!"1".equals(op[4])) {
            resultado = 0;
            mensaje = "El operador " + op[2] + " no esta activo, comunicate con la central";
        } else {
            resultado = 1;
            mensaje = "Bienvenido " + op[2];
        }
        return "[{\"resultado\":" + resultado + ",\"mensaje\":" + Servidor.json(mensaje)
                + ",\"idoperador\":" + Servidor.json(resultado == 1 ? op[0] : "0")
                + ",\"idunidad\":" + Servidor.json(resultado == 1 ? op[1] : "0")
                + ",\"vigencia\":" + (resultado == 1 ? op[5] : "1") + "}]";
    }

    // =============================================================================================
    // Van route
    // =============================================================================================

    /** 1 waiting (kronos list), 2 running, 3 at a stop, 4 closed; 0 when the unit has no route. */
    private String accionRuta() throws SQLException {
        Integer r = rutaDe(texto("camioneta"));
        return n(r == null ? 0 : vi("SELECT estado FROM rutas WHERE id=?", r));
    }

    private String kronosCamioneta() throws SQLException {
        Integer r = rutaDe(texto("camioneta"));
        if (r == null)
            return "[]";
        return d(q("SELECT CONCAT(nombre, ' - ', kronos), id, confirmado FROM tele_ruta WHERE ruta=? ORDER BY id", r));
    }

    /** 1 marked aboard, 2 already marked, -1 not confirmed on the portal, 0 unknown kronos. */
    private String marcaKronos() throws SQLException {
        Integer r = rutaDe(texto("camioneta"));
        Integer id = num("id");
        String[] k = r == null || id == null ? null : fila("SELECT portal, confirmado FROM tele_ruta WHERE id=? AND ruta=?", id, r);
        if (k == null)
            return "0";
        if (!"1".equals(k[0]))
            return "-1";
        if ("1".equals(k[1]))
            return "2";
        u("UPDATE tele_ruta SET confirmado=1, fcu=CURRENT_DATE, hcu=CURRENT_TIME WHERE id=?", id);
        return "1";
    }

    /** 1 started; -1 no kronos confirmed on the portal; -2 none marked aboard; -3 too early. */
    private String arrancaRuta() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer r = ruta(unidad);
        if (r == null || vi("SELECT estado FROM rutas WHERE id=?", r) != 1)
            return "0";
        if (vi("SELECT COUNT(*) FROM tele_ruta WHERE ruta=? AND portal=1", r) == 0)
            return "-1";
        if (vi("SELECT COUNT(*) FROM tele_ruta WHERE ruta=? AND portal=1 AND confirmado=1", r) == 0)
            return "-2";
        if (vi("SELECT COUNT(*) FROM rutas WHERE id=? AND inicio_desde > LOCALTIMESTAMP", r) > 0)
            return "-3";
        u("UPDATE rutas r SET estado=2, cerrada=0, inicio=LOCALTIMESTAMP, "
                + "lat_origen=COALESCE((SELECT lat FROM unidades WHERE id=?), lat_origen), "
                + "lon_origen=COALESCE((SELECT lon FROM unidades WHERE id=?), lon_origen) WHERE id=?", unidad, unidad, r);
        return "1";
    }

    private String maxNE() throws SQLException {
        Integer r = rutaDe(texto("unidad"));
        return n(r == null ? 0 : vi("SELECT paradas FROM rutas WHERE id=?", r));
    }

    private String guardaCoordenada() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Double lat = coordenada(texto("latitud")), lon = coordenada(texto("longitud"));
        if (unidad == null || lat == null || lon == null)
            return "0";
        u("UPDATE unidades SET lat=?, lon=?, fcoord=LOCALTIMESTAMP WHERE id=?", lat, lon, unidad);
        u("INSERT INTO coordenadas (unidad, ds, lat, lon, fecha) VALUES (?, (SELECT MIN(id) FROM call_ds "
                + "WHERE unidad=? AND stat IN (11,21)), ?, ?, LOCALTIMESTAMP)", unidad, unidad, lat, lon);
        return "1";
    }

    /** Kronos marked aboard while the roster is still open (0 once cierraRuta confirmed it). */
    private String cualesKronos() throws SQLException {
        String valor = texto("camioneta");
        Integer ds = servicio(valor);
        if (ds != null)
            return n(confirmados(ds));
        Integer r = rutaDe(valor);
        if (r == null || vi("SELECT cerrada FROM rutas WHERE id=?", r) == 1)
            return "0";
        return n(vi("SELECT COUNT(*) FROM tele_ruta WHERE ruta=? AND confirmado=1", r));
    }

    private String cuantosKronosCK() throws SQLException {
        Integer ds = servicio(texto("servicio"));
        return n(ds == null ? 0 : confirmados(ds));
    }

    /** Closes the roster of the route (van route of the unit, or route of a desaforo service). */
    private String cierraRuta() throws SQLException {
        String valor = texto("servicio");
        Integer ds = servicio(valor);
        Integer r = ds != null ? Servidor.entero(String.valueOf(v("SELECT idruta FROM call_ds WHERE id=?", ds))) : rutaDe(valor);
        return n(r == null ? 0 : u("UPDATE rutas SET cerrada=1 WHERE id=?", r));
    }

    /** Unmarks every kronos; a van route that has not made a stop goes back to waiting. */
    private String resetKronosCK() throws SQLException {
        String valor = texto("servicio");
        Integer ds = servicio(valor);
        if (ds != null) {
            u("UPDATE tele_ruta SET confirmado=0, fcu=NULL, hcu=NULL WHERE ds=?", ds);
            u("UPDATE rutas SET cerrada=0 WHERE id=(SELECT idruta FROM call_ds WHERE id=?)", ds);
            return "1";
        }
        Integer r = rutaDe(valor);
        if (r == null)
            return "0";
        u("UPDATE tele_ruta SET confirmado=0, fcu=NULL, hcu=NULL WHERE ruta=?", r);
        u("UPDATE rutas SET cerrada=0, estado=CASE WHEN estado IN (2,3) AND NOT EXISTS "
                + "(SELECT 1 FROM ruta_escala e WHERE e.ruta=rutas.id) THEN 1 ELSE estado END WHERE id=?", r);
        return "1";
    }

    /** Where the current leg starts: the last stop, else the route (or pickup) origin. */
    private String coordenadaOrigen() throws SQLException {
        String valor = texto("unidad");
        Integer ds = servicio(valor);
        String[] o;
        if (ds != null) {
            o = fila("SELECT lat, lon FROM call_eskm WHERE ds=? ORDER BY escala DESC LIMIT 1", ds);
            if (o == null)
                o = fila("SELECT lat, lon FROM call_ds WHERE id=? AND lat IS NOT NULL", ds);
        } else {
            Integer r = rutaDe(valor);
            o = r == null ? null : fila("SELECT lat, lon FROM ruta_escala WHERE ruta=? ORDER BY escala DESC LIMIT 1", r);
            if (o == null && r != null)
                o = fila("SELECT lat_origen, lon_origen FROM rutas WHERE id=? AND lat_origen IS NOT NULL", r);
        }
        return o == null ? "[]" : "[{\"lat\":" + Servidor.json(o[0]) + ",\"lon\":" + Servidor.json(o[1]) + "}]";
    }

    /**
     * A stop (or, with fin=1, the final destination) of a taxi service or of a van route.
     * 1 saved; -1 nd is not the current stop; -5 (fin) earlier than the service time;
     * 0 not possible in the current state.
     */
    private String escala() throws SQLException {
        String valor = texto("ds");
        boolean fin = "1".equals(texto("fin"));
        Integer nd = num("nd");
        Double lat = coordenada(texto("lat")), lon = coordenada(texto("lon"));
        double km = decimal(texto("K"));
        String col = texto("coltext"), del = texto("deltext");
        if (lat == null || lon == null)
            return "0";
        Integer ds = servicio(valor);
        if (ds != null) {
            int st = stat(ds);
            if (!(st == 11 || (fin && st == 21)))
                return "0";
            int ne = escalaServicio(ds);
            if (nd == null || nd != ne)
                return "-1";
            if (fin && antesDeLaHora(ds))
                return "-5";
            u("INSERT INTO call_eskm (ds, escala, lat, lon, km, colonia, delegacion, fin, fecha) "
                    + "VALUES (?,?,?,?,?,?,?,?,LOCALTIMESTAMP)", ds, ne + 1, lat, lon, km, col, del, fin ? 1 : 0);
            if (fin)
                u("UPDATE call_ds SET stat=12, ffin=LOCALTIMESTAMP WHERE id=?", ds);
            else
                u("UPDATE call_ds SET stat=21 WHERE id=?", ds);
            posicion(ds, lat, lon, null, ne + 1);
            return "1";
        }
        Integer r = rutaDe(valor);
        if (r == null)
            return "0";
        String[] ruta = fila("SELECT estado, paradas FROM rutas WHERE id=?", r);
        if (!"2".equals(ruta[0]) && !"3".equals(ruta[0]))
            return "0";
        int ne = escalaRuta(r);
        if (nd == null || nd != ne)
            return "-1";
        if (fin && vi("SELECT COUNT(*) FROM rutas WHERE id=? AND hora_servicio > LOCALTIMESTAMP", r) > 0)
            return "-5";
        if (!fin && ne + 1 >= Integer.parseInt(ruta[1]))
            return "0"; // the last stop can only be the final destination
        u("INSERT INTO ruta_escala (ruta, escala, lat, lon, km, colonia, delegacion, fecha) VALUES (?,?,?,?,?,?,?,LOCALTIMESTAMP)",
                r, ne + 1, lat, lon, km, col, del);
        if (fin)
            u("UPDATE rutas SET estado=4, fin=LOCALTIMESTAMP WHERE id=?", r);
        else
            u("UPDATE rutas SET estado=3 WHERE id=?", r);
        return "1";
    }

    /** "Who gets off" list: kronos aboard that have not got off yet. */
    private String obtenDatosLv10() throws SQLException {
        Integer r = rutaDe(texto("camioneta"));
        if (r == null)
            return "[]";
        return d(q("SELECT id, CONCAT(nombre, ' (', kronos, ')') FROM tele_ruta WHERE ruta=? AND confirmado=1 AND orden=0 ORDER BY id", r));
    }

    /** Records that kronos id got off at the current stop. */
    private String setlv10() throws SQLException {
        Integer r = rutaDe(texto("camioneta"));
        Integer id = num("id");
        if (r == null || id == null)
            return "0";
        int ne = escalaRuta(r);
        return n(u("UPDATE tele_ruta SET orden=?, fesc=CURRENT_DATE, hesc=CURRENT_TIME WHERE id=? AND ruta=? AND confirmado=1",
                ne, id, r));
    }

    // =============================================================================================
    // Taxi service
    // =============================================================================================

    private String misAsignados() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null)
            return "[]";
        return d(q("SELECT ds.id, ds.calle, ds.colonia, FORMATDATETIME(ds.fh,'yyyy-MM-dd'), FORMATDATETIME(ds.fh,'HH:mm:ss'), "
                + "ds.delegacion, ds.lat, ds.lon, CASE WHEN COALESCE(ds.dest_nom,'')='' THEN '0' ELSE '1' END, "
                + "ds.destino, ds.dest_nom, ds.telefono, c.nombre, ds.referencia, ef.nombre, ds.stat, ds.npt, ds.piu, ds.em, "
                + "FORMATDATETIME(ds.fh,'dd/MM/yyyy'), FORMATDATETIME(ds.fh,'HH:mm'), fp.no "
                + "FROM call_ds ds LEFT JOIN clientes c ON c.id=ds.cliente LEFT JOIN cbx_ef ef ON ef.idx=ds.em "
                + "LEFT JOIN call_fp fp ON fp.id=ds.fp WHERE ds.unidad=? AND ds.stat IN (2,10,11,21) "
                + "ORDER BY CASE WHEN ds.stat=2 THEN 1 ELSE 0 END, ds.fh, ds.id", unidad));
    }

    private String preAsignados() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null)
            return "[]";
        return d(q("SELECT ds.id, FORMATDATETIME(ds.fh,'yyyy-MM-dd'), FORMATDATETIME(ds.fh,'HH:mm:ss'), ds.calle, ef.nombre "
                + "FROM call_ds ds LEFT JOIN cbx_ef ef ON ef.idx=ds.em WHERE ds.unidad=? AND ds.stat=1 ORDER BY ds.fh", unidad));
    }

    /** 1 at the pickup address; -1 more than 30 minutes before the service time; 0 otherwise. */
    private String domicilio() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer ds = servicio(texto("servicio"));
        if (unidad == null || ds == null || vi("SELECT COUNT(*) FROM call_ds WHERE id=? AND unidad=?", ds, unidad) == 0)
            return "0";
        int st = stat(ds);
        if (st == 10)
            return "1";
        if (st != 2)
            return "0";
        if (vi("SELECT COUNT(*) FROM call_ds WHERE id=? AND DATEADD('MINUTE', -30, fh) > LOCALTIMESTAMP", ds) > 0)
            return "-1";
        u("UPDATE call_ds SET stat=10, fdom=LOCALTIMESTAMP WHERE id=?", ds);
        return "1";
    }

    /** acepto 0: query ([0]=="0" pending); 1 accept; 2 reject (the service is freed). */
    private String reprogramado() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        if (ds == null)
            return "[]";
        String nueva = v("SELECT FORMATDATETIME(repro_fh,'yyyy-MM-dd HH:mm') FROM call_ds WHERE id=? AND repro_fh IS NOT NULL", ds);
        String acepto = texto("acepto");
        if (acepto.equals("0"))
            return d(nueva != null ? una("0", "El servicio se reprogramo para " + nueva) : una("1", "El servicio no tiene reprogramacion"));
        if (nueva == null)
            return d(una("0", "El servicio no tiene reprogramacion pendiente"));
        if (acepto.equals("1")) {
            u("UPDATE call_ds SET fh=repro_fh, repro_fh=NULL WHERE id=?", ds);
            return d(una("1", "Aceptaste la reprogramacion para " + nueva));
        }
        if (acepto.equals("2")) {
            u("UPDATE call_ds SET repro_fh=NULL, unidad=NULL, operador=NULL, stat=1 WHERE id=?", ds);
            return d(una("1", "Rechazaste la reprogramacion, el servicio se asignara a otra unidad"));
        }
        return "[]";
    }

    private String abordo() throws SQLException {
        Integer ds = servicio(texto("servicio"));
        if (ds == null)
            return "0";
        int st = stat(ds);
        if (st == 11)
            return "1";
        if (st != 10)
            return "0";
        u("UPDATE call_ds SET stat=11, fabordo=LOCALTIMESTAMP WHERE id=?", ds);
        Double lat = coordenada(texto("latitud")), lon = coordenada(texto("longitud"));
        if (lat != null && lon != null)
            posicion(ds, lat, lon, null, 0);
        return "1";
    }

    /** [ok, message, action]: action from the payment method (0 cancel, 1 card, 2 AMEX, 3 company). */
    private String cierraSinCliente() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        if (ds == null)
            return "[]";
        if (stat(ds) != 10)
            return d(una("0", "El servicio no esta en domicilio", ""));
        int fp = vi("SELECT fp FROM call_ds WHERE id=?", ds);
        if (fp == 3)
            return d(una("1", "Se cobrara la cancelacion a la tarjeta del cliente", "1"));
        if (fp == 6)
            return d(una("1", "La cancelacion se envia a AMEX", "2"));
        if (fp == 1 || fp == 4 || fp == 5)
            return d(una("1", "La cancelacion se carga a la empresa", "3"));
        return d(una("1", "Servicio en efectivo, se cancela sin cargo", "0"));
    }

    private String cierraCancela() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        if (ds == null)
            return "0";
        return n(u("UPDATE call_ds SET stat=91, total=costo, fcierre=LOCALTIMESTAMP, causa='Cliente no se presento' "
                + "WHERE id=? AND stat IN (2,10)", ds));
    }

    private String cancela() throws SQLException {
        Integer ds = servicio(texto("servicio"));
        if (ds == null)
            return "0";
        return n(u("UPDATE call_ds SET stat=90, causa=?, fcierre=LOCALTIMESTAMP WHERE id=? AND stat IN (1,2,10)",
                texto("causa"), ds));
    }

    private String pickups() throws SQLException {
        return filasDe("despacho", "SELECT nombre, hora, proyecto, kronos, lat, lon, referencias FROM tele_ruta WHERE ds=? ORDER BY id");
    }

    /** Minutes from pickup to destination at 30 km/h. */
    private String ttransds() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        String[] f = ds == null ? null : fila("SELECT lat, lon, latd, lond FROM call_ds WHERE id=?", ds);
        if (f == null)
            return "[]";
        long min = 0;
        if (!f[0].isEmpty() && !f[2].isEmpty())
            min = Math.round(Servidor.metros(decimal(f[0]), decimal(f[1]), decimal(f[2]), decimal(f[3])) / 500.0);
        return d(una(String.valueOf(min)));
    }

    private String obtenFp() throws SQLException {
        Integer ds = servicio(texto("servicio"));
        return n(ds == null ? 0 : vi("SELECT COALESCE(fp,0) FROM call_ds WHERE id=?", ds));
    }

    /** Taxi service: back on the way after a stop (21 -> 11). Van route: 3 -> 2. */
    private String reanuda() throws SQLException {
        String valor = texto("despacho");
        Integer ds = servicio(valor);
        Double lat = coordenada(texto("latitud")), lon = coordenada(texto("longitud"));
        if (ds != null) {
            if (u("UPDATE call_ds SET stat=11 WHERE id=? AND stat=21", ds) == 0)
                return "0";
            if (lat != null && lon != null)
                posicion(ds, lat, lon, null, null);
            return "1";
        }
        Integer r = rutaDe(valor);
        return n(r == null ? 0 : u("UPDATE rutas SET estado=2 WHERE id=? AND estado=3", r));
    }

    /** Colonia typed by the driver for the stop after nescala (or that stop itself). */
    private String capturaColonia() throws SQLException {
        Integer ds = servicio(texto("servicio"));
        Integer ne = num("nescala");
        if (ds == null || ne == null)
            return "0";
        if (u("UPDATE call_eskm SET colonia=? WHERE ds=? AND escala=?", texto("colonia"), ds, ne + 1) == 0)
            u("UPDATE call_eskm SET colonia=? WHERE ds=? AND escala=?", texto("colonia"), ds, ne);
        return n(log("COLONIA", String.valueOf(ds), "escala " + ne + ": " + texto("colonia"), null, null));
    }

    private String teleRestantes() throws SQLException {
        return filasDe("despacho", "SELECT nombre, kronos, id FROM tele_ruta WHERE ds=? AND confirmado=1 AND orden=0 ORDER BY id");
    }

    /** Portal passengers with a colour: green got off, blue aboard, red not aboard. */
    private String datosPortal() throws SQLException {
        return filasDe("despacho", "SELECT id, CONCAT(nombre, CASE WHEN orden>0 THEN CONCAT(' - bajo en la escala ', orden) "
                + "WHEN confirmado=1 THEN ' - a bordo' ELSE ' - no ha abordado' END), "
                + "CASE WHEN orden>0 THEN 0 WHEN confirmado=1 THEN 0 ELSE 200 END, "
                + "CASE WHEN orden>0 THEN 128 ELSE 0 END, "
                + "CASE WHEN orden=0 AND confirmado=1 THEN 255 ELSE 0 END FROM tele_ruta WHERE ds=? ORDER BY id");
    }

    /** Kronos of a desaforo service: name, number, id, portal flag, 2 if roster closed, route. */
    private String teleRuta() throws SQLException {
        return filasDe("despacho", "SELECT t.nombre, t.kronos, t.id, t.portal, CASE WHEN r.cerrada=1 THEN 2 ELSE 1 END, COALESCE(r.nombre,'') "
                + "FROM tele_ruta t LEFT JOIN rutas r ON r.id=t.ruta WHERE t.ds=? ORDER BY t.id");
    }

    // =============================================================================================
    // Closing and payment
    // =============================================================================================

    private String configuracion() throws SQLException {
        return filasDe("servicio", "SELECT ds.xhora, COALESCE(ef.tct,0), ds.piu, CASE WHEN ds.npt>0 THEN 1 ELSE 0 END, "
                + "CASE WHEN ds.fp=6 THEN 1 ELSE 0 END, CASE WHEN ds.nds>0 THEN 1 ELSE 0 END, "
                + "CASE WHEN ds.stat=60 THEN 1 ELSE 0 END, COALESCE(ef.bfp,0), "
                + "CASE WHEN ds.fta=1 OR ds.ita>0 THEN 1 ELSE 0 END "
                + "FROM call_ds ds LEFT JOIN cbx_ef ef ON ef.idx=ds.em WHERE ds.id=?");
    }

    private String teleOrdenados() throws SQLException {
        return filasDe("despacho", "SELECT nombre, kronos FROM tele_ruta WHERE ds=? AND orden>0 ORDER BY orden, id");
    }

    private String clientesPortal() throws SQLException {
        return filasDe("despacho", "SELECT id, nombre FROM tele_ruta WHERE ds=? ORDER BY CASE WHEN orden=0 THEN 1 ELSE 0 END, orden, id");
    }

    /**
     * Legs of a service: pickup -> stop 1 -> ... -> final destination (the planned one when the
     * driver has not recorded it). Each: origin colonia, destination colonia, origin delegacion,
     * destination delegacion, km, fare, arrival time, minutes, "1" when billed by the hour.
     */
    private List<String[]> tramos(int ds) throws SQLException {
        List<String[]> r = new ArrayList<String[]>();
        String[] sv = fila("SELECT ds.colonia, ds.delegacion, ds.lat, ds.lon, ds.coloniad, ds.delegaciond, ds.latd, ds.lond, "
                + "ds.xhora, COALESCE(ef.banderazo,0), COALESCE(ef.costo_km,0), FORMATDATETIME(COALESCE(ds.fabordo, ds.fh),'yyyy-MM-dd HH:mm:ss') "
                + "FROM call_ds ds LEFT JOIN cbx_ef ef ON ef.idx=ds.em WHERE ds.id=?", ds);
        if (sv == null)
            return r;
        List<String[]> puntos = q("SELECT colonia, delegacion, lat, lon, km, FORMATDATETIME(fecha,'yyyy-MM-dd HH:mm:ss'), fin "
                + "FROM call_eskm WHERE ds=? ORDER BY escala", ds);
        boolean hayFin = false;
        for (String[] pt : puntos)
            hayFin |= "1".equals(pt[6]);
        if (!hayFin && !sv[6].isEmpty())
            puntos.add(new String[] {sv[4], sv[5], sv[6], sv[7], "0", "", "1"});
        String[] prev = {sv[0], sv[1], sv[2], sv[3], "", sv[11]};
        double banderazo = decimal(sv[9]), porKm = decimal(sv[10]);
        for (int i = 0; i < puntos.size(); i++) {
            String[] pt = puntos.get(i);
            double km = decimal(pt[4]);
            if (km <= 0 && !prev[2].isEmpty() && !pt[2].isEmpty())
                km = Servidor.metros(decimal(prev[2]), decimal(prev[3]), decimal(pt[2]), decimal(pt[3])) / 1000.0;
            long min;
            if (!pt[5].isEmpty() && !prev[5].isEmpty())
                min = Math.max(0, (Timestamp.valueOf(pt[5]).getTime() - Timestamp.valueOf(prev[5]).getTime()) / 60000);
            else
                min = Math.round(km * 2); // 30 km/h
            double tarifa = (i == 0 ? banderazo : 0) + km * porKm;
            r.add(new String[] {prev[0], pt[0], prev[1], pt[1], dinero(km), dinero(tarifa),
                    pt[5].length() >= 16 ? pt[5].substring(11, 16) : "", String.valueOf(min), sv[8]});
            prev = new String[] {pt[0], pt[1], pt[2], pt[3], "", pt[5]};
        }
        return r;
    }

    private String misEscalas() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        return ds == null ? "[]" : d(tramos(ds));
    }

    /** The quoted price, or the sum of the legs' fares when there is none. */
    private double costoServicio(Integer ds) throws SQLException {
        if (ds == null)
            return 0;
        double costo = decimal(String.valueOf(v("SELECT costo FROM call_ds WHERE id=?", ds)));
        if (costo > 0)
            return costo;
        return suma(tramos(ds), 5);
    }

    private static double suma(List<String[]> filas, int columna) {
        double r = 0;
        for (String[] f : filas)
            r += decimal(f[columna]);
        return r;
    }

    /** Active payment methods for the service: card only for clients with a registered card
     *  (and not after a failed charge, fallo=1), AMEX only for AMEX services. */
    private String loadFps() throws SQLException {
        Integer ds = servicio(texto("ds"));
        if (ds == null)
            return "[]";
        boolean fallo = "1".equals(texto("fallo").trim());
        return d(q("SELECT fp.id, fp.no FROM call_fp fp, call_ds ds LEFT JOIN clientes c ON c.id=ds.cliente "
                + "WHERE ds.id=? AND fp.ac=1 AND (fp.id<>6 OR ds.fp=6) "
                + "AND (fp.id<>3 OR ((c.card_ref IS NOT NULL OR ds.fp=3) AND NOT ?)) ORDER BY fp.id", ds, fallo));
    }

    /** Next ticket of a company that numbers its tickets, else null. */
    private String siguienteTicket(Object empresa) throws SQLException {
        return v("SELECT CONCAT('E', idx, '-', LPAD(tkseq+1, 6, '0')) FROM cbx_ef WHERE idx=? AND tkauto=1", empresa);
    }

    /** Ticket nt was the company's next one: its numbering moves on. */
    private void usaTicket(Object empresa, String nt) throws SQLException {
        if (!nt.isEmpty() && nt.equals(siguienteTicket(empresa)))
            u("UPDATE cbx_ef SET tkseq=tkseq+1 WHERE idx=?", empresa);
    }

    /** Ticket nt is given and already used by a service other than ds. */
    private boolean ticketUsado(String nt, Integer ds) throws SQLException {
        return !nt.isEmpty() && vi("SELECT COUNT(*) FROM call_ds WHERE nt=? AND id<>?", nt, ds == null ? -1 : ds) > 0;
    }

    /**
     * Ticket of a service (its own, else the next one of its company) or of a company (g=1). A
     * company that does not number its tickets gives no row: the bay screen keeps the ticket the
     * driver typed only when no row comes back (FragmentBahia.obtenTK, read again on saving).
     */
    private String obtenTicket() throws SQLException {
        if (p.containsKey("despacho")) {
            Integer ds = servicio(texto("despacho"));
            if (ds == null)
                return d(una(""));
            String nt = v("SELECT nt FROM call_ds WHERE id=?", ds);
            if (nt == null || nt.isEmpty())
                nt = siguienteTicket(v("SELECT em FROM call_ds WHERE id=?", ds));
            return d(una(nt == null ? "" : nt));
        }
        String t = siguienteTicket(num("empresa"));
        return t == null ? "[]" : d(una(t));
    }

    /** [rate per hour, amount for horas]; empresa is a service id (or a company id). */
    private String costoHora() throws SQLException {
        Integer ds = servicio(texto("empresa"));
        Object em = ds != null ? v("SELECT em FROM call_ds WHERE id=?", ds) : num("empresa");
        String tarifa = v("SELECT costo_hora FROM cbx_ef WHERE idx=?", em);
        if (tarifa == null)
            return "[]";
        double t = decimal(tarifa);
        return d(una(dinero(t), dinero(t * decimal(texto("horas")))));
    }

    private String existeTicket() throws SQLException {
        return n(ticketUsado(texto("nt").trim(), num("id")) ? 1 : 0);
    }

    /** 1 key matches (service closed); -1 key does not match; 0 not waiting for an AMEX key. */
    private String confirmaFinAmex() throws SQLException {
        Integer ds = servicio(texto("id"));
        if (ds == null || stat(ds) != 60)
            return "0";
        String clave = v("SELECT clave_amex FROM call_ds WHERE id=?", ds);
        if (clave == null || clave.isEmpty() || !clave.equalsIgnoreCase(texto("amex").trim()))
            return "-1";
        u("UPDATE call_ds SET stat=50, fcierre=LOCALTIMESTAMP WHERE id=?", ds);
        return "1";
    }

    private String datosBancarios() throws SQLException {
        return filasDe("despacho", "SELECT c.customer_ref, c.titular, c.terminacion, c.card_ref FROM call_ds ds JOIN clientes c ON c.id=ds.cliente "
                + "WHERE ds.id=? AND c.customer_ref IS NOT NULL AND c.card_ref IS NOT NULL");
    }

    private String guardaIncidencia() throws SQLException {
        return n(log("INCIDENCIA", texto("despacho"), texto("incidencia") + ":" + texto("resultado"), null, null));
    }

    private String cambiaFp() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        Integer fp = num("fp");
        if (ds == null || fp == null || v("SELECT id FROM call_fp WHERE id=? AND ac=1", fp) == null)
            return "0";
        u("UPDATE call_ds SET fp=? WHERE id=?", fp, ds);
        log("CAMBIA_FP", String.valueOf(ds), "fp=" + fp, null, null);
        return "1";
    }

    /** Stores the GPS trail the phone kept (rows already stored are skipped). 1 ok, 0 nothing valid. */
    private String sincroniza() throws SQLException {
        Integer despacho = servicio(texto("despacho"));
        Integer nc = num("nc");
        if (despacho == null || nc == null || nc < 0)
            return "0";
        if (nc == 0)
            return "2";
        int validas = 0;
        for (int x = 0; x < nc; x++) {
            Double lat = coordenada(texto("la" + x)), lon = coordenada(texto("lo" + x));
            Integer ds = servicio(texto("ds" + x));
            Timestamp ts;
            try {
                ts = Timestamp.valueOf(texto("fe" + x).trim() + " " + texto("ho" + x).trim());
            } catch (IllegalArgumentException e) {
                ts = null;
            }
            if (lat == null || lon == null || ts == null)
                continue;
            if (ds == null)
                ds = despacho;
            validas++;
            if (vi("SELECT COUNT(*) FROM coordenadas WHERE ds=? AND lat=? AND lon=? AND fecha=?", ds, lat, lon, ts) == 0)
                posicion(ds, lat, lon, ts, num("es" + x));
        }
        return validas > 0 ? "1" : "0";
    }

    /**
     * Closes a service. 1 closed (also when it was already closed: resends are harmless);
     * 0 unknown service, wrong state or payment method; -3 ticket missing; -4 ticket used by
     * another service; -5 earlier than the service time; -6 card payment not approved.
     */
    private String confirmaFin() throws SQLException {
        Integer ds = servicio(texto("id"));
        if (ds == null)
            return "0";
        int st = stat(ds);
        if (st == 50 || st == 60 || st == 70)
            return "1";
        if (st != 11 && st != 12 && st != 21 && st != 80)
            return "0";
        boolean pendiente = "1".equals(texto("pendiente"));
        Integer fp = num("fp");
        if (fp == null || v("SELECT id FROM call_fp WHERE id=?", fp) == null)
            return "0";
        String nt = texto("nntt").trim();
        if ((fp == 1 || fp == 4) && nt.isEmpty())
            return "-3";
        if (ticketUsado(nt, ds))
            return "-4";
        if (antesDeLaHora(ds))
            return "-5";
        if (fp == 3 && !pendiente && !"1".equals(v("SELECT stpt FROM call_ds WHERE id=?", ds)))
            return "-6";
        double esta = 0, peaj = 0;
        for (int i = 0; i < 4; i++) {
            esta += decimal(texto("esta" + i));
            peaj += decimal(texto("peaj" + i));
        }
        String[] sv = fila("SELECT ds.xhora, COALESCE(ef.tct,0), COALESCE(ef.costo_hora,0), ds.em FROM call_ds ds "
                + "LEFT JOIN cbx_ef ef ON ef.idx=ds.em WHERE ds.id=?", ds);
        double extra = "1".equals(sv[0]) ? decimal(texto("horas")) * decimal(sv[2])
                : "1".equals(sv[1]) ? decimal(texto("impotax")) : 0;
        double total = costoServicio(ds) + esta + peaj + extra;
        int nuevo = pendiente ? 70 : fp == 6 ? 60 : 50;
        usaTicket(sv[3], nt);
        String b64 = texto("b64");
        u("UPDATE call_ds SET stat=?, fp=?, nt=?, ntar=?, estacionamientos=?, peajes=?, horas=?, impotax=?, "
                + "cb64=CASE WHEN ?='' THEN cb64 ELSE ? END, namex=?, kmamex=?, tamex=?, total=?, "
                + "ffin=COALESCE(ffin, LOCALTIMESTAMP), fcierre=CASE WHEN ?=50 THEN LOCALTIMESTAMP ELSE NULL END WHERE id=?",
                nuevo, fp, nt, texto("ntar"), esta, peaj, texto("horas"), texto("impotax"), b64, b64,
                texto("namex"), texto("kmamex"), texto("tamex"), total, nuevo, ds);
        return "1";
    }

    private String kmServicio() throws SQLException {
        Integer ds = servicio(texto("id"));
        return dinero(ds == null ? 0 : suma(tramos(ds), 4));
    }

    /** Minutes from boarding to the final destination (or now). */
    private String tiempoServicio() throws SQLException {
        Integer ds = servicio(texto("id"));
        if (ds == null)
            return "0";
        return n(vi("SELECT COALESCE(DATEDIFF('MINUTE', fabordo, COALESCE(ffin, fcierre, LOCALTIMESTAMP)),0) FROM call_ds WHERE id=?", ds));
    }

    private String servicioPendiente() throws SQLException {
        Integer ds = servicio(texto("despacho"));
        return n(ds == null ? 0 : u("UPDATE call_ds SET stat=80, ffin=COALESCE(ffin, LOCALTIMESTAMP) WHERE id=? AND stat IN (11,12,21)", ds));
    }

    // =============================================================================================
    // Messages, bases, bay, history
    // =============================================================================================

    private String buscaMensajes() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null)
            return "[]";
        return d(q("SELECT id, FORMATDATETIME(fecha,'yyyy-MM-dd'), FORMATDATETIME(fecha,'HH:mm:ss'), remitente, mensaje, st, "
                + "CONCAT(remitente, ': ', CASE WHEN LENGTH(mensaje)>40 THEN CONCAT(LEFT(mensaje,40),'...') ELSE mensaje END), ds "
                + "FROM call_messop WHERE unidad=? AND origen='C' AND st<>1 ORDER BY fecha, id", unidad));
    }

    /**
     * Message from the unit. 1 to the client, 2 to the central, 3 accepted the service a client
     * asked for (now assigned), 4 rejected it; 0 nothing to send; -1 that service is gone.
     */
    private String chatea() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null)
            return "0";
        String m = texto("m").trim(), especial = texto("especial").trim();
        String placa = v("SELECT placa FROM unidades WHERE id=?", unidad);
        String insert = "INSERT INTO call_messop (unidad, fecha, remitente, mensaje, st, ds, origen) VALUES (?,LOCALTIMESTAMP,?,?,?,?,'U')";
        if (especial.equals("1") || especial.equals("2")) {
            String[] pedido = fila("SELECT id, ds FROM call_messop WHERE unidad=? AND origen='C' AND st=45 ORDER BY fecha DESC, id DESC LIMIT 1", unidad);
            if (pedido == null || pedido[1].isEmpty())
                return "0";
            int ds = Integer.parseInt(pedido[1]);
            if (especial.equals("2")) {
                u(insert, unidad, placa, m.isEmpty() ? "RECHAZA EL SERVICIO " + ds : m, 45, ds);
                return "4";
            }
            if (u("UPDATE call_ds SET unidad=?, operador=(SELECT MIN(id) FROM sih_op WHERE idunidad=?), stat=2 "
                    + "WHERE id=? AND stat=1 AND (unidad IS NULL OR unidad=?)", unidad, unidad, ds, unidad) == 0)
                return "-1";
            u(insert, unidad, placa, m.isEmpty() ? "ACEPTA EL SERVICIO " + ds : m, 45, ds);
            return "3";
        }
        if (m.isEmpty())
            return "0";
        if (texto("central").trim().equals("1")) {
            u(insert, unidad, placa, m, 30, null);
            return "2";
        }
        String ds = v("SELECT ds FROM call_messop WHERE unidad=? AND origen='C' AND st IN (0,1) AND ds IS NOT NULL ORDER BY fecha DESC, id DESC LIMIT 1", unidad);
        u(insert, unidad, placa, m, 0, ds == null || ds.isEmpty() ? null : Integer.valueOf(ds));
        return "1";
    }

    private String infoServicioEspecial() throws SQLException {
        return filasDe("id", "SELECT ds.id, CONCAT(ds.calle, ', ', ds.colonia), ds.colonia, ds.delegacion, FORMATDATETIME(ds.fh,'yyyy-MM-dd'), "
                + "FORMATDATETIME(ds.fh,'HH:mm:ss'), c.nombre, ef.nombre, fp.no, FORMATDATETIME(ds.fh,'HH:mm') "
                + "FROM call_ds ds LEFT JOIN clientes c ON c.id=ds.cliente LEFT JOIN cbx_ef ef ON ef.idx=ds.em "
                + "LEFT JOIN call_fp fp ON fp.id=ds.fp WHERE ds.id=?");
    }

    /** 1 assigned; 0 taken by another unit; -2 another service within 1 h; -3 more than 60 days ahead. */
    private String asignaServicio() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer ds = servicio(texto("despacho"));
        if (unidad == null || ds == null)
            return "-1";
        String[] sv = fila("SELECT stat, COALESCE(unidad,0) FROM call_ds WHERE id=?", ds);
        int st = Integer.parseInt(sv[0]), suya = Integer.parseInt(sv[1]);
        if (suya == unidad && st == 2)
            return "1";
        if (st != 1 || (suya != 0 && suya != unidad))
            return "0";
        if (vi("SELECT COUNT(*) FROM call_ds WHERE id=? AND fh > DATEADD('DAY', 60, LOCALTIMESTAMP)", ds) > 0)
            return "-3";
        if (vi("SELECT COUNT(*) FROM call_ds o, call_ds n WHERE n.id=? AND o.unidad=? AND o.id<>n.id "
                + "AND o.stat IN (2,10,11,12,21) AND ABS(DATEDIFF('MINUTE', o.fh, n.fh)) < 60", ds, unidad) > 0)
            return "-2";
        Integer op = num("operador");
        if (op == null || v("SELECT id FROM sih_op WHERE id=?", op) == null)
            op = Servidor.entero(String.valueOf(v("SELECT MIN(id) FROM sih_op WHERE idunidad=?", unidad)));
        u("UPDATE call_ds SET unidad=?, operador=?, stat=2 WHERE id=?", unidad, op, ds);
        return "1";
    }

    private String alerta() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null || texto("mensaje").trim().isEmpty())
            return "0";
        return n(log("ALERTA", String.valueOf(unidad), texto("mensaje"), coordenada(texto("latitud")), coordenada(texto("longitud"))));
    }

    /** -1 no assigned or open services; else how many are in progress (0 = only assigned ones). */
    private String abierto() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        if (unidad == null || vi("SELECT COUNT(*) FROM call_ds WHERE unidad=? AND stat IN (2,10,11,12,21)", unidad) == 0)
            return "-1";
        return n(vi("SELECT COUNT(*) FROM call_ds WHERE unidad=? AND stat IN (10,11,12,21)", unidad));
    }

    private String tieneSitio() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        return n(unidad == null ? 0 : vi("SELECT COALESCE(sitio,0) FROM unidades WHERE id=?", unidad));
    }

    private String historial() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer op = num("operador");
        return d(q("SELECT o.id, CAST(COALESCE((SELECT SUM(total) FROM call_ds WHERE orden=o.id), o.monto, 0) AS DECIMAL(10,2)), "
                + "o.folio, FORMATDATETIME(o.fecha,'yyyy-MM-dd') FROM ordenes o WHERE o.operador=? OR o.unidad=? "
                + "ORDER BY o.fecha DESC, o.id DESC", op == null ? -1 : op, unidad == null ? -1 : unidad));
    }

    private String serviciosOrden() throws SQLException {
        return d(q("SELECT ds.id, COALESCE(c.nombre,''), CONCAT(ds.calle, ', ', ds.colonia), FORMATDATETIME(ds.fh,'yyyy-MM-dd'), "
                + "FORMATDATETIME(ds.fh,'HH:mm'), CAST(COALESCE(ds.total,0) AS DECIMAL(10,2)), ds.nt, ef.nombre, ds.fp "
                + "FROM call_ds ds JOIN ordenes o ON o.id=ds.orden LEFT JOIN clientes c ON c.id=ds.cliente "
                + "LEFT JOIN cbx_ef ef ON ef.idx=ds.em WHERE o.folio=? ORDER BY ds.fh, ds.id", texto("orden").trim()));
    }

    private String pendientes(int stat, String estatus) throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer op = num("operador");
        String sql = stat == 60
                ? "SELECT id, ?, CONCAT('', id), FORMATDATETIME(fh,'yyyy-MM-dd HH:mm') FROM call_ds "
                : "SELECT id, CONCAT('', id), FORMATDATETIME(fh,'yyyy-MM-dd HH:mm'), ? FROM call_ds ";
        return d(q(sql + "WHERE stat=? AND (unidad=? OR operador=?) ORDER BY fh, id", estatus, stat,
                unidad == null ? -1 : unidad, op == null ? -1 : op));
    }

    private String notificaSincronizacion() throws SQLException {
        String e = texto("estatus").trim();
        String que = e.equals("1") ? "inicio" : e.equals("2") ? "termino" : e.equals("3") ? "sin datos locales" : e;
        return n(log("SINCRONIZA", texto("despacho"), que, null, null));
    }

    /** A street service taken at a company's bay. >0 new service id; -1 ticket exists; -2 two open. */
    private String guardaBahia() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        Integer em = num("em"), fp = num("fp");
        Double lat = coordenada(texto("lat")), lon = coordenada(texto("lon"));
        String nt = texto("nt").trim();
        if (unidad == null || em == null || fp == null || lat == null || lon == null
                || v("SELECT idx FROM cbx_ef WHERE idx=? AND bahia=1", em) == null
                || v("SELECT id FROM call_fp WHERE id=? AND ac=1", fp) == null
                || ((fp == 1 || fp == 4) && nt.isEmpty()))
            return "0";
        if (ticketUsado(nt, null))
            return "-1";
        if (vi("SELECT COUNT(*) FROM call_ds WHERE unidad=? AND stat IN (2,10,11,12,21)", unidad) >= 2)
            return "-2";
        Integer noc = num("noc");
        int ocupantes = em == 128 || noc == null ? 0 : noc;
        usaTicket(em, nt);
        int id = s.inserta("INSERT INTO call_ds (unidad, operador, em, stat, fh, calle, colonia, delegacion, lat, lon, referencia, "
                + "fp, nt, oba, fdom, fabordo) VALUES (?, (SELECT MIN(id) FROM sih_op WHERE idunidad=?), ?, 11, LOCALTIMESTAMP, "
                + "?, ?, ?, ?, ?, ?, ?, ?, ?, LOCALTIMESTAMP, LOCALTIMESTAMP)",
                unidad, unidad, em, "BAHIA " + v("SELECT nombre FROM cbx_ef WHERE idx=?", em), texto("coloniagoogle"),
                texto("delegaciongoogle"), lat, lon, "colonia " + texto("colonia") + ", delegacion " + texto("delegacion"),
                fp, nt, ocupantes);
        Integer cantidad = num("cantidad");
        for (int x = 0; cantidad != null && x < cantidad; x++) {
            Integer campo = num("ida" + x);
            if (campo != null)
                u("INSERT INTO call_ds_adicional VALUES (?,?,?)", id, campo, texto("a" + x));
        }
        return n(id);
    }

    // ---- unit states: T3 (inactive), TL, TD (day ended), base --------------------------------

    private String[] unidadFila() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        return unidad == null ? null : fila("SELECT id, t3, tl, td, COALESCE(base,0) FROM unidades WHERE id=?", unidad);
    }

    private String tiene(String columna) throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        int i = columna.equals("t3") ? 1 : columna.equals("tl") ? 2 : 3;
        return "1".equals(un[i]) ? "2" : "1";
    }

    /** 1 already in T3; 2 done; 3 not possible (a service in progress). */
    private String t3() throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        if ("1".equals(un[1]))
            return "1";
        if (vi("SELECT COUNT(*) FROM call_ds WHERE unidad=? AND stat IN (10,11,12,21)", un[0]) > 0)
            return "3";
        u("UPDATE unidades SET t3=1 WHERE id=?", un[0]);
        return "2";
    }

    /** 1 back to work; 2 not in T3; 3 not possible (day already ended). */
    private String rt3() throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        if (!"1".equals(un[1]))
            return "2";
        if ("1".equals(un[3]))
            return "3";
        u("UPDATE unidades SET t3=0 WHERE id=?", un[0]);
        return "1";
    }

    private String tl() throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        if ("1".equals(un[2]))
            return "1";
        u("UPDATE unidades SET tl=1 WHERE id=?", un[0]);
        return "2";
    }

    /** Note the reversed codes the app expects: 1 done, 2 already. */
    private String td() throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        if ("1".equals(un[3]))
            return "2";
        u("UPDATE unidades SET td=1, base=NULL WHERE id=?", un[0]);
        return "1";
    }

    private String entraBase() throws SQLException {
        String[] un = unidadFila();
        Integer base = num("base");
        if (un == null || base == null || v("SELECT id FROM call_sit WHERE id=? AND ac=1", base) == null)
            return "0";
        if (!"0".equals(un[4]))
            return "-1";
        u("UPDATE unidades SET base=? WHERE id=?", base, un[0]);
        return "1";
    }

    private String saleBase() throws SQLException {
        String[] un = unidadFila();
        if (un == null)
            return "0";
        return n(u("UPDATE unidades SET base=NULL WHERE id=? AND base IS NOT NULL", un[0]));
    }

    private String tieneBase() throws SQLException {
        String[] un = unidadFila();
        return un == null ? "0" : "0".equals(un[4]) ? "1" : "2";
    }

    /** A service of the unit whose final destination is recorded but that is not closed yet. */
    private String colgados() throws SQLException {
        Integer unidad = unidad(texto("unidad"));
        return n(unidad == null ? 0 : vi("SELECT COALESCE(MIN(id),0) FROM call_ds WHERE unidad=? AND stat=12", unidad));
    }

    private String validaMembresia() throws SQLException {
        return n(vi("SELECT COALESCE(MIN(id),0) FROM membresias WHERE UPPER(membresia)=UPPER(?) AND UPPER(placa)=UPPER(?) AND activa=1",
                texto("membresia").trim(), texto("placa").trim()));
    }
}
