/*
 * Plain stand-in for Google Play services, written for this project (not Google's code).
 * It only keeps what it is given and sends nothing; only the members the app calls are here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Push registration with no push service behind it: register() answers at once a registration
 * id computed from the app's package and the sender ids, the same one every time.
 */
public class GoogleCloudMessaging {
	/** Message type of an ordinary push. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** "APA91-" + package name + "-" + a hash of the sender ids; IOException without a sender id. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		StringBuilder remitentes = new StringBuilder();
		for (String id : senderIds) {
			if (id == null || id.length() == 0) {
				throw new IOException("INVALID_SENDER");
			}
			if (remitentes.length() > 0) remitentes.append(',');
			remitentes.append(id);
		}
		return "APA91-" + context.getPackageName() + "-"
				+ Integer.toHexString(remitentes.toString().hashCode());
	}

	/** MESSAGE_TYPE_MESSAGE when the intent's "message_type" extra is absent or "gcm", else that extra. */
	public String getMessageType(Intent intent) {
		String tipo = intent.getStringExtra("message_type");
		return (tipo == null) ? MESSAGE_TYPE_MESSAGE : tipo;
	}
}
