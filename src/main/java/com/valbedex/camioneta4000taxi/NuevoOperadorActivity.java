/*
 * Runs the first step of an operator registration, which collects the names, phone and email. Row
 * 1 of the local APPData table holds op, the server id of this device's operator, and it is 0
 * until the first save. On creation op is read, or the row is created, and the server is asked for
 * any stored data. That data either fills the form or, for an approved record, leads back to
 * MainActivity. Submitting checks the fields and sends them with the GCM registration id. A
 * positive numeric reply is stored as op the first time and handed to NuevoOperadorActivity2.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NuevoOperadorActivity extends ActivityCibox implements View.OnClickListener {
	
	private EditText nombre;
	private EditText apaterno;
	private EditText amaterno;
	private EditText telefono;
	private EditText mail;
	
	private ConsultaServidor consultor;
	/**
	 * App version read from MainActivity's preferences and used as the database version, so the
	 * helper sees the same schema version as elsewhere.
	 */
	private int registeredVersion = 1;

//----- Tabla de datos del condcutor 
	OperadoresSQLiteHelper usdbh;
	SQLiteDatabase db;
	/**
	 * Server id of this device's operator, read from APPData and sent with every request; 0 means
	 * none is stored yet.
	 */
	private int op = 0;
//-----		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuevo_operador);
		
		registeredVersion=getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE).getInt("appVersion", Integer.MIN_VALUE);
		// With no saved "appVersion" the default is Integer.MIN_VALUE, which is not positive, so
		// version 1 is used instead.
		usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, registeredVersion>0?registeredVersion:1);
		db = usdbh.getReadableDatabase();
		
		if(db != null) {
            Cursor c = db.rawQuery(
                    "SELECT op FROM APPData WHERE id=1", null);
            // On first run, row id=1 is seeded with op 0, meaning no server id is stored yet. op
            // then stays 0 until the first save (siguiente).
            if(c.getCount()==0) {
            	db.execSQL("INSERT INTO APPData (id, op, no) VALUES (1, 0, '')");
            	Log.d("SQLite","Insertado");	
            } else {
            	c.moveToFirst();
            	op = c.getInt(0);
            	Log.d("SQLite","Leido "+op);
            }
            c.close();
            // The readable handle is closed here; siguiente opens a writable one only when it has
            // to store the id.
            db.close();
		}
		
		nombre = (EditText) findViewById(R.id.textNombre);
		nombre.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		apaterno = (EditText) findViewById(R.id.textAPaterno);
		apaterno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		amaterno = (EditText) findViewById(R.id.textAMaterno);
		amaterno.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		telefono = (EditText) findViewById(R.id.textTelefono);
		mail = (EditText) findViewById(R.id.textMail);
		
		Button btn_op_nuevo_2 = (Button) findViewById(R.id.btn_op_nuevo_2);
		btn_op_nuevo_2.setOnClickListener(this);
		
		ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(2);
		
		variables.add(new BasicNameValuePair("nv", "3"));
		// Request "3" with key "datos" fetches any stored record for op; with op 0 no earlier save
		// is known on this device.
		variables.add(new BasicNameValuePair("id", Integer.toString(op)));
		
		consultor = new ConsultaServidor(this, 
				ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", variables, "datos");
		consultor.ejecutar();	
		
	} // FIN ONCREATE

	@Override
	public void onClick(View arg0) {
		
		// Every field is checked after trimming, so a field holding only spaces counts as empty
		// and nothing is sent.
		if( nombre.getText().toString().trim().equalsIgnoreCase("") || 
    		apaterno.getText().toString().trim().equalsIgnoreCase("") || 
    		amaterno.getText().toString().trim().equalsIgnoreCase("") || 
    		telefono.getText().toString().trim().equalsIgnoreCase("") ||
    		mail.getText().toString().trim().equalsIgnoreCase("")) {
			Toast.makeText(this, "Todos los campos son obligatorios", Toast.LENGTH_LONG).show();
		} else {
			
			// The trimmed email must match the platform's EMAIL_ADDRESS pattern before anything is
			// sent.
			if (android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString().trim()).matches()) {
			     // Valid email address
				
				RegistroGCM registroGCM = new RegistroGCM(this);
				// The registration id comes from RegistroGCM and is sent as "rgcm" with the
				// operator data.
				String rgcm = registroGCM.getRegistrationId();
				
				ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(8);
				
				// Request "1" saves the form under op; the reply with key "guardado" carries the
				// id to continue with.
				variables.add(new BasicNameValuePair("nv", "1"));
				variables.add(new BasicNameValuePair("id", Integer.toString(op)));
				// Names and phone are trimmed and upper-cased before sending, while the email is
				// only trimmed.
				variables.add(new BasicNameValuePair("nombre", nombre.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("apaterno", apaterno.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("amaterno", amaterno.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("telefono", telefono.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("mail", mail.getText().toString().trim()));
				variables.add(new BasicNameValuePair("rgcm", rgcm));
						
				consultor = new ConsultaServidor(this, 
						ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", variables, "guardado");
				consultor.ejecutar();

			} else {
				Toast.makeText(this, "Ingrese un correo electrónico valido", Toast.LENGTH_LONG).show();
			}
			
		}


	}
	
	@Override
	public void despuesDeConsultar(String clave, String res) {
		if(clave.equals("guardado")) {
			if(res.equals("E01")) {
				Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
			} else {
				// A positive number is the server id for this operator and is passed on to the
				// next screen. A non-numeric reply is shown as a save error.
				try {
					if(Integer.parseInt(res)>0) {
						siguiente(res);
					} else {
						Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
				}
			}
		} else if(clave.equals("datos")) {
			// "no" means the server has no record for op, so the form is left blank.
			if(res.equals("no"))
				return;
			else {
				// The "datos" reply is nombre>apaterno>amaterno>telefono>mail>state. A state below
				// 2 prefills the form; 2 or more shows the dialog that leaves for MainActivity.
				// Any other reply (an error page) leaves the form as it is.
				try {
					String[] data = res.split(">");
					
					if(Integer.parseInt(data[5])<2)
					{
						nombre.setText(data[0]);
						apaterno.setText(data[1]);
						amaterno.setText(data[2]);
						telefono.setText(data[3]);
						mail.setText(data[4]);
					} else {
						Dialogo3("Registro", "Ya cuenta con un registro aprobado.");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
		
	private void siguiente(String id) {
		
		// Only the first successful save is stored: with op 0 and a reply of "42", APPData gets
		// op=42, op becomes 42, and later requests send 42.
		if(op==0){
			db = usdbh.getWritableDatabase();
			db.execSQL("UPDATE APPData SET op="+id);
			db.close();
			op = Integer.parseInt(id);
			Log.d("SQLite","Actualizado "+id);	
		}
		
		// The next step receives the server's reply as its "id" extra.
		Intent i = new Intent(this, NuevoOperadorActivity2.class);
		i.putExtra("id",id);
		startActivity(i);
		
	}
	
	/**
	 * Shows a dialog that cannot be cancelled, with title t and message m; its only button opens
	 * MainActivity.
	 */
	public void Dialogo3(String t, String m) {
	       //instanciamos un dialogo con AlertDialog
	       AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       builder.setMessage(m)
	              .setTitle(t)
	              .setCancelable(false)
	              .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int id) {
	                       dialog.cancel();
	                       Intent act = new Intent(NuevoOperadorActivity.this, MainActivity.class);
	                       startActivity(act);
	                  }
	              });
	       AlertDialog alert = builder.create();
	       alert.show();//Mostramos el dialogo
	}

}
