/*
 * Checks a unit's assigned service against the device position and time, and records service
 * coordinates in local storage. enDomicilioProximoServicio and abordoServicio both fetch
 * assignments through MainCore.misAsignados and parse them into the shared respuesta field,
 * reading the first row as the current service. abordoServicio and guaraOffline write six-string
 * rows through OperadoresSQLite: id, latitude, longitude, date, time and one last value. They
 * close the store on both the normal and the exception path. The distance and date helpers supply
 * the numbers that enDomicilioProximoServicio compares with its limits.
 */
package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AuxMethods {
    MainCore funciones;
    ServicioWeb sw;
    /**
     * Shared by both assignment checks; each parsea call replaces its table, so rows from an
     * earlier call are gone after the next one.
     */
    DatosSW respuesta = new DatosSW();
    int ddonde;
    /**
     * Compared against distKM * 1000, so a distance of 1.112 km (1112 m) is outside the limit and
     * 0.9 km (900 m) is inside.
     */
    private final double LIMITE_DISTANCIA = 1000.0;//En metros
    public AuxMethods(int dd){
        ddonde=dd;
        funciones=new MainCore(ddonde);
        sw=new ServicioWeb(ddonde);
    }
    //Calcula la distancia en kilometro entre dos coordenadas
    public double getDistanceBetweenLatLongs_Kilometers(LatLng ini, LatLng fin){

        //Parametros de entrada las coordenadas


        double theta = ini.longitude - fin.longitude;

        // Cosine of the central angle between the two points by the spherical law of cosines, with
        // every degree value turned into radians through PI / 180.
        double dist = Math.sin(ini.latitude * Math.PI / 180.0)* Math.sin(fin.latitude * Math.PI / 180.0)
                + Math.cos(ini.latitude * Math.PI / 180.0)* Math.cos(fin.latitude * Math.PI / 180.0)
                * Math.cos(theta * Math.PI / 180.0);

        // Rounding can push the cosine slightly above 1 for identical or very close points; acos
        // then gives NaN, which the check below replaces with 0.001 km.
        dist = Math.acos(dist);
        dist = dist * 180.0 / Math.PI;
        // Degrees to nautical miles (60 per degree), then to statute miles (1.1515), then to
        // kilometres (1.609344). For example, two points 0.01 degrees of latitude apart give 0.01
        // * 60 * 1.1515 * 1.609344 ≈ 1.112 km.
        dist = dist * 60 * 1.1515 * 1.609344;

        //Only if there is a NaN
        if (Double.isNaN(dist)) {
            dist = 0.0010;
        }

        return (dist);


    }
    /**
     * Both strings must match yyyy-MM-dd HH:mm:ss, and the result is fecTermino minus fecInicio as
     * {days, hours, minutes, seconds}; 90061000 ms gives {1, 1, 1, 1}. A later fecInicio gives
     * negative parts, since Java % keeps the sign. A parse failure leaves all four at zero.
     */
    public long[] getDifferenceBetweenTwoDates(String fecInicio, String fecTermino){

        long[] date = new long[4];//dias,horas,minutos,segundos
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        try {
            Date date1 = format.parse(fecInicio);
            Date date2 = format.parse(fecTermino);
            long difference = date2.getTime() - date1.getTime();
            long segundos = (difference / 1000) % 60;
            long minutos = (difference / (60 * 1000)) % 60;
            long horas = (difference / (60 * 60 * 1000)) % 24;
            long dias = difference / (24 * 60 * 60 * 1000);
            date[0] = dias;
            date[1] = horas;
            date[2] = minutos;
            date[3] = segundos;
        } catch (Exception e) {
            e.printStackTrace();

        }

        return date;
    }
    /**
     * Returns 1 when the first assigned row has "2" in column 15, lies within LIMITE_DISTANCIA and
     * starts in under 30 minutes. For any other column-15 value it returns the number parsed from
     * ps[0]. It returns 0 when there is no row, a limit fails, or any exception occurs.
     */
    public int enDomicilioProximoServicio(String unidad,String operador,Location miposicion){
        int res=0;
        String texto = funciones.misAsignados(unidad);
        try {
            respuesta.parsea(texto);
            if (respuesta.ndatos > 0) {
                String[] ps = respuesta.datos[0];
                if (ps[15].equals("2")) {

                    // Service coordinates come from columns 6 and 7; a non-numeric value throws,
                    // and the outer catch returns 0.
                    double distKM = getDistanceBetweenLatLongs_Kilometers(new LatLng(miposicion.getLatitude(), miposicion.getLongitude()), new LatLng(Double.parseDouble(ps[6]), Double.parseDouble(ps[7])));

                    // The service start is ps[3] and ps[4] joined by a space, so together they
                    // must form yyyy-MM-dd HH:mm:ss for the difference below to parse.
                    String ahora = "", feServ =  ps[3] + " " + ps[4];
                    try {
                        String fecServidor;
                        DatosSW d = new DatosSW();
                        // Server time is the third column of the first row of infoRelevante; any
                        // failure here, including an empty reply, falls back to the phone clock.
                        d.parsea(funciones.infoRelevante());
                        fecServidor = d.datos[0][2];

                        ahora = fecServidor;
                        Log.i("Home", "Obtenemos fecha y hora del servidor: " + fecServidor);
                    } catch (Exception e) {

                        DateFormat mdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        java.util.Date date = new java.util.Date();
                        ahora = mdformat.format(date);
                        Log.i("Home", "Obtenemos fecha y hora del telefono: " + ahora);
                    }

                    // Now comes first and the service time second, so a service 25 minutes ahead
                    // gives {0, 0, 25, s}.
                    long[] distTm = getDifferenceBetweenTwoDates(ahora, feServ);

                    if (distKM * 1000 <= LIMITE_DISTANCIA) {


                        // Only the minute part is tested, so days and hours must both be zero. A
                        // start already 10 minutes past gives -10, which also passes. A failed
                        // date parse gives all zeros, which passes too.
                        if ((distTm[0] == 0) && (distTm[1] == 0)) {


                            if (distTm[2] < 30) {
                                res = 1;
                            } else {
                                Log.i("Home", "proximo servicio: " + distKM + "Km " + distTm[0] + "dias " + distTm[1] + "hrs " + distTm[2] + "min ");
                            }
                        } else {
                            Log.i("Home", "proximo servicio: " + distKM + "Km " + distTm[0] + "dias " + distTm[1] + "hrs " + distTm[2] + "min ");
                        }
                    } else {
                        Log.i("Home", "proximo servicio: " + distKM + "Km " + distTm[0] + "dias " + distTm[1] + "hrs " + distTm[2] + "min ");
                    }
                } else {
                    Log.i("Home", "YA ESTABA EN DOMICILIO");
                    res = Integer.parseInt(ps[0]);
                }
            } else {
                Log.i("Home", "no hay servicios asignados");

            }
        }catch (Exception e){
            // Ante cualquier error se regresa el valor por defecto
        }


        return  res;
    }

    public void guaraOffline(Context context,String unidad,String operador,Location miposicion){

        OperadoresSQLite osq = null;
        try {
            osq = new OperadoresSQLite(context);
            String[][] servicios = osq.obtenserviciosLocales();


            // One array serves every service, and each pass overwrites all six slots before its
            // insert.
            String[] da = new String[]{"", "", "", "", "", ""};
            if (servicios != null) {

                for (int i = 0; i < servicios.length; i++) {


                    da[0] = servicios[i][0];
                    da[1] = miposicion.getLatitude() + "";
                    da[2] = miposicion.getLongitude() + "";
                    Date date = new Date();
                    da[3] = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                    da[4] = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);

                    da[5] = servicios[i][1];
                    if (osq.puedoInsertarCoordenada(da[0], da[1], da[2])) {
                        osq.insertaCoordenadasServicio(da);

                        Log.i("Home", "guardado local de coordenas a partir de ABORDO " + da[0] + " ");
                    } else {
                        Log.i("Home", "No se ha permitido el guardado de coordenadas locales.");
                    }
                }
            }

            osq.cerrar();
        } catch (Exception e) {
            // osq is null here only when the OperadoresSQLite constructor itself threw.
            if (osq != null)
                osq.cerrar();
        }
    }

    /**
     * Stores one coordinate row and returns true when the local store is marked on board, or when
     * the first assigned row has "11" or "21" in column 15. The local flag takes priority and
     * supplies the id through servicioAbordo. Returns false when nothing qualifies,
     * puedoInsertarCoordenada refuses the row, or an exception occurs.
     */
    public boolean abordoServicio(Context context,String unidad,String operador,Location miposicion){
        boolean res=false;
        OperadoresSQLite osq = null;
        try {
            osq = new OperadoresSQLite(context);

            boolean abordoLocal = osq.marcadoAbordo();

            String texto = funciones.misAsignados(unidad);
            respuesta.parsea(texto);


            if (abordoLocal || respuesta.ndatos > 0) {


                String[] ps = null;
                if (!texto.equals("error")) {
                    if (respuesta.ndatos > 0) {
                        ps = respuesta.datos[0];
                    }
                }
                // When abordoLocal is true the || short-circuits, so ps[15] is not read even if ps
                // stayed null.
                if (abordoLocal || (ps[15].equals("11") || ps[15].equals("21"))) {
                    String[] da = new String[]{"", "", "", "", "", ""};
                    if (abordoLocal) {
                        da[0] = "" + osq.servicioAbordo();


                    } else {
                        da[0] = ps[0];
                    }
                    da[1] = miposicion.getLatitude() + "";
                    da[2] = miposicion.getLongitude() + "";
                    Date date = new Date();
                    da[3] = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                    da[4] = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date);

                    // The last column holds queEscala for whichever id was chosen above.
                    da[5] = funciones.queEscala(da[0]) + "";
                    if (osq.puedoInsertarCoordenada(da[0], da[1], da[2])) {
                        osq.insertaCoordenadasServicio(da);
                        Log.i("Home", "guardado local de coordenas a partir de ABORDO " + da[0] + " ");
                        res=true;
                    } else {
                        res=false;
                        Log.i("Home", "No se ha permitido el guardado de coordenadas locales.");
                    }


                } else {


                    Log.i("Home", "no hay servicios asignados");

                }
            }

            osq.cerrar();
        } catch (Exception e) {
            if (osq != null)
                osq.cerrar();
        }
        return res;
    }

    public String idDelegacion(String del){
        String res="2488";
        return res;
    }

    public String idColonia(String del,String col){
        String res="82022";
        return  res;
    }

}
