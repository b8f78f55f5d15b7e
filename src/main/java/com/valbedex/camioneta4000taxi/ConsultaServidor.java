/*
 * Sends form-encoded POST requests and hands the reply back to an ActivityCibox. ejecutar starts
 * the inner AsyncTask, whose background thread calls consultar and stores the body in resultado.
 * It then posts despuesDeConsultar(claveFin, reply) to the activity's UI thread. url and variables
 * must be set, by the four-argument constructor or the setters, before ejecutar runs.
 */
package com.valbedex.camioneta4000taxi;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConsultaServidor
{
    private ActivityCibox contexto;
    private Consultar objetoConsultar;
    private String url;
    private ArrayList<NameValuePair> variables;
    private String claveFin;
    private String resultado;

    public ConsultaServidor(ActivityCibox contex)
    {
        contexto = contex;
        // One AsyncTask is built per ConsultaServidor, and an AsyncTask can execute only once, so
        // calling ejecutar a second time on the same object throws IllegalStateException.
        objetoConsultar = new Consultar(contexto);
    }

    public ConsultaServidor(ActivityCibox contex, String u, ArrayList<NameValuePair> vars, String clv)
    {
        contexto = contex;
        url = u;
        variables = vars;
        claveFin = clv;
        objetoConsultar = new Consultar(contexto);
    }

    /**Esta funcion lanza un nuevo hilo de ejecucion*/
    public void ejecutar()
    {
        objetoConsultar.execute();
    }

    /**
     * Stays null until the background thread has finished consultar; once the callback runs, the
     * value is known to be set.
     */
    public String getResultado()
    {
        return this.resultado;
    }

    public void setUrl(String u)
    {
        this.url = u;
    }

    public void setVariables(ArrayList<NameValuePair> vars)
    {
        this.variables = vars;
    }

    /**Esta función manda llamar a un servicio web y obtiene un valor mediante el método post*/
    private String consultar(ArrayList<NameValuePair> variables)
    {
        // Returned unchanged when the encoding, protocol or I/O exceptions below are caught, so
        // callers see "E01" instead of a reply body.
        String res = "E01";

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try
        {
            httppost.setEntity(new UrlEncodedFormEntity(variables));
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            res = EntityUtils.toString(entity);
        }
        catch(UnsupportedEncodingException e){ e.printStackTrace(); }
        catch(ClientProtocolException e){ e.printStackTrace(); }
        catch(IOException e){ e.printStackTrace(); }

        return res;
    }


    class Consultar extends AsyncTask<String,String,String>
    {
        private ActivityCibox context;
        private String res;

        Consultar(ActivityCibox context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params )
        {
            res = consultar(variables);
            // Written on the background thread before the callback is queued, so
            // despuesDeConsultar can also read it through getResultado.
            resultado = res;

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    context.despuesDeConsultar(claveFin, res);
                }
            });

            // onPostExecute is not used; the result travels through the callback and getResultado.
            return null;
        }
    }
}
