/*
 * Driver login screen, driven by the login button. It first compares the installed version code
 * with the server's minimum, then launches the separate GPS helper app or opens its store page.
 * Next it sends plate and password to MainCore.login. On success it registers the push token and
 * saves unit and operator ids with a yyMMdd date in the APPData row. It then opens SubeSeguro or
 * MenuRutas. ddonde is 1 and is handed to every server helper and to the next screen.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginOperador extends Activity implements View.OnClickListener {
	
	OperadoresSQLiteHelper usdbh;
	SQLiteDatabase db;
	/**
	 * Server selector passed to ServicioWeb, MainCore and the next screen; onCreate forces it to 1
	 * and reads no intent extra.
	 */
	int ddonde=1;
	/**
	 * Stored "appVersion" preference, or Integer.MIN_VALUE when absent; used as the SQLite schema
	 * version, with 1 whenever it is not positive.
	 */
	int registeredVersion=1;
	int versionActual=0;
	String unidad, operador;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_operador);
		
		ddonde=1;
		
		Button boton_login=(Button)findViewById(R.id.boton_login);
		boton_login.setOnClickListener(this);
		
		// Reads the preference file named after MainActivity, so both screens open the database at
		// the same schema version.
		registeredVersion=this.getSharedPreferences(MainActivity.class.getSimpleName(),Context.MODE_PRIVATE ).getInt("appVersion",Integer.MIN_VALUE);
		PackageManager manager = this.getPackageManager();
	    PackageInfo info = null;
		try {
			info = manager.getPackageInfo(
			    this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String version = info.versionName;
		// versionCode, not the display name, is what onClick compares with the server minimum.
		versionActual = info.versionCode;
		((TextView) this.findViewById(R.id.tvLoginVersion)).setText("Conductor 4000-TAXI v. "+version);
	}

	@Override
	public void onClick(View v) {
		
		ServicioWeb sw2=new ServicioWeb(ddonde);
		DatosSW dsw2=new DatosSW();
		// The first column of the first row is the minimum version code. For example, installed 12
		// against server 13 stops the login with a toast, and 12 against 12 passes. With no rows
		// the login goes on unchecked.
		String txt2=sw2.select("SELECT cam FROM version_app WHERE id=1");
		dsw2.parsea(txt2);
		if(dsw2.ndatos>0){
			if(versionActual<Integer.parseInt(dsw2.datos[0][0])){
				Toast.makeText(this, "Existe una version mas reciente actualiza para poder usar la aplicacion.", Toast.LENGTH_LONG).show();
				return;
			}else{
				Toast.makeText(this, "Version verificada correctamente.", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, "No se pudo verificar la version mas reciente.", Toast.LENGTH_LONG).show();
		}
		
		// This check never stops the login. When the helper is missing, the store page opens and a
		// dialog that finishes this activity is shown, yet the code below still runs.
		if (!isAppInstalled("com.ex.jo.jogpstracking")) {
			final String appPackageName = "com.ex.jo.jogpstracking";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ appPackageName));
			startActivity(intent);
			Dialogo("GPS",
					"Se requiere tener instalada la app GPS Ubicacion Coordenadas para mejorar el rendimiento del gps, instalala.");
		}else{
			// A null launch intent throws on addFlags, so the catch shows the same install dialog
			// as the missing case.
			try{
				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.ex.jo.jogpstracking");
				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(LaunchIntent);
			}catch(Exception e){
				Dialogo("GPS",
						"Se requiere tener isntalada la app GPS Ubicacion Coordenadas para mejorar el rendimiento del gps, instalala.");
			}
		}
		
		EditText placa=(EditText)findViewById(R.id.login_placa_txt);
		EditText pass=(EditText)findViewById(R.id.login_pass_txt);
		MainCore mc=new MainCore(ddonde);
		JSONObject jo=null;
		// login returns JSON array text and only its first object is read; a parse failure leaves
		// jo null, and the click then does nothing more.
		String ja=mc.login(placa.getText().toString(), pass.getText().toString());
		try {
			JSONArray array = new JSONArray(ja);
			jo = array.getJSONObject(0);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(jo!=null){
			try {
				// resultado 1 means success; any other value only shows the server's mensaje.
				if(jo.getInt("resultado")==1){
					Toast.makeText(this, jo.getString("mensaje"), Toast.LENGTH_LONG).show();
					unidad=jo.getString("idunidad");
					operador=jo.getString("idoperador");
					// A failed token registration is reported with a toast but does not block the
					// login.
					try{
						RegistroGCM rgcm=new RegistroGCM(this);
						String id = rgcm.getRegistrationId();
						mc.actualizaToken(jo.getString("idoperador"), id);
					}catch(Exception e){
						e.printStackTrace();
						Toast.makeText(this, "Error al registrar token", Toast.LENGTH_SHORT).show();
					}
					
					try {
						// Row id 1 is the single session record: inserted on the first login,
						// overwritten afterwards. MainActivity.checaLogeo reads unidad and
						// operador from it to skip this screen.
						usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, (registeredVersion>0)?registeredVersion:1);
						db=usdbh.getReadableDatabase();
						if(db!=null){
							Cursor c=db.rawQuery("SELECT ddo, unidad, operador FROM APPData WHERE id=1", null);
							if(c.getCount()==0){
								db.execSQL("INSERT INTO APPData (id, ddo, unidad, operador, fechaLogin) VALUES (1, ?, ?, ?, ?)",
										new Object[]{String.valueOf(ddonde), jo.getString("idunidad"), jo.getString("idoperador"), String.valueOf(fechaActual())});
								Log.d("SQLite", "Insertado");
							}else{
								db.execSQL("UPDATE APPData SET ddo=?, unidad=?, operador=?, fechaLogin=? WHERE id=1",
										new Object[]{String.valueOf(ddonde), jo.getString("idunidad"), jo.getString("idoperador"), String.valueOf(fechaActual())});
								Log.d("SQLite", "Actualizado");
							}
							c.close();
							db.close();
						}
						usdbh.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// A missing vigencia key counts as 1, so only an explicit 0 sends the driver
					// to SubeSeguro.
					if(jo.optInt("vigencia", 1)==0){
						irAVigencia();
					}else{
						irAHome();
					}
				}else{
					Toast.makeText(this, jo.getString("mensaje"), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * The dialog can't be cancelled, and its single button finishes this activity with RESULT_OK.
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
	 * Left empty so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		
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
	
	/**
	 * Concatenates two-digit year, month and day and parses them, so within one century a later
	 * day always gives a larger number.
	 */
	public int fechaActual(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
		Date date = new Date();
		String fecha=dateFormat.format(date);
		Log.i("Fecha de Login", ""+Integer.parseInt(fecha));
		return Integer.parseInt(fecha);
	}
	
	/**
	 * Unlike irAVigencia, this leaves the task intact, so this login screen stays below MenuRutas.
	 */
	public void irAHome(){
		try{
			Intent act=new Intent(this, MenuRutas.class);
			act.putExtra("unidad", unidad);
			act.putExtra("operador", operador);
			act.putExtra("ddonde", ddonde);
			startActivity(act);
		}catch(Exception ex){
			ex.printStackTrace();
			Toast.makeText(this, "Error al arrancar:"+ex.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * NEW_TASK with CLEAR_TASK removes this screen and everything under it before SubeSeguro
	 * opens.
	 */
	public void irAVigencia(){
		Intent act=new Intent(this, SubeSeguro.class);
		act.putExtra("unidad", unidad);
		act.putExtra("operador", operador);
		act.putExtra("ddonde", ddonde);
		act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(act);
	}

}
