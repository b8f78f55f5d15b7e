/*
 * Startup screen. onCreate checks connectivity, accelerometer, GPS provider, the separate GPS
 * helper app and free storage; each failed check sets error and shows a dialog that finishes the
 * activity. While error is still false it registers for push messages. It then reads the saved
 * server selector from APPData, acts on push-driven extras, requests the platform text-to-speech
 * data check and calls checaLogeo("auto"). checaLogeo compares versions and jumps to MenuRutas
 * when APPData holds a session. The two buttons either choose a sign-up screen or retry
 * checaLogeo, which may then open LoginOperador.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MainActivity extends ActivityCibox implements View.OnClickListener {
	/*Variables para registro de GCM*/
	RegistroGCM registroGCM;
	MainCore funciones;
	/**
	 * Set by a failed startup check or a logout; once true, checaLogeo opens no screen at all.
	 */
	boolean error=false;
	/**
	 * Server selector loaded from APPData.ddo; stays 0 when no row exists, and the
	 * registered-driver button turns 0 into 1 before checking the login.
	 */
	int ddonde=0;
	int registeredVersion=1;
	LogApp cbxlog=new LogApp();
	UITimer timerServicio;
	AuxMethods am;
	String unidad, operador;
	OperadoresSQLiteHelper usdbh;
	SQLiteDatabase db;

	/**
	 * Request code tying the TTS data check started in onCreate to onActivityResult.
	 */
	private int MY_DATA_CHECK_CODE = 33;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Conectividad checaConexion = new Conectividad(this);
		// The three device checks are nested, so only the first failing one shows a dialog. The
		// helper app and storage checks below run regardless and can add more dialogs.
		if (!checaConexion.verificaConexion()) {
			error = true;
			Dialogo("Conexión a Internet",
					"Debe estar conectado a internet para poder usar esta aplicación.");
		} else {
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
				error = true;
				Dialogo("Acelerómetro",
						"Este dispositivo no cuenta con un acelerómetro.");
			} else {
				final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					error = true;
					Dialogo("GPS",
							"El GPS o servicios de localización deben estar activados para usar esta aplicación.");
				}
			}
		}
		
		

		// Here a missing helper app counts as an error, unlike in LoginOperador. That blocks push
		// registration and any automatic navigation.
		if (!isAppInstalled("com.ex.jo.jogpstracking")) {
			error = true;
			final String appPackageName = "com.ex.jo.jogpstracking";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ appPackageName));
			startActivity(intent);
			Dialogo("GPS",
					"Se requiere tener instalada la app GPS Ubicacion Coordenadas para mejorar el rendimiento del gps, instalala.");
		}else{
			// A null launch intent throws inside the try and shows the dialog without setting
			// error.
			try{
				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.ex.jo.jogpstracking");
				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(LaunchIntent);
			}catch(Exception e){
				Dialogo("GPS",
						"Se requiere tener isntalada la app GPS Ubicacion Coordenadas para mejorar el rendimiento del gps, instalala.");
			}
		}

		if (error == false) {
			Log.d("GCM", "Inicio el regisgro GCM");
			registroGCM = new RegistroGCM(this);
			registroGCM.ejecutaRegistro();
		}
		/* Obtener espacio libre y preguntar si es suficeinte */
		try {

			// Free bytes are block size times free blocks, multiplied in double so the int values
			// cannot overflow, then divided by 1048576. For example, 4096-byte blocks times 1500
			// free is 6,144,000 bytes, which gives 5, below 7, so the check fails.
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
					.getPath());
			double sdAvailSize = (double) stat.getBlockSize()
					* stat.getFreeBlocks();
			long megAvailable = (long) sdAvailSize / 1048576;
			System.out.println("Megs :" + megAvailable);
			Log.i("espacio", "Megs :" + megAvailable);
			if (megAvailable < 7) {
				error = true;
				Dialogo("Almacenamiento",
						"El dispositivo debe contar con al menos 7MB de espacio libre.");
			}

		} catch (Exception ex) {
			// A failure reading storage is sent to the server log and does not set error.
			cbxlog.reportaIncidencia(ex,
					"MainActivity.java fallaron las funciones para ver espacio disponible");
			ex.printStackTrace();
		}
		
		SharedPreferences prefs = this.getSharedPreferences(
				MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		
		Button btn_op_nuevo=(Button)findViewById(R.id.btn_op_nuevo);
		btn_op_nuevo.setOnClickListener(this);
		Button btn_op_registrado=(Button)findViewById(R.id.btn_op_registrado);
		btn_op_registrado.setOnClickListener(this);
		
		// Opens the database at the stored appVersion, or 1 if none, only to read the saved server
		// selector.
		usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, (registeredVersion > 0) ? registeredVersion : 1);
		db = usdbh.getReadableDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("SELECT ddo FROM APPData WHERE id=1", null);
			if (c.getCount() > 0) {
				c.moveToFirst();			
				ddonde = c.getInt(0);
				Log.d("SQLite", "DDonde: " + ddonde);
			} 
			c.close();
			db.close();
		}
		
		
		
		am=new AuxMethods(1);
		
		// Push data arrives wrapped in a nested "extras" bundle; only the first matching key in
		// this chain is handled.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("extras")){
				extras = extras.getBundle("extras");
				// Logout clears the stored session through OperadoresSQLite and sets error so
				// checaLogeo won't open MenuRutas; the dialog then finishes the activity.
				if(extras.containsKey("logout") && extras.getString("logout").equals("si")){
					error = true;
					OperadoresSQLite osq = new OperadoresSQLite(this);
					osq.logout();
					osq.cerrar();
					Dialogo("Logout", "Tu sesion ha sido revocada.");
				}else if(extras.containsKey("fotos") && extras.getString("fotos").equals("si")){
					// The activity is finished before NuevoOperadorActivity3 is started with the
					// operator id from the extras.
					String op=extras.getString("op");
					Intent act=new Intent(this, NuevoOperadorActivity3.class);
					act.putExtra("id", op);
					finish();
					startActivity(act);
				}else if(extras.containsKey("dictamen")){
					String msg = extras.getString("dictamen");
					Dialogo2("Dictamen", msg);
				}else if(extras.containsKey("credenciales")){
					String msg = extras.getString("credenciales");
					Dialogo2("Credenciales", msg);
				}
			}
		}
		
		// StrictMode defaults take effect only after the network, disk and database work above has
		// already run.
		StrictMode.enableDefaults();
		
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
		
		// "auto" opens MenuRutas when a session is stored but never opens LoginOperador on its
		// own.
		checaLogeo("auto");

	}

	private void resrincroniza() {

	}
	
	protected boolean isAppInstalled(String packageName) {
		Intent mIntent = getPackageManager().getLaunchIntentForPackage(
				packageName);
		if (mIntent != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.btn_op_nuevo:
			// Item index 0 opens the owner sign-up, index 1 the driver sign-up; Cancel only closes
			// the list.
			final String[] itemsDes={"PROPIETARIO", "CONDUCTOR"};
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("¿COMO VAS A LABORAR?")
					.setCancelable(true)
					.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							}).setItems(itemsDes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which==0){
										Intent act=new Intent(MainActivity.this, NuevoOperadorActivity.class);
										startActivity(act);
									}else if(which==1){
										Intent act=new Intent(MainActivity.this, NuevoConductor.class);
										startActivity(act);
									}
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
			
			break;
		case R.id.btn_op_registrado:
			// A missing APPData row leaves ddonde at 0, so the button falls back to server
			// selector 1.
			if(ddonde==0)
				ddonde=1;
			checaLogeo("boton");
			break;
		}
	}
	
	/**
	 * Used for blocking errors: the dialog can't be cancelled and its single button finishes the
	 * activity with RESULT_OK.
	 */
	public void Dialogo(String t, String m) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(m)
				.setTitle(t)
				.setCancelable(false)

				.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						setResult(RESULT_OK);
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Informational variant whose button only closes the dialog, leaving the activity open.
	 */
	public void Dialogo2(String t, String m) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(m)
				.setTitle(t)
				.setCancelable(false)

				.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The back key is ignored on this screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * que is "auto" from onCreate or "boton" from the registered-driver button; only a non-auto
	 * call may open LoginOperador when no session is stored.
	 */
	public void checaLogeo(String que){
		PackageManager manager = this.getPackageManager();
	    // Stays 0 if the package lookup fails, so any positive server minimum counts as newer.
	    int version = 0;
		try {
			version = manager.getPackageInfo(
			    this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ServicioWeb sw2=new ServicioWeb(ddonde);
		DatosSW dsw2=new DatosSW();
		// The minimum comes from a different table and column than LoginOperador's check. An
		// outdated install is sent to LoginOperador with the task cleared, and the method returns
		// before reading the session.
		String txt2=sw2.select("SELECT ver FROM version_appcamioneta WHERE id=1");
		dsw2.parsea(txt2);
		if(dsw2.ndatos>0){
			if(version<Integer.parseInt(dsw2.datos[0][0])){
				Toast.makeText(this, "Existe una version mas reciente actualiza para poder usar la aplicacion.", Toast.LENGTH_LONG).show();
				Intent act2=new Intent(this, LoginOperador.class);
				act2.putExtra("ddonde", ddonde);
				act2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(act2);
				return;
			}else{
				Toast.makeText(this, "Version verificada correctamente.", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "No se pudo verificar la version mas reciente.", Toast.LENGTH_LONG).show();
		}
		boolean logeado=false;
		// Re-read so the database opens at the same schema version as in onCreate.
		registeredVersion = this.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).getInt("appVersion", Integer.MIN_VALUE);
		usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, (registeredVersion > 0) ? registeredVersion : 1);
		db = usdbh.getReadableDatabase();
		if (db != null) {
			Cursor c = db.rawQuery("SELECT unidad, operador FROM APPData WHERE id=1", null);
			if (c.getCount() > 0) {
				c.moveToFirst();			
				// A session counts as stored only when the unidad column reads as a positive
				// integer; the ids are trimmed when passed on.
				if(c.getInt(0)>0 && c.getInt(0)>0){
					unidad=c.getString(0);
					operador=c.getString(1);
					logeado=true;
				}
			}
			c.close();
			db.close();
		}
		
		// CLEAR_TASK leaves MenuRutas as the only screen, so back can't return here.
		if(logeado && !error){
			Intent act2=new Intent(this, MenuRutas.class);
			act2.putExtra("unidad", unidad.trim());
			act2.putExtra("operador", operador.trim());
			act2.putExtra("ddonde", ddonde);
			act2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(act2);
		}else{
			if(!que.equals("auto") && !error){
				Intent act2=new Intent(this, LoginOperador.class);
				act2.putExtra("ddonde", ddonde);
				act2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(act2);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Any result other than CHECK_VOICE_DATA_PASS offers to launch the platform's TTS data
	  // installer; answering No only closes the prompt.
	  if (requestCode == MY_DATA_CHECK_CODE) {
	    if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Sintetizador de voz")
					.setMessage("No cuenta con el sintetizador de voz instalado. Para poder reproducir a voz sus notificaciones, es necesario instalado. ¿Desea instalarlo ahora? ")
					.setCancelable(true)
					.setPositiveButton("Si", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
									Intent installIntent = new Intent();
									installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
									startActivity(installIntent);
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
	    }
	  }
	}

}
