/*
 * Registers a new driver by sending a form with name, surnames, phone and email to the server,
 * after a membership and plate have been entered. onCreate reads the stored operator id op from
 * the local APPData table, asks the server for any saved data for that id under key "datos", and
 * opens the membership and plate dialogs. The submit button posts the form under key "guardado".
 * despuesDeConsultar handles both replies, and a positive id from the save goes to siguiente,
 * which stores it as op if none was stored and opens NuevoConductor2.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class NuevoConductor extends ActivityCibox implements View.OnClickListener{
	
	private EditText nombre;
	private EditText apaterno;
	private EditText amaterno;
	private EditText telefono;
	private EditText mail;
	
	private ConsultaServidor consultor;
	
	private int op = 0;
	
	SQLiteDatabase db;
	OperadoresSQLiteHelper usdbh;
	private int registeredVersion = 1;
	
	String membresia = "";


    String placa ="";
    int idmembresia =0;

	private MainCore funciones = new MainCore(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuevo_conductor);
		
//************Creación de o acceso a la base de datos
		
		SharedPreferences settings = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
		// A missing appVersion gives Integer.MIN_VALUE, so the helper falls back to version 1 for
		// any non-positive value.
		registeredVersion = settings.getInt("appVersion", Integer.MIN_VALUE);
		usdbh = new OperadoresSQLiteHelper(this, "DBCamioneta4000", null, registeredVersion > 0 ? registeredVersion : 1);
			
		db = usdbh.getReadableDatabase();		
		if( db != null ) {
			// Row 1 of APPData holds the operator id. A missing row is created with op 0, meaning
			// no driver has been saved yet; otherwise op is read from it.
			Cursor c = db.rawQuery("SELECT op FROM APPData WHERE id=1", null);
			if( c.getCount() == 0 ) {
				db.execSQL("INSERT INTO APPData (id, op, no) VALUES (1, 0, '')");
				Log.d("SQLite", "Insertado");
			} else {
				c.moveToFirst();
				op = c.getInt(0);
				Log.d("SQLite", "Leido "+ op);
			}
			c.close();
			db.close();
		}
		
		nombre = (EditText)findViewById(R.id.textNombre);
	    nombre.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    apaterno = (EditText)findViewById(R.id.textAPaterno);
	    apaterno.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    amaterno = (EditText)findViewById(R.id.textAMaterno);
	    amaterno.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    telefono = (EditText)findViewById(R.id.textTelefono);
	    mail = (EditText)findViewById(R.id.textMail);
	    
	    Button btn_op_nuevo_2 = (Button)findViewById(R.id.btn_op_nuevo_2);
	    btn_op_nuevo_2.setOnClickListener(this);
		
		// nv=3 requests the saved data for id op, and the reply arrives in despuesDeConsultar
		// under "datos".
		ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(2);
		variables.add(new BasicNameValuePair("nv", "3"));
		variables.add(new BasicNameValuePair("id", Integer.toString(op)));
		consultor = new ConsultaServidor(this,ServicioWeb.servidor()+"/upfotop/GuardaNuevoConductor.php", variables, "datos");
		consultor.ejecutar();

        //Inicia placas
        AlertDialog.Builder alert2 = new AlertDialog.Builder(this);

        // The plate dialog is shown before the membership dialog, so the membership dialog lies
        // above it and is answered first. The plate handler then validates using both values.
        alert2.setTitle("Captura placa");
        alert2.setCancelable(false);
        alert2.setMessage("Captura la placa correspondiente a la membresia");

        // Set an EditText view to get user input
        final EditText input2 = new EditText(this);
        alert2.setView(input2);

        alert2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                placa = input2.getText().toString();

                // validaMembresia returns a positive id for a valid membership and plate pair;
                // zero or less shows an error and closes this screen.
                idmembresia = funciones.validaMembresia(membresia,placa);
                if( idmembresia > 0 ) {
                    Log.d("MEM", "Se regresa el valor:"+idmembresia );
                    Toast.makeText(NuevoConductor.this, "Membresia valida", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("MEM", "Se regresa el valor erroneo:"+idmembresia );
                    Toast.makeText(NuevoConductor.this, "Datos de membresia no son validos", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        });

        alert2.show();

        // TERMINA INICIO PLACAS


//INICIA MEMBRESIA

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Captura membresia");
        alert.setCancelable(false);
        alert.setMessage("Captura la membresia");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // This only stores the text; validation happens when the plate dialog is
                // confirmed.
                membresia = input.getText().toString();
            }
        });

        alert.show();

        // TERMINA INICIO MEMBRESIA



	}

	@Override
	public void onClick(View arg0) {
		
		// Every field must be non-blank after trimming, and the email must match
		// Patterns.EMAIL_ADDRESS; otherwise a toast explains the problem and nothing is sent.
		if(!nombre.getText().toString().trim().equalsIgnoreCase("") && !apaterno.getText().toString().trim().equalsIgnoreCase("") &&
			!amaterno.getText().toString().trim().equalsIgnoreCase("") && !telefono.getText().toString().trim().equalsIgnoreCase("") &&
			!mail.getText().toString().trim().equalsIgnoreCase("")) {
						
			if (Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString().trim()).matches()) {
				RegistroGCM registroGCM = new RegistroGCM(this);
				String rgcm = registroGCM.getRegistrationId();
				
				// nv=1 saves the form. Text fields are trimmed and uppercased, except mail, which
				// is only trimmed, and the GCM registration id and the membership are sent as
				// well.
				ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(8);
				variables.add(new BasicNameValuePair("nv", "1"));
				variables.add(new BasicNameValuePair("id", Integer.toString(op)));
				variables.add(new BasicNameValuePair("nombre", nombre.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("apaterno", apaterno.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("amaterno", amaterno.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("telefono", telefono.getText().toString().trim().toUpperCase()));
				variables.add(new BasicNameValuePair("mail", mail.getText().toString().trim()));
				variables.add(new BasicNameValuePair("rgcm", rgcm));
				variables.add(new BasicNameValuePair("mem", membresia));

				consultor = new ConsultaServidor(this,ServicioWeb.servidor()+"/upfotop/GuardaNuevoConductor.php", variables, "guardado");
				consultor.ejecutar();

			} else {
				Toast.makeText(this, "Ingrese un correo electrónico valido", Toast.LENGTH_LONG).show();		
			}
		} else {
			Toast.makeText(this, "Todos los campos son obligatorios", Toast.LENGTH_LONG).show();		
		}
		
	}
	
	@Override
	public void despuesDeConsultar(String clave, String res) {
		if(clave.equals("guardado")){
			// "E01", a non-numeric reply or a value of zero or less counts as a failed save. For
			// example, "25" goes to siguiente("25").
			if(!res.equals("E01")){
				try{
					if(Integer.parseInt(res)>0 ){
						siguiente(res);
					} else {
						Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
					}
				} catch (NumberFormatException e) {
					Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
			}
		} else if(clave.equals("datos")){ 
			if(!res.equals("no")){
				try{
					// Reply fields are separated by '>': name, two surnames, phone, mail, then a
					// status. A status below 2 prefills the form, and 2 or more means an approved
					// record already exists. Short or malformed replies throw and are only logged,
					// and "no" means nothing is saved.
					String[] data = res.split(">");
					if(Integer.parseInt(data[5]) < 2){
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
		// Only a first save, when op is 0, is written locally. The UPDATE has no WHERE clause, so
		// it sets op in every APPData row; later saves keep the stored id.
		if(op==0){
			db = usdbh.getWritableDatabase();
			db.execSQL("UPDATE APPData SET op=" + id);
			db.close();
			op = Integer.parseInt(id);
			Log.d("SQLite", "Actualizado "+ id);
		}
		
		Intent intent = new Intent(this, NuevoConductor2.class);
    	intent.putExtra("id", id);
    	startActivity(intent);
    	
    	
	}
	/**
	 * Shows a notice that cannot be cancelled, whose single button closes it and opens
	 * MainActivity.
	 */
	public void Dialogo3(String t, String m){
		AlertDialog.Builder builder = new AlertDialog.Builder(NuevoConductor.this);
			 	      builder.setMessage(m)
			 	      .setTitle(t)
			 	      .setCancelable(false)
			 	      .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
			 	      public void onClick(DialogInterface dialog, int id) {
			 	           dialog.cancel();
			 	           Intent act = new Intent(NuevoConductor.this, MainActivity.class);
			 	           startActivity(act);
			 	         }
			 	      });
		AlertDialog alert = builder.create();
    			alert.show();
	}
	
}
