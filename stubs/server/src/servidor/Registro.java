/*
 * Stand-in for the company's server, written for this project; it is NOT the real server.
 * Registration scripts (/upfotop/GuardaNuevoOperador.php, GuardaNuevoConductor.php), photo
 * uploads (/upfotop/upfotop1.php, upfoto3.php, upfotoSeguro.php) and the ticket page
 * (/impresiones/ticket.php). Replies are plain text without surrounding whitespace.
 */
package servidor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Registro {

    /** Photo names of the owner registration (upfotop1.php): tipo = position + 1. */
    static final List<String> FOTOS_DUENO = Arrays.asList("conductor", "vehiculo1", "vehiculo2", "vehiculo3",
            "vehiculo4", "ife1", "ife2", "seguro", "licencia", "domicilio", "tarjeta1", "tarjeta2");
    /** Photo names of the driver registration (upfoto3.php). */
    static final List<String> FOTOS_CONDUCTOR = Arrays.asList("conductor", "ife1", "ife2", "licencia");

    private final Servidor s;

    Registro(Servidor s) {
        this.s = s;
    }

    private static String t(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v.trim();
    }

    /** Every field given and free of the ">" that separates the answers' fields. */
    private static boolean completos(String... campos) {
        for (String c : campos)
            if (c.isEmpty() || c.contains(">"))
                return false;
        return true;
    }

    /** GuardaNuevoOperador.php / GuardaNuevoConductor.php; null for an unknown script. */
    String formulario(String script, Map<String, String> p) throws SQLException {
        boolean dueno = script.equals("GuardaNuevoOperador.php");
        if (!dueno && !script.equals("GuardaNuevoConductor.php"))
            return null;
        String tabla = dueno ? "registro_op" : "registro_cond";
        Integer id = Servidor.entero(t(p, "id"));
        String nv = t(p, "nv");

        if (nv.equals("3")) { // data for the form, with the state last
            String[] f = id == null ? null : s.fila("SELECT nombre, apaterno, amaterno, telefono, mail, estado FROM " + tabla + " WHERE id=?", id);
            return f == null ? "no" : join(f);
        }
        if (nv.equals("1")) { // save personal data; answers the registration id
            String[] campos = {t(p, "nombre"), t(p, "apaterno"), t(p, "amaterno"), t(p, "telefono"), t(p, "mail")};
            if (!completos(campos))
                return "0";
            Integer membresia = null;
            if (!dueno) {
                String m = s.consulta("SELECT MIN(id) FROM membresias WHERE UPPER(membresia)=UPPER(?) AND activa=1", t(p, "mem")).get(0)[0];
                if (m.isEmpty())
                    return "0";
                membresia = Integer.valueOf(m);
            }
            if (id != null && id > 0 && s.fila("SELECT id FROM " + tabla + " WHERE id=?", id) != null) {
                if (s.fila("SELECT id FROM " + tabla + " WHERE id=? AND estado>=2", id) != null)
                    return "0"; // already approved: nothing to change
                s.cambia("UPDATE " + tabla + " SET nombre=?, apaterno=?, amaterno=?, telefono=?, mail=?, rgcm=? WHERE id=?",
                        campos[0], campos[1], campos[2], campos[3], campos[4], t(p, "rgcm"), id);
                if (!dueno)
                    s.cambia("UPDATE registro_cond SET mem=?, idmembresia=? WHERE id=?", t(p, "mem"), membresia, id);
                return String.valueOf(id);
            }
            if (dueno)
                return String.valueOf(s.inserta("INSERT INTO registro_op (nombre, apaterno, amaterno, telefono, mail, rgcm, estado, fecha) "
                        + "VALUES (?,?,?,?,?,?,0,LOCALTIMESTAMP)", campos[0], campos[1], campos[2], campos[3], campos[4], t(p, "rgcm")));
            return String.valueOf(s.inserta("INSERT INTO registro_cond (nombre, apaterno, amaterno, telefono, mail, rgcm, mem, idmembresia, estado, fecha) "
                    + "VALUES (?,?,?,?,?,?,?,?,0,LOCALTIMESTAMP)", campos[0], campos[1], campos[2], campos[3], campos[4], t(p, "rgcm"),
                    t(p, "mem"), membresia));
        }
        if (nv.equals("5")) { // uploaded photos as tipo:estado
            if (id == null)
                return "no";
            List<String[]> fotos = s.consulta("SELECT tipo, estado FROM registro_foto WHERE registro=? AND idreg=? ORDER BY tipo",
                    dueno ? "O" : "C", id);
            if (fotos.isEmpty())
                return "no";
            StringBuilder sb = new StringBuilder();
            for (String[] f : fotos)
                sb.append(sb.length() == 0 ? "" : ",").append(f[0]).append(':').append(f[1]);
            return sb.toString();
        }
        if (!dueno)
            return "error";
        if (nv.equals("4")) { // vehicle data
            String[] f = id == null ? null : s.fila("SELECT marca, placas, unidad, COALESCE(anio,0), color, sitio, "
                    + "COALESCE(FORMATDATETIME(vseguro,'yyyy-MM-dd'),'0000-00-00'), codpromo FROM registro_op WHERE id=? AND marca IS NOT NULL", id);
            return f == null ? "no" : join(f);
        }
        if (nv.equals("6")) { // promotion code
            String[] f = s.fila("SELECT descripcion FROM codigos_promo WHERE codigo=UPPER(?) AND activo=1", t(p, "codPromo"));
            return f == null ? "no" : f[0];
        }
        if (nv.equals("2")) { // vehicle data save; answers the id for the photo step
            if (id == null || s.fila("SELECT id FROM registro_op WHERE id=? AND estado<2", id) == null)
                return "0";
            String[] campos = {t(p, "marca"), t(p, "placas"), t(p, "unidad"), t(p, "color"), t(p, "sitio"), t(p, "codPromo")};
            if (!completos(campos))
                return "0";
            Integer anio = Servidor.entero(t(p, "anio"));
            Date vseguro = fecha(t(p, "vseguro"));
            if (anio == null || vseguro == null
                    || s.fila("SELECT codigo FROM codigos_promo WHERE codigo=UPPER(?) AND activo=1", campos[5]) == null)
                return "0";
            s.cambia("UPDATE registro_op SET marca=?, placas=?, unidad=?, anio=?, color=?, sitio=?, vseguro=?, codpromo=UPPER(?), "
                    + "estado=1 WHERE id=?", campos[0], campos[1], campos[2], anio, campos[3], campos[4], vseguro, campos[5], id);
            return String.valueOf(id);
        }
        return "error";
    }

    /** yyyy-M-d (the app does not pad the day) as a date, or null. */
    private static Date fecha(String v) {
        String[] t = v.split("-");
        if (t.length != 3)
            return null;
        try {
            return Date.valueOf(String.format("%04d-%02d-%02d", Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2])));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String join(String[] f) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++)
            sb.append(i == 0 ? "" : ">").append(f[i]);
        return sb.toString();
    }

    /** Multipart upload: file <id>_<name>.jpg kept in the photo folder and recorded. */
    String foto(String script, Servidor.Parte parte) throws SQLException, IOException {
        char registro;
        if (script.equals("upfotop1.php"))
            registro = 'O';
        else if (script.equals("upfoto3.php"))
            registro = 'C';
        else if (script.equals("upfotoSeguro.php"))
            registro = 'S';
        else
            return null;
        if (parte == null || parte.nombreArchivo == null || parte.datos.length == 0)
            return "error";
        String nombre = parte.nombreArchivo.replace('\\', '/');
        nombre = nombre.substring(nombre.lastIndexOf('/') + 1);
        int guion = nombre.indexOf('_');
        if (guion < 1 || !nombre.toLowerCase().endsWith(".jpg"))
            return "error";
        Integer id = Servidor.entero(nombre.substring(0, guion));
        String clase = nombre.substring(guion + 1, nombre.length() - 4);
        if (id == null)
            return "error";
        int tipo;
        if (registro == 'S') {
            if (!clase.equals("nuevoSeguro") || s.fila("SELECT id FROM sih_op WHERE id=?", id) == null)
                return "error";
            tipo = 0;
        } else {
            tipo = (registro == 'O' ? FOTOS_DUENO : FOTOS_CONDUCTOR).indexOf(clase) + 1;
            String tabla = registro == 'O' ? "registro_op" : "registro_cond";
            if (tipo == 0 || s.fila("SELECT id FROM " + tabla + " WHERE id=?", id) == null)
                return "error";
        }
        File destino = new File(s.carpetaFotos(), registro + "_" + id + "_" + clase + ".jpg");
        FileOutputStream out = new FileOutputStream(destino);
        try {
            out.write(parte.datos);
        } finally {
            out.close();
        }
        if (registro == 'S') {
            s.cambia("INSERT INTO app_nuevo_op_ftS (op, archivo, nfc, fecha) VALUES (?,?,0,LOCALTIMESTAMP)", id, destino.getPath());
        } else {
            s.cambia("DELETE FROM registro_foto WHERE registro=? AND idreg=? AND tipo=?", String.valueOf(registro), id, tipo);
            s.cambia("INSERT INTO registro_foto (registro, idreg, tipo, archivo, estado, fecha) VALUES (?,?,?,?,1,LOCALTIMESTAMP)",
                    String.valueOf(registro), id, tipo, destino.getPath());
        }
        return "1";
    }

    // ------------------------------------------------------------------------------------------
    // Ticket page
    // ------------------------------------------------------------------------------------------

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String pagina(String titulo, String cuerpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + html(titulo) + "</title>"
                + "<style>body{font-family:monospace;margin:12px}h1{font-size:18px;text-align:center}"
                + "table{width:100%;border-collapse:collapse}td{padding:3px 0;vertical-align:top}"
                + "td.v{text-align:right}.t{font-weight:bold;border-top:1px dashed #000}</style></head><body>"
                + cuerpo + "</body></html>";
    }

    /** Ticket of service id (null when it does not exist). */
    static String ticket(Servidor s, String id) throws SQLException {
        Integer ds = Servidor.entero(id == null ? "" : id);
        if (ds == null)
            return null;
        List<String[]> r = s.consulta("SELECT ds.id, FORMATDATETIME(ds.fh,'yyyy-MM-dd'), FORMATDATETIME(ds.fh,'HH:mm'), "
                + "CONCAT(ds.calle, ', ', ds.colonia, ', ', ds.delegacion), CONCAT(COALESCE(ds.destino,''), ', ', COALESCE(ds.coloniad,'')), "
                + "COALESCE(ef.nombre,''), COALESCE(c.nombre,''), COALESCE(fp.no,''), ds.nt, "
                + "CAST(COALESCE(ds.total, ds.costo, 0) AS DECIMAL(10,2)), CAST(COALESCE(ds.estacionamientos,0) AS DECIMAL(10,2)), CAST(COALESCE(ds.peajes,0) AS DECIMAL(10,2)), "
                + "COALESCE(u.placa,''), COALESCE(o.nombre,''), ds.stat, "
                + "(SELECT CAST(COALESCE(SUM(km),0) AS DECIMAL(10,2)) FROM call_eskm e WHERE e.ds=ds.id), COALESCE(ds.namex,'') "
                + "FROM call_ds ds LEFT JOIN cbx_ef ef ON ef.idx=ds.em LEFT JOIN clientes c ON c.id=ds.cliente "
                + "LEFT JOIN call_fp fp ON fp.id=ds.fp LEFT JOIN unidades u ON u.id=ds.unidad LEFT JOIN sih_op o ON o.id=ds.operador "
                + "WHERE ds.id=?", ds);
        if (r.isEmpty())
            return null;
        String[] f = r.get(0);
        String estado = f[14].equals("50") ? "CERRADO" : f[14].equals("60") ? "PENDIENTE AMEX"
                : f[14].equals("70") ? "PENDIENTE DE PAGO" : f[14].equals("80") ? "PENDIENTE DE SINCRONIZAR"
                : f[14].startsWith("9") ? "CANCELADO" : "EN CURSO";
        String[][] renglones = {
                {"Folio", "CALL-" + f[0]}, {"Fecha", f[1] + " " + f[2]}, {"Empresa", f[5]}, {"Cliente", f[6]},
                {"Origen", f[3]}, {"Destino", f[4]}, {"Unidad", f[12]}, {"Operador", f[13]}, {"Km", f[15]},
                {"Forma de pago", f[7]}, {"Ticket", f[8]}, {"Operacion AMEX", f[16]},
                {"Estacionamientos", "$ " + f[10]}, {"Peajes", "$ " + f[11]}, {"Estatus", estado}};
        StringBuilder sb = new StringBuilder("<h1>4000 TAXI<br>Comprobante de servicio</h1><table>");
        for (String[] x : renglones)
            if (!x[1].isEmpty() && !x[1].equals("$ 0.00"))
                sb.append("<tr><td>").append(html(x[0])).append("</td><td class=\"v\">").append(html(x[1])).append("</td></tr>");
        sb.append("<tr class=\"t\"><td class=\"t\">TOTAL</td><td class=\"v t\">$ ").append(html(f[9])).append("</td></tr></table>");
        return pagina("Ticket CALL-" + f[0], sb.toString());
    }
}
