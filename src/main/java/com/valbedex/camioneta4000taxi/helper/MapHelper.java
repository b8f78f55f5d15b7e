package com.valbedex.camioneta4000taxi.helper;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valbedex.camioneta4000taxi.ServicioWeb;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Dibuja rutas sobre un GoogleMap. Todo se llama desde el hilo de la UI y la ruta por calles se
 * pide en ese momento a ServicioWeb.getRoutesGoogle (JSON de Google Directions).
 * El Activity que reciben los metodos no se usa: todo corre ya en el hilo de la UI.
 * El boolean "dibujar" dice si se dibuja la ruta; en false el metodo no hace nada.
 */
public class MapHelper {
	// Ruta por calles de Google en azul, ruta recorrida (dibujaRutaManual) en rojo
	static final int COLOR_RUTA = Color.BLUE;
	static final int COLOR_RUTA_MANUAL = Color.RED;
	static final float ANCHO_RUTA = 8f;
	// Zoom cuando solo hay una marca
	private static final float ZOOM_UN_PUNTO = 15f;
	// Ancho del mapa en dp a zoom 0, y el que se supone a la vista al encuadrar los puntos
	private static final double MUNDO_DP = 256, VISTA_DP = 300;

	private GoogleMap mapa;
	// Ultima ruta de dibujaRutaManual; se reemplaza en cada llamada
	private Polyline rutaManual = null;

	public MapHelper(GoogleMap mapa) {
		this.mapa = mapa;
	}

	/** Dibuja la ruta por calles de desde a hasta y encuadra la camara sobre los dos puntos */
	public void drawRoutePath(Activity activity, LatLng desde, LatLng hasta, boolean dibujar) {
		if (!dibujar) return;
		dibujaRutaGoogle(desde, hasta);
		encuadra(new LatLng[]{desde, hasta});
	}

	/**
	 * Dibuja un tramo por calles de desde a hasta y encuadra la camara sobre todas las marcas no
	 * nulas (posicion actual, origen, pickups con coordenadas y destino). Los marcadores de cada
	 * parada los pone quien llama.
	 */
	public void drawRoutePath2(Activity activity, LatLng desde, LatLng hasta, boolean dibujar, LatLng[] marks) {
		if (!dibujar) return;
		dibujaRutaGoogle(desde, hasta);
		encuadra(marks);
	}

	/**
	 * Dibuja la ruta recorrida: inicio, los waypoints ({lat, lon} en texto) y fin, en ese orden.
	 * Quita la que dibujo la llamada anterior. Los waypoints que no se puedan leer se omiten.
	 */
	public void dibujaRutaManual(Activity activity, LatLng inicio, LatLng fin, boolean dibujar, String[][] waypoints) {
		if (!dibujar) return;
		List<LatLng> puntos = new ArrayList<LatLng>();
		agrega(puntos, inicio);
		if (waypoints != null) {
			for (String[] wp : waypoints) {
				try {
					agrega(puntos, new LatLng(Double.parseDouble(wp[0]), Double.parseDouble(wp[1])));
				} catch (RuntimeException e) {
					Log.i("RUTA", "Waypoint omitido: " + e);
				}
			}
		}
		agrega(puntos, fin);
		if (rutaManual != null) {
			rutaManual.remove();
			rutaManual = null;
		}
		if (puntos.size() > 1) {
			rutaManual = mapa.addPolyline(new PolylineOptions()
					.add(puntos.toArray(new LatLng[puntos.size()]))
					.color(COLOR_RUTA_MANUAL).width(ANCHO_RUTA));
		}
	}

	// Agrega el punto si no es nulo ni igual al anterior (el primer waypoint suele ser el inicio)
	private static void agrega(List<LatLng> puntos, LatLng p) {
		if (p == null) return;
		if (!puntos.isEmpty() && puntos.get(puntos.size() - 1).equals(p)) return;
		puntos.add(p);
	}

	private void dibujaRutaGoogle(LatLng desde, LatLng hasta) {
		if (desde == null || hasta == null) return;
		String json = new ServicioWeb(1).getRoutesGoogle(
				Double.toString(desde.latitude), Double.toString(desde.longitude),
				Double.toString(hasta.latitude), Double.toString(hasta.longitude));
		List<LatLng> puntos = leeRuta(json);
		if (puntos == null || puntos.size() < 2) {
			Log.i("RUTA", "No se obtuvo la ruta de Google: " + json);
			return;
		}
		mapa.addPolyline(new PolylineOptions()
				.add(puntos.toArray(new LatLng[puntos.size()]))
				.color(COLOR_RUTA).width(ANCHO_RUTA));
	}

	/**
	 * Puntos de la primera ruta del JSON de Directions: su overview_polyline si viene, si no el
	 * inicio y el fin de su primer tramo. null si el texto no trae ruta ("error", sin routes...).
	 */
	static List<LatLng> leeRuta(String json) {
		try {
			JSONObject ruta = new JSONObject(json).getJSONArray("routes").getJSONObject(0);
			JSONObject tramo = ruta.getJSONArray("legs").getJSONObject(0);
			JSONObject overview = ruta.optJSONObject("overview_polyline");
			String codificada = (overview != null) ? overview.optString("points", "") : "";
			if (!codificada.equals("")) {
				return decodificaPolyline(codificada);
			}
			List<LatLng> puntos = new ArrayList<LatLng>();
			puntos.add(punto(tramo.getJSONObject("start_location")));
			puntos.add(punto(tramo.getJSONObject("end_location")));
			return puntos;
		} catch (JSONException e) {
			return null;
		} catch (RuntimeException e) {
			// null u otro texto que no es JSON, o una polyline mal codificada
			return null;
		}
	}

	private static LatLng punto(JSONObject o) throws JSONException {
		return new LatLng(o.getDouble("lat"), o.getDouble("lng"));
	}

	/** Decodifica el formato de polyline codificada de Google (coordenadas * 1e5, en base 64) */
	static List<LatLng> decodificaPolyline(String codificada) {
		List<LatLng> puntos = new ArrayList<LatLng>();
		int i = 0, lat = 0, lng = 0;
		while (i < codificada.length()) {
			int[] r = siguienteValor(codificada, i);
			lat += r[0];
			r = siguienteValor(codificada, r[1]);
			lng += r[0];
			i = r[1];
			puntos.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return puntos;
	}

	// Lee un valor a partir de la posicion i; regresa {valor, posicion siguiente}
	private static int[] siguienteValor(String s, int i) {
		int resultado = 0, corrimiento = 0, b;
		do {
			b = s.charAt(i++) - 63;
			resultado |= (b & 0x1f) << corrimiento;
			corrimiento += 5;
		} while (b >= 0x20);
		int valor = ((resultado & 1) != 0) ? ~(resultado >> 1) : (resultado >> 1);
		return new int[]{valor, i};
	}

	/** Centra la camara en las marcas no nulas con un zoom en que quepan todas */
	private void encuadra(LatLng[] marks) {
		if (marks == null) return;
		double latMin = 90, latMax = -90, lonMin = 180, lonMax = -180;
		int n = 0;
		for (LatLng m : marks) {
			if (m == null) continue;
			latMin = Math.min(latMin, m.latitude);
			latMax = Math.max(latMax, m.latitude);
			lonMin = Math.min(lonMin, m.longitude);
			lonMax = Math.max(lonMax, m.longitude);
			n++;
		}
		if (n == 0) return;
		LatLng centro = new LatLng((latMin + latMax) / 2, (lonMin + lonMax) / 2);
		double extension = Math.max(latMax - latMin, lonMax - lonMin);
		float zoom = Math.min(ZOOM_UN_PUNTO, mapa.getMaxZoomLevel());
		if (extension > 0) {
			// Grados que se ven a lo ancho a zoom z: 360 * VISTA_DP / (MUNDO_DP * 2^z)
			double z = Math.log(360 * VISTA_DP / (MUNDO_DP * extension)) / Math.log(2);
			zoom = (float) Math.max(mapa.getMinZoomLevel(), Math.min(mapa.getMaxZoomLevel(), Math.floor(z)));
		}
		mapa.moveCamera(CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder().target(centro).zoom(zoom).build()));
	}
}
