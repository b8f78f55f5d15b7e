package com.valbedex.camioneta4000taxi;

import android.app.Activity;

/**
 * Base activity. Subclasses override despuesDeConsultar to receive ConsultaServidor replies.
 */
public class ActivityCibox extends Activity {

    /**En esta funcion se brinda el resultado de la consulta al servidor*/
    public void despuesDeConsultar(String clave, String res){}

}
