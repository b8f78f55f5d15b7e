package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Consulta el estado de la red al momento de cada llamada (requiere ACCESS_NETWORK_STATE).
 * Cada consulta es barata: solo lee el estado que ya tiene el ConnectivityManager.
 */
public class Conectividad {
	private ConnectivityManager cm;

	public Conectividad(Context context) {
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** true cuando hay alguna red conectada (wifi, datos moviles u otra) */
	public boolean verificaConexion() {
		if (cm == null) return false;
		NetworkInfo activa = cm.getActiveNetworkInfo();
		return activa != null && activa.isConnected();
	}

	/** true cuando la red wifi esta conectada */
	public boolean conectadoWifi() {
		return conectada(ConnectivityManager.TYPE_WIFI);
	}

	/** true cuando la red de datos moviles esta conectada */
	public boolean conectadoRedMovil() {
		return conectada(ConnectivityManager.TYPE_MOBILE);
	}

	private boolean conectada(int tipo) {
		if (cm == null) return false;
		NetworkInfo info = cm.getNetworkInfo(tipo);
		return info != null && info.isConnected();
	}
}
