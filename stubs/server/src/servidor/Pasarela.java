/*
 * Stand-in for the card gateway (billing service), written for this project; it is NOT the real
 * gateway and it never approves anything. POST /bp/<metodo> with the app's JSON body
 * (registerCustomer, registerCustomerCard, unregisterCustomerCard, performCustomerPayment,
 * performPayment). Every payment is answered as declined, {"id":0,"message":"..."}, and the
 * register/unregister calls as not approved; the message says whether the request's checkSum
 * verified against the server's key (SHA1withRSA over the string the app signs). Each call is
 * recorded in bp_operacion.
 *
 * Registered under context "/bp"; tests replace it with Servidor.ponPasarela(handler).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Pasarela implements HttpHandler {

    private final Servidor s;

    public Pasarela(Servidor s) {
        this.s = s;
    }

    /** Value of "clave" in a JSON text, at any depth (string or number), or "" when absent. */
    public static String campo(String json, String clave) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(clave) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-+0-9.eE]+)").matcher(json);
        if (!m.find())
            return "";
        return m.group(2) != null ? m.group(2).replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\") : m.group(1);
    }

    public void handle(HttpExchange ex) throws IOException {
        String metodo = ex.getRequestURI().getPath().replaceFirst("^/bp/?", "");
        String cuerpo = new String(Servidor.lee(ex.getRequestBody()), StandardCharsets.UTF_8);
        String firmado;
        String referencia;
        boolean pago = false;
        if (metodo.equals("performCustomerPayment")) {
            pago = true;
            referencia = campo(cuerpo, "paymentReferenceId");
            firmado = entero(campo(cuerpo, "amount")) + campo(cuerpo, "customerRefId") + campo(cuerpo, "cardReferenceId");
        } else if (metodo.equals("performPayment")) {
            pago = true; // card fields are encrypted; the signed text cannot be rebuilt
            referencia = campo(cuerpo, "paymentReferenceId");
            firmado = null;
        } else if (metodo.equals("registerCustomer")) {
            referencia = campo(cuerpo, "customerReferenceId");
            firmado = campo(cuerpo, "referenceId") + campo(cuerpo, "customerReferenceId");
        } else if (metodo.equals("registerCustomerCard") || metodo.equals("unregisterCustomerCard")) {
            referencia = campo(cuerpo, "cardReferenceId");
            firmado = metodo.equals("unregisterCustomerCard") ? campo(cuerpo, "customerRefId") + campo(cuerpo, "cardReferenceId") : null;
        } else {
            Servidor.responde(ex, 404, "application/json; charset=UTF-8", "{\"id\":0,\"message\":\"Metodo desconocido: "
                    + metodo.replace("\"", "") + "\"}");
            return;
        }
        Boolean valida = firmado == null ? null : verifica(firmado, campo(cuerpo, "checkSum"));
        String nota = valida == null ? "" : valida ? " (firma valida)" : " (firma invalida)";
        String mensaje = pago
                ? "Pago declinado por el emisor, referencia " + referencia + nota
                : "Operacion " + metodo + " no aprobada por el servicio de pruebas" + nota;
        synchronized (s.db()) {
            try {
                s.cambia("INSERT INTO bp_operacion (metodo, referencia, monto, firma_valida, cuerpo, fecha) "
                        + "VALUES (?,?,?,?,?,LOCALTIMESTAMP)", metodo, referencia,
                        pago ? Double.valueOf(decimal(campo(cuerpo, "amount"))) : null,
                        valida == null ? null : (valida ? 1 : 0), cuerpo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        Servidor.responde(ex, 200, "application/json; charset=UTF-8",
                "{\"id\":0,\"message\":" + Servidor.json(mensaje) + ",\"paymentReferenceId\":" + Servidor.json(referencia) + "}");
    }

    private static double decimal(String v) {
        try {
            return Double.parseDouble(v);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** (int) of the amount, as the app writes it in the signed text. */
    private static String entero(String v) {
        return String.format(Locale.ROOT, "%d", (int) decimal(v));
    }

    private boolean verifica(String texto, String firmaHex) {
        try {
            if (firmaHex.isEmpty() || firmaHex.length() % 2 != 0)
                return false;
            byte[] firma = new byte[firmaHex.length() / 2];
            for (int i = 0; i < firma.length; i++)
                firma[i] = (byte) Integer.parseInt(firmaHex.substring(2 * i, 2 * i + 2), 16);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(s.llaves().getPublic());
            sig.update(texto.getBytes(StandardCharsets.UTF_8));
            return sig.verify(firma);
        } catch (Exception e) {
            return false;
        }
    }
}
