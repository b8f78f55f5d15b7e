/*
 * Lets a user photograph an insurance policy, upload the photo to the server and then save a
 * chosen policy date for the operator passed in the launching intent. The photo button stores a
 * target path in foto and opens the camera, which writes the image to that path. onActivityResult
 * then starts UploaderFoto, whose onPostExecute marks the button and counts the upload in
 * nfsubidos. The save button needs that count above zero and a picked date before its confirmation
 * dialog sends the update and closes the activity. foto and txtboton are kept in the saved
 * instance state so a photo taken while the activity was recreated still uploads.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class SubeSeguro extends ActionBarActivity {

	/**
	 * Request code for the camera; onActivityResult checks only the result code, not this value.
	 */
	private static int TAKE_PICTURE = 1; // Escogemos un codigo.
	/**
	 * Size of botonesFotos; onCreate fills slot 0.
	 */
	private static int NUMERO_DE_FOTOS =1;
	Button[] botonesFotos=new Button[NUMERO_DE_FOTOS];
	/**
	 * Photos confirmed as stored; the save button refuses while this is zero. Both onPostExecute
	 * and despuesDeConsultar increment it.
	 */
	int nfsubidos=0;
	/**
	 * Button text colours by state: green for stored, yellow while uploading, red when the photo
	 * must be taken again.
	 */
	String cVerde="#13a35c";
	String cAmarillo="#f0c019";
	String cRojo="#df2227";
	
	/**
	 * Operator id from the "operador" extra; it prefixes the photo file name and fills the op
	 * parameter of the final update.
	 */
	String aleatorio;
	private String fotobase;
	/**
	 * Full path of the current photo: the camera writes it and UploaderFoto reads it.
	 */
	private String foto;
	String txtboton;
	/**
	 * boton is the photo button that the upload task relabels; botonguardado is the save button.
	 */
	Button boton,botonguardado;
	
	
	ConsultaServidor consultor;
	
	MainCore funciones=new MainCore(1);
	
	/******** configuracion edittext cal */
	final Calendar calendario = Calendar.getInstance();
	/**
	 * Start from the current date and time; the picker opens on these values, and onDateSet later
	 * replaces year, month and day.
	 */
	int year = calendario.get(Calendar.YEAR);
	int month = calendario.get(Calendar.MONTH);
	int day = calendario.get(Calendar.DAY_OF_MONTH);
	/**
	 * hour and minute are never updated, so every picked date keeps the time the activity was
	 * created.
	 */
	int hour = calendario.get(Calendar.HOUR_OF_DAY);
	int minute = calendario.get(Calendar.MINUTE);
	TextView tvFecha;
	/**
	 * Picked date as yyyy-MM-dd; it stays empty until the user chooses a date.
	 */
	String fecha="";
	SimpleDateFormat formatFecha=new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault() ); 
	
	
	Date fechaActual=new Date();
	SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Today's date from the phone, replaced in onCreate by the server's value when that can be
	 * read; a picked date equal to it is rejected on save.
	 */
	String fechaSistema=formateador.format(fechaActual);
	
	ServicioWeb sw;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sube_seguro);
		
		sw=new ServicioWeb(1);
		DatosSW d=new DatosSW();
		try {
			 // Any exception while parsing or reading the first row's third column keeps the phone
			 // date.
			 d.parsea(funciones.infoRelevante());
			 fechaSistema=d.datos[0][2];
			 Log.i("Home","Obtenemos fecha y hora del servidor: "+fechaSistema);
		 } catch (Exception e) { 
			 Log.i("Home","Obtenemos fecha y hora del telefono: "+fechaSistema);
		 }
		
		
		/************************** para el dateedit text*/
		tvFecha = (TextView) findViewById(R.id.tvFechaseguro);
		// Tapping the date row opens a picker seeded with the last picked or current date.
		findViewById(R.id.lyFechaNS).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						DatePickerDialog dp = new DatePickerDialog(SubeSeguro.this,
								new DatePickerDialog.OnDateSetListener() {
									
									@Override
									public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
										// The parameter year hides the field, so the field must be
										// qualified or it would not change.
										SubeSeguro.this.year = year;
										month = monthOfYear;
										day = dayOfMonth;
										Calendar c = Calendar.getInstance();
										c.set(SubeSeguro.this.year, month, day, hour, minute);
										// fecha keeps the machine form for the server, while
										// tvFecha shows a longer local form with the weekday.
										fecha=formatFecha.format(c.getTime());
										SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM dd, yyyy",Locale.getDefault());
										String fechaString = dateFormat.format(c.getTime());
										tvFecha.setText(fechaString);
										
									}
								}, year, month, day);
						dp.show();
					}
				});
		/*************************** fin** */
		
		aleatorio=getIntent().getExtras().getString("operador");
		// Recreated while the camera was open: the photo it returns is the same file.
		if(savedInstanceState!=null){
			foto=savedInstanceState.getString("foto");
			// txtboton is restored too, so the status labels after the upload keep the right text.
			txtboton=savedInstanceState.getString("txtboton");
		}
		fotobase=Environment.getExternalStorageDirectory()+"/"+aleatorio+"_";
		
		// ----------------------------------------------------------------------------------------
		botonesFotos[0]=(Button) findViewById(R.id.btFotoseguro);
		
		botonesFotos[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is fixed, so taking the photo again overwrites the same file.
				foto=fotobase+"nuevoSeguro"+".jpg";
				txtboton="foto de la poliza de seguro";
				dispatchTakePictureIntent();
			}
		});
		
		// With one photo button, the upload task always relabels this button.
		boton=botonesFotos[0];
		botonguardado=(Button) findViewById(R.id.btnCambiaFecha);
		
		botonguardado.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(nfsubidos<=0){//si no se han subido las fotos no se dejara guardar
					android.app.AlertDialog.Builder builderX = new AlertDialog.Builder(SubeSeguro.this);
	                builderX.setTitle("Sube la foto").setMessage("Es necesario subir la foto de la poliza de seguro")
	                   .setCancelable(true).setNeutralButton("aceptar", new android.content.DialogInterface.OnClickListener() {
	          		@Override
	          		public void onClick(DialogInterface dialog, int which) {
	          			dialog.cancel();
	          		}
	          	});
	          	
	          	android.app.AlertDialog alertX = builderX.create();
	          	alertX.show();
					
				}else if(fecha.equals("") ||fecha.equals("0000-00-00") || fecha.equals(fechaSistema)){
					// Rejected dates are empty (never picked), "0000-00-00", or the same as
					// fechaSistema.
					android.app.AlertDialog.Builder builderX = new AlertDialog.Builder(SubeSeguro.this);
	                builderX.setTitle("Verifica la fecha").setMessage("Es necesario que te asegures que elijas una fecha correcta")
	                   .setCancelable(true).setNeutralButton("aceptar", new android.content.DialogInterface.OnClickListener() {
	          		@Override
	          		public void onClick(DialogInterface dialog, int which) {
	          			dialog.cancel();
	          		}
	          	});
	          	
	          	android.app.AlertDialog alertX = builderX.create();
	          	alertX.show();
				}else{
					// The dialog cannot be cancelled, so the user must answer Si or No.
					AlertDialog.Builder builderX = new AlertDialog.Builder(SubeSeguro.this);
	                builderX.setTitle("Confirma fecha").setMessage("¿La fecha "+fecha+" es correcta ?")
	                   .setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
	          		@Override
	          		public void onClick(DialogInterface dialog, int id) {
	          			// Binds fecha to nfs and the operator to op, touching only rows where nfc
	          			// is 0; the activity then closes.
	          			sw.insert("UPDATE app_nuevo_op_ftS SET nfs=? WHERE nfc=0 AND op=? ", fecha, aleatorio);
	          			Toast.makeText(SubeSeguro.this, "Se han guardado tus datos, espera a que personal de Movilnorte valide tu informacion.", Toast.LENGTH_LONG).show();
	    				finish();
	          		}
	          	}).setNegativeButton("No", new DialogInterface.OnClickListener() {
	          		@Override
	          		public void onClick(DialogInterface dialog, int id) {
	          			
	          		}
	          	});
	          	
	          	android.app.AlertDialog alertX = builderX.create();
	          	alertX.show();
				}
				
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets the right file upload if the activity is recreated while the camera is open.
		outState.putString("foto", foto);
		outState.putString("txtboton", txtboton);
	}

	// 4.- metodo para capturar la imagen.
	public void dispatchTakePictureIntent() {
		// EXTRA_OUTPUT makes the camera write the full image to foto, so foto must be set first,
		// as the photo button does.
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uriSavedImage = Uri.fromFile(new File(foto));
		i.putExtra(MediaStore.EXTRA_OUTPUT, uriSavedImage);
		startActivityForResult(i, TAKE_PICTURE);

	}

	// 5.- La siguiente actividad despues de tomar la foto es onActivityResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// The image is already in the file, so the returned intent is ignored and only foto is
		// uploaded.
		if (resultCode == RESULT_OK) {
			UploaderFoto nuevaTarea = new UploaderFoto();
			nuevaTarea.execute(foto);
		} else {
			Toast.makeText(getApplicationContext(),
					"No se ha realizado la foto", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Reads comma-separated "type:state" pairs; a state below 2 means the photo was accepted. For
	 * "1:0", slot 0 is disabled, turns green, gets " (ok)" and nfsubidos becomes 1. For "1:3" it
	 * turns red with " (resubir)". E01 shows an error and "no" changes nothing.
	 */
	public void despuesDeConsultar(String clave,String res){
		if(clave.equals("fotos")){
			if(res.equals("E01")){
				Toast.makeText(SubeSeguro.this, "ERROR EN EL GUARDADO: "+res, Toast.LENGTH_SHORT).show();
			}else if(res.equals("no")){
        			
        		}else {
        			String[] fot1=res.split(",");
        			for(int i=0;i<fot1.length;i++){
        				String[] fot2=fot1[i].split(":");
        				// Types start at 1, so type 1 maps to slot 0.
        				int tipo=Integer.parseInt(fot2[0])-1;
        				if(Integer.parseInt(fot2[1])<2 ){
        					botonesFotos[tipo].setEnabled(false);
        					botonesFotos[tipo].setTextColor(Color.parseColor(cVerde));
        					botonesFotos[tipo].setText(botonesFotos[tipo].getText()+ " (ok)");
        					nfsubidos++;
        				}else{
        					botonesFotos[tipo].setTextColor(Color.parseColor(cRojo));
        					botonesFotos[tipo].setText(botonesFotos[tipo].getText()+ " (resubir)");
        				}
        			}
        		}
		}
	}

	// ///////////////////////////// ASYNCTASK PARA SUBIR IMAGEN AL SERVIDOR
	// ///////////////////////////////

	class UploaderFoto extends AsyncTask<Object, Object, Object> {
		/**
		 * Spinner shown for the whole upload; it cannot be dismissed by the user.
		 */
		ProgressDialog pDialog;
		String miFoto = "";
		

		@Override
		protected Object doInBackground(Object... params) {
			miFoto = (String) params[0];
			HttpClient httpclient = new DefaultHttpClient();

			try {
                httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
                // Sends the file as a multipart POST with one JPEG part named fotoUp.
                HttpPost httppost = new HttpPost(ServicioWeb.servidor()+"/upfotop/upfotoSeguro.php");
                
                File file = new File(miFoto);
                MultipartEntity mpEntity = new MultipartEntity();
                ContentBody foto = new FileBody(file, "image/jpeg");
                mpEntity.addPart("fotoUp", foto);
                httppost.setEntity(mpEntity);
                // "1" once the server has stored the photo.
                return EntityUtils.toString(httpclient.execute(httppost).getEntity());

			} catch (Exception e) {
				// Any failure falls through to return null, which onPostExecute treats as a failed
				// upload.
				e.printStackTrace();
			} finally {
				// Runs after the return above as well, so the connection is released on every
				// path.
				httpclient.getConnectionManager().shutdown();
			}
			return null;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabled during the upload so the same photo is not sent twice at once.
			boton.setEnabled(false);
			boton.setText(txtboton+" (subiendo...)");
			boton.setTextColor(Color.parseColor(cAmarillo));
			
			pDialog = new ProgressDialog(SubeSeguro.this);
			pDialog.setMessage("Subiendo la foto, espere.");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialog.setCancelable(false);
			pDialog.show();

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Only the exact body "1" counts as stored; null, an error text or "1" with trailing
			// whitespace all take this branch.
			if(!"1".equals(result)){
				// Not stored: the photo can be taken again and saving still asks for it.
				boton.setEnabled(true);
				boton.setText(txtboton+" (resubir)");
				boton.setTextColor(Color.parseColor(cRojo));
				Toast.makeText(getApplicationContext(),"No se pudo subir la foto",Toast.LENGTH_SHORT).show();
				return;
			}
			// Stays disabled after success, so this photo is not retaken.
			boton.setEnabled(false);
			boton.setText(txtboton+" (ok)");
			boton.setTextColor(Color.parseColor(cVerde));
			Toast.makeText(getApplicationContext(),"Se terminó de subir ",Toast.LENGTH_SHORT).show();
			nfsubidos++;
		}
	}

	// ///////////////////////////////////// FIN DEL ASYNCTASK
	// ////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sube_seguro, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
