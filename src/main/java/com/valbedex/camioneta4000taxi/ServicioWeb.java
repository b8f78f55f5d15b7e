package com.valbedex.camioneta4000taxi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Llamadas sincronas al servidor de la empresa. Cada metodo regresa la respuesta en cuanto llega;
 * ninguno lanza excepciones: ante una falla los procesos regresan 0 y los textos "error".
 */
public class ServicioWeb {
	/** Direccion del servidor; la propiedad del sistema "servidor.url" la cambia. */
	public static String servidor(){
		return System.getProperty("servidor.url", "http://203.0.113.10");
	}
	
	private int codigoSistema;
	
	public ServicioWeb(){
		this(1);
	}
	
	public ServicioWeb(int codigo){
		codigoSistema = codigo;
	}
	
	/**Ejecuta un proceso que regresa un numero; 0 si el servidor no contesto un numero*/
	public int ejecutaProceso(List<NameValuePair> params){
		try {
			return Integer.parseInt(ejecutaProcesoComplejo(params).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	/**Ejecuta un proceso que regresa texto (DatosSW o JSON)*/
	public String ejecutaProcesoComplejo(List<NameValuePair> params){
		List<NameValuePair> vars = new ArrayList<NameValuePair>(params);
		vars.add(new BasicNameValuePair("sistema", codigoSistema + ""));
		return envia("/sw/ws.php", vars);
	}
	
	/**Consulta; cada ? de sql toma el valor que le sigue en orden (p1, p2, ...)*/
	public String select(String sql, String... valores){
		return envia("/sw/select.php", sentencia(sql, valores));
	}
	
	public String insert(String sql, String... valores){
		return envia("/sw/insert.php", sentencia(sql, valores));
	}
	
	private static List<NameValuePair> sentencia(String sql, String[] valores){
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("sql", sql));
		for (int i = 0; i < valores.length; i++)
			vars.add(new BasicNameValuePair("p" + (i + 1), valores[i]));
		return vars;
	}
	
	/**Rutas de manejo entre dos puntos, en el formato JSON de Google Directions*/
	public String getRoutesGoogle(String latOrigen, String lonOrigen, String latDestino, String lonDestino){
		return ejecuta(new HttpGet(servidor() + "/maps/api/directions/json?origin=" + latOrigen + "," + lonOrigen
				+ "&destination=" + latDestino + "," + lonDestino + "&alternatives=true"));
	}
	
	/**Envia el JSON a la pasarela de pago (Bill Pocket) con la operacion dada*/
	public String ejecutaConexionBP(String json, String metodo){
		HttpPost post = new HttpPost(servidor() + "/bp/" + metodo);
		post.setEntity(new StringEntity(json, "UTF-8"));
		post.setHeader("Content-Type", "application/json");
		return ejecuta(post);
	}
	
	public String ejecutaConexionBP(String json){
		return ejecutaConexionBP(json, "performPayment");
	}
	
	private String envia(String ruta, List<NameValuePair> vars){
		HttpPost post = new HttpPost(servidor() + ruta);
		try {
			post.setEntity(new UrlEncodedFormEntity(vars, "UTF-8"));
		} catch (IOException e) {
			return "error";
		}
		return ejecuta(post);
	}
	
	private String ejecuta(HttpUriRequest peticion){
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpResponse response = httpclient.execute(peticion);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
