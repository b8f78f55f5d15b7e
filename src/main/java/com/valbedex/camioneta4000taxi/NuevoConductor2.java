/*
 * Runs the photo step of a driver registration for the record named by the "id" extra. On creation
 * it asks the server which photos are already stored and marks their buttons. Each photo button
 * picks a file path and label, then opens the camera to write to that file. A successful capture
 * starts an UploaderFoto task that posts the file and updates the button and the nfsubidos count.
 * The fields boton, foto and txtboton carry the current photo from onClick through the camera
 * result to the task. The finish button closes the registration only once every photo is counted,
 * then returns to MainActivity.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class NuevoConductor2 extends ActivityCibox implements View.OnClickListener {
	
	/**
	 * Request code handed to the camera; onActivityResult does not check it, so any result that
	 * comes back is treated as a capture.
	 */
	private static int TAKE_PICTURE = 1;
	/**
	 * Sizes fotoButtons and sets how many photos nfsubidos must reach before the finish button
	 * ends the registration.
	 */
	private static int NUMERO_DE_FOTOS = 4;
	
	Button[] fotoButtons = new Button[NUMERO_DE_FOTOS];
	/**
	 * Full path of the photo being taken, set in onClick before the camera opens and read again by
	 * onActivityResult to start the upload.
	 */
	private String foto;
	/**
	 * Prefix shared by all four photo files, for example an id of "57" gives external storage +
	 * "/57_", so the driver photo becomes "57_conductor.jpg".
	 */
	private String fotobase;
	String aleatorio;
	/**
	 * Photos known to be stored: accepted entries from the "fotos" reply plus each upload the
	 * server answers with "1".
	 */
	int nfsubidos = 0;
	ConsultaServidor consultor;
	
	/**
	 * cAmarillo marks a button while its photo uploads, cVerde a stored photo and cRojo a photo
	 * that must be sent again.
	 */
	String cVerde = "#13a35c";
	String cAmarillo = "#f0c019";
	String cRojo = "#df2227";
	
	/**
	 * Label and button of the photo in progress; each UploaderFoto copies both when it is created.
	 */
	String txtboton;
	Button boton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuevo_conductor2);
		
		// The "id" extra names the photo files, is sent with the status query and is shown as the
		// folio at the end.
		aleatorio = getIntent().getExtras().getString("id");
		fotobase = Environment.getExternalStorageDirectory()+"/"+aleatorio+"_";
		
		fotoButtons[0] = (Button) findViewById(R.id.buttonFoto1);
		fotoButtons[0].setOnClickListener(this);
		fotoButtons[1] = (Button) findViewById(R.id.buttonFoto2);
		fotoButtons[1].setOnClickListener(this);
		fotoButtons[2] = (Button) findViewById(R.id.buttonFoto3);
		fotoButtons[2].setOnClickListener(this);
		fotoButtons[3] = (Button) findViewById(R.id.buttonFoto4);
		fotoButtons[3].setOnClickListener(this);
		
		// Recreated while the camera was open: the photo it returns goes to the same button and file.
		if(savedInstanceState != null && savedInstanceState.containsKey("boton")) {
			boton = (Button) findViewById(savedInstanceState.getInt("boton"));
			foto = savedInstanceState.getString("foto");
			txtboton = savedInstanceState.getString("txtboton");
		}
		
		Button fin = (Button) findViewById(R.id.buttonFin);
		fin.setOnClickListener(this);
		
		Log.d("EXTRAS","En fotos id="+getIntent().getExtras().getString("id"));
		
		ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(2);
		
		// Request "5" with key "fotos" asks which photos are stored; the reply comes back through
		// despuesDeConsultar.
		variables.add(new BasicNameValuePair("nv", "5"));
		variables.add(new BasicNameValuePair("id", getIntent().getExtras().getString("id")));
				
		consultor = new ConsultaServidor(this, 
				ServicioWeb.servidor()+"/upfotop/GuardaNuevoConductor.php", variables, "fotos");
		consultor.ejecutar();	
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// boton is set by any tap, so the state is saved once the user has touched a button,
		// letting a recreated activity route the camera result.
		if(boton != null) {
			outState.putInt("boton", boton.getId());
			outState.putString("foto", foto);
			outState.putString("txtboton", txtboton);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		// Set for every tap, the finish button included; only the photo cases also set foto and
		// txtboton before opening the camera.
		boton = (Button) view;
		
		switch (view.getId()) {
		case R.id.buttonFoto1:
			foto= fotobase + "conductor.jpg";
			txtboton = "Foto del conductor";
			dispatchTakePictureIntent();
			break;
		case R.id.buttonFoto2:
			foto= fotobase + "ife1.jpg";
			txtboton = "Foto del frente de su IFE";
			dispatchTakePictureIntent();
			break;
		case R.id.buttonFoto3:
			foto= fotobase + "ife2.jpg";
			txtboton = "Foto del reverso de su IFE";
			dispatchTakePictureIntent();
			break;
		case R.id.buttonFoto4:
			foto= fotobase + "licencia.jpg";
			txtboton = "Foto de la licencia/tarjetón";
			dispatchTakePictureIntent();
			break;
		case R.id.buttonFin:
			
			// Finishing needs nfsubidos to reach NUMERO_DE_FOTOS, so all four photos must be
			// stored or reported as accepted.
			if(nfsubidos<NUMERO_DE_FOTOS) {
				Toast.makeText(this, "Todas las fotos son obligatorias", Toast.LENGTH_LONG).show();
			} else {
				
				// 1. Instantiate an AlertDialog.Builder with its constructor
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				// 2. Chain together various setter methods to set the dialog characteristics
				builder.setMessage("Su información ha sido capturada, será revisada por Flota Ejemplo, en breve un asesor lo contactará. Su folio es: "+getIntent().getExtras().getString("id")+" conservalo para futuras referencias.")
					   .setTitle("Fin del registro")
					   .setCancelable(false)
					   .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int id) {
			            	   dialog.cancel();
			            	   // The dialog cannot be cancelled, so this button is the only way
			            	   // out; it goes back to MainActivity with the same id.
			            	   regresar(getIntent().getExtras().getString("id"));
			               }
			           });
				
				// 3. Get the AlertDialog from create()
				AlertDialog alert = builder.create();
				
				alert.show();
				
			}
			
			break;
		default:
			Toast.makeText(this, "Nos encontramos con un valor extraño", Toast.LENGTH_SHORT).show();
		}

	}
	
	public void dispatchTakePictureIntent(){
		Intent miIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// EXTRA_OUTPUT makes the camera write the full image to the path in foto, so the returned
		// data intent is never read.
		File file = new File(foto);
		Uri outputFileUri = Uri.fromFile(file);

		miIntent.putExtra(MediaStore.EXTRA_OUTPUT,outputFileUri);

		startActivityForResult(miIntent, TAKE_PICTURE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// On success the file at foto is uploaded; a cancelled capture only shows a toast and
		// leaves the button as it was.
		if(resultCode == RESULT_OK){
			UploaderFoto nuevaTarea = new UploaderFoto();
			nuevaTarea.execute(foto);
		}
		else{
			Toast.makeText(getApplicationContext(), "No se ha realizado la foto", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Uploads one JPEG as multipart part "fotoUp" and returns the server's reply, "1" once the
	 * photo is stored; null when the post fails (the exception is printed). The button and its
	 * text are the ones of the photo taken when the task was made.
	 */
	class UploaderFoto extends AsyncTask<Object, Object, Object>{
		ProgressDialog pDialog;
		String miFoto="";
		/**
		 * Captured on the UI thread when the task is created, so a later tap on another button
		 * cannot change which button this upload updates.
		 */
		Button miBoton = boton;
		String miTxt = txtboton;
		
		@Override
		protected Object doInBackground(Object... params) {
			
			miFoto = (String)params[0];
			HttpClient httpclient = new DefaultHttpClient();
			
			try{
				// Requests go out as HTTP/1.1.
				httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
				HttpPost httppost = new HttpPost(ServicioWeb.servidor()+"/upfotop/upfoto3.php");
				File file = new File(miFoto);
				MultipartEntity mpEntity = new MultipartEntity();
				ContentBody fotoBody = new FileBody(file, "image/jpeg");
				
				mpEntity.addPart("fotoUp", fotoBody);
				
				httppost.setEntity(mpEntity);
				// The reply body is returned as a String; onPostExecute treats only the exact text
				// "1" as success.
				return EntityUtils.toString(httpclient.execute(httppost).getEntity());
				
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				// The connection manager is shut down after both a reply and an exception.
				httpclient.getConnectionManager().shutdown();
			}
			
			return null;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Disabling the button during the upload keeps the same photo from being retaken while
			// it is sent.
			miBoton.setEnabled(false);
			miBoton.setText(miTxt+" (subiendo...)");
			miBoton.setTextColor(Color.parseColor(cAmarillo));
			pDialog = new ProgressDialog(NuevoConductor2.this);
	        pDialog.setMessage("Subiendo la foto, espere.");
	        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        // Cancelling the progress dialog only hides it; the upload keeps running and
	        // onPostExecute still updates the button.
	        pDialog.setCancelable(true);
	        pDialog.show();
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			pDialog.dismiss();
			if(!"1".equals(result)) {
				// Not stored: the button is offered again and the photo is not counted.
				miBoton.setEnabled(true);
				miBoton.setText(miTxt+" (resubir)");
				miBoton.setTextColor(Color.parseColor(cRojo));
				Toast.makeText(getApplicationContext(), "No se pudo subir la foto", Toast.LENGTH_SHORT).show();
				return;
			}
			miBoton.setEnabled(false);	
			miBoton.setText(miTxt+" (ok)");
			miBoton.setTextColor(Color.parseColor(cVerde));
			Toast.makeText(getApplicationContext(), "Se terminó de subir", Toast.LENGTH_SHORT).show();
			// Each confirmed upload counts once toward NUMERO_DE_FOTOS; the button stays disabled
			// so the same photo cannot be counted twice.
			nfsubidos++;
			
		}
	}
	
	//Guardar
	
	@Override
	public void despuesDeConsultar(String clave, String res) {
		
		// Handles the "fotos" reply; "E01" is a server error and "no" means no photo is stored
		// yet, so the buttons stay as laid out.
		if(clave.equals("fotos")) {
			if(res.equals("E01")) {
				Toast.makeText(this, "ERROR EN EL GUARDADO: "+ res, Toast.LENGTH_SHORT).show();
			} else {
				if(res.equals("no")){
					return;
				} else {
					// The reply is a comma list of "number:status" pairs, for example "1:1,3:2":
					// photo 1 is accepted and counted, and photo 3 is marked to resubmit.
					String[] fot1 = res.split(",");
					
					for(int i=0; i<fot1.length; i++)
					{
						String[] fot2 = fot1[i].split(":");
						// Photo numbers start at 1, so subtracting 1 gives the fotoButtons index;
						// each entry must be two integers with the number from 1 to 4.
						int tipo = Integer.parseInt(fot2[0])-1;
						// A status below 2 means accepted, so the button is disabled and counted.
						// Otherwise the button stays enabled so the photo can be taken again.
						if(Integer.parseInt(fot2[1])<2) {
							fotoButtons[tipo].setEnabled(false);
							fotoButtons[tipo].setTextColor(Color.parseColor(cVerde));
							fotoButtons[tipo].setText(fotoButtons[tipo].getText()+" (ok)");
							nfsubidos++;
						} else {
							fotoButtons[tipo].setTextColor(Color.parseColor(cRojo));
							fotoButtons[tipo].setText(fotoButtons[tipo].getText()+" (resubir)");
						}
					}
				}
			}
		}
		
	}
	
	//Internos
	
	private void regresar(String id){
		// Opens MainActivity and passes the registration id on as the "id" extra.
		Intent act = new Intent(this, MainActivity.class);
		act.putExtra("id", id);
		startActivity(act);
	}

}
