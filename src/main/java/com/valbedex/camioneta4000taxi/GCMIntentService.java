/*
 * Handles each incoming push message: a data message always becomes a status-bar notification, and
 * if the local APPData row shows the user on the home screen, the message may also be spoken
 * aloud. hayQueManejar must run before manejarNotificacion, because it is what fills mc, unidad
 * and ddonde from the database. Speech goes through hablaNotificacion, which stores the text in
 * toSpeak for the engine's init callback to read.
 */
package com.valbedex.camioneta4000taxi;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Locale;

public class GCMIntentService extends IntentService {
	/**
	 * Every notify call uses this one id, so a new message replaces the one already in the status
	 * bar.
	 */
	private static final int NOTIF_ALERTA_ID = 1;
	/**
	 * Stays null until hayQueManejar finds the home flag set; manejarNotificacion chooses its
	 * branch by this.
	 */
	MainCore mc=null;
	DatosSW dsw=new DatosSW();
	int ddonde;
	String unidad;
	TextToSpeech ttobj;
	String toSpeak;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Bundle extras = intent.getExtras();
		if (!extras.isEmpty()) { 
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				mostrarNotificacion(extras);
				if(hayQueManejar())
					manejarNotificacion(extras);
			}
		}
		// Reached on every path, including empty extras and non-message types, so the wakeful hold
		// on this intent is always ended.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void mostrarNotificacion(Bundle ext) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder; 
		// There are two payload shapes. Without "message", the keys title, msg1, msg2, ticker and
		// num are used. With "message", the text comes from that key, the ticker is fixed and
		// msgcnt gives the number.
		if(!ext.containsKey("message")){ 
			mBuilder = new NotificationCompat.Builder(this) 
				.setSmallIcon(R.drawable.ic_launcher) 
				.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
				.setContentTitle(ext.getString("title"))
				.setContentText(ext.getString("msg1"))
				.setSubText(ext.getString("msg2"))
				.setTicker(ext.getString("ticker"))
				.setNumber(Integer.parseInt(ext.getString("num")))
				.setAutoCancel(true);
		}else{
			mBuilder = new NotificationCompat.Builder(this) 
				.setSmallIcon(R.drawable.ic_launcher) 
				.setLargeIcon(((BitmapDrawable)getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
				.setContentTitle(ext.getString("title"))
				.setContentText(ext.getString("message"))
				.setTicker("4000-TAXI")
				.setNumber(Integer.parseInt(ext.getString("msgcnt")))
				.setAutoCancel(true);
		}
		Intent notIntent = new Intent(this, MainActivity.class);
		notIntent.putExtra("extras", ext);
		// FLAG_CANCEL_CURRENT makes the tap intent carry this message's bundle instead of an
		// earlier one's.
		PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent,PendingIntent.FLAG_CANCEL_CURRENT); 
		mBuilder.setContentIntent(contIntent);
		Notification note = mBuilder.build();
		// Vibration and sound are added to the built notification's defaults rather than set on
		// the builder.
		note.defaults |= Notification.DEFAULT_VIBRATE;
		note.defaults |= Notification.DEFAULT_SOUND;
		mNotificationManager.notify(NOTIF_ALERTA_ID, note);
	}
	
	private void manejarNotificacion(Bundle ext){
		OperadoresSQLite osq=new OperadoresSQLite(getApplicationContext());
		if(mc!=null){
	 		dsw.parsea(mc.obtenMensajes(unidad));
	 		if(dsw.ndatos>0){ 
	 			// Reads the status from column 5 of the first row. It is spoken only when above 1
	 			// and not 31, so 1 and 31 stay silent while 2 is read aloud.
	 			int st=Integer.parseInt(dsw.datos[0][5]); 
	 			if(st>1 && st!=31)
	 				if(!ext.containsKey("message")) {
	 					toSpeak=ext.getString("msg1")+" "+ext.getString("msg2");
	 					hablaNotificacion();
	 				}else{
		 				toSpeak=ext.getString("message");
	 					hablaNotificacion();
	 				}
	 			// A "domicilio" value of "1" marks the notification as -1; otherwise the row count
	 			// is stored, e.g. 3 rows gives 3.
	 			if(ext.containsKey("domicilio")&& ext.getString("domicilio").equals("1"))
	 				osq.marcaNotificacion(-1);
	 			else
	 				osq.marcaNotificacion(dsw.ndatos);
	 		}else{
	 			// With no rows, the mark is 0, and speech depends only on the "voz" flag.
	 			osq.marcaNotificacion(0);
	 			if(ext.containsKey("voz") && ext.getString("voz").equals("si")) {
	 				toSpeak=ext.getString("message");
	 				hablaNotificacion();
	 			}
	 		}
	 		osq.cerrar();
		}else{
			// Without a home session, only "voz" equal to "si" leads to speech of the "message"
			// text.
			if(ext.containsKey("voz") && ext.getString("voz").equals("si")) {
 				toSpeak=ext.getString("message");
 				hablaNotificacion();
 			}
		}
	}
	
	/**
	 * The engine starts asynchronously, so toSpeak is read when onInit fires, not when this method
	 * is called.
	 */
	private void hablaNotificacion(){
		ttobj=new TextToSpeech(getApplicationContext(), 
				new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR && ttobj!=null){
					ttobj.setLanguage(Locale.getDefault());			
					ttobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
				}				
			}
		});		
	}
	
	private boolean hayQueManejar(){
		boolean res=false;
		final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// Reuses the version saved under MainActivity's preferences as the database version,
		// falling back to Integer.MIN_VALUE when none is stored.
		int registeredVersion = prefs.getInt("appVersion",Integer.MIN_VALUE);
		OperadoresSQLiteHelper usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, registeredVersion);
		SQLiteDatabase db = usdbh.getReadableDatabase();
		if (db != null){
			Cursor c=db.rawQuery("SELECT ddo, home, unidad FROM APPData WHERE id=1", null);
			if(c.getCount()>0){
				c.moveToFirst();
				// Only a home column equal to 1 counts. The ddo and unidad columns are then kept,
				// and a MainCore is built from ddo.
				if(c.getInt(1)==1){
					ddonde=c.getInt(0);
					unidad=c.getString(2);
					mc=new MainCore(ddonde);
					res=true;
				}
			}
			c.close();
			db.close();
		}
		return res;
	}
}
