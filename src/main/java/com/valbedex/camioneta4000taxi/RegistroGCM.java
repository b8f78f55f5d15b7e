package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registro del telefono en GCM. El id de registro se guarda junto con la version de la app en las
 * preferencias de nombre MainActivity.class.getSimpleName() (llaves "registration_id" y
 * "appVersion"); "appVersion" tambien es la version de la base de datos local (OperadoresSQLite,
 * GCMIntentService), por eso siempre se guarda positiva.
 */
public class RegistroGCM {
	// Aqui va el sender id (numero de proyecto de GCM) del proyecto
	static final String SENDER_ID = "000000000000";
	static final String PROPERTY_REG_ID = "registration_id";
	static final String PROPERTY_APP_VERSION = "appVersion";

	private Context context;

	public RegistroGCM(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Guarda de inmediato la version de la app y, si no hay id de registro valido para esta
	 * version, lo pide a GCM en un hilo aparte y lo guarda al recibirlo.
	 */
	public void ejecutaRegistro() {
		final int version = versionApp();
		boolean registrado = !getRegistrationId().equals("");
		getPreferencias().edit().putInt(PROPERTY_APP_VERSION, version).commit();
		if (registrado) {
			Log.d("GCM", "Ya registrado en GCM");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					String regid = gcm.register(SENDER_ID);
					guardaRegistrationId(regid, version);
					Log.d("GCM", "Registrado en GCM: " + regid);
				} catch (IOException e) {
					Log.d("GCM", "Error al registrar en GCM: " + e);
				}
			}
		}, "RegistroGCM").start();
	}

	/**
	 * El id de registro guardado, o "" si no hay o si se guardo con otra version de la app
	 * (al actualizarse la app hay que registrarse de nuevo).
	 */
	public String getRegistrationId() {
		SharedPreferences prefs = getPreferencias();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.equals("")) {
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		if (registeredVersion != versionApp()) {
			Log.d("GCM", "Cambio la version de la app");
			return "";
		}
		return registrationId;
	}

	private void guardaRegistrationId(String regId, int version) {
		getPreferencias().edit()
				.putString(PROPERTY_REG_ID, regId)
				.putInt(PROPERTY_APP_VERSION, version)
				.commit();
	}

	private SharedPreferences getPreferencias() {
		return context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	/** versionCode de la app; 1 si no se puede leer o no es positivo (la base de datos pide >= 1) */
	private int versionApp() {
		int version = 0;
		try {
			version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("GCM", "No se pudo leer la version de la app: " + e);
		}
		return (version > 0) ? version : 1;
	}
}
