/*
 * Collects twelve required document and vehicle photos for the new operator named by the "id"
 * extra. On creation it asks the server which photos are already recorded, then marks each
 * matching button as accepted or to be retaken. Tapping a photo button picks a target file and
 * label and opens the camera on that file. A successful capture starts an UploaderFoto task that
 * posts the file and colours the button by the reply. The finish button confirms only once the
 * accepted-photo counter reaches twelve, then returns to MainActivity with the id.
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

public class NuevoOperadorActivity3 extends ActivityCibox implements View.OnClickListener {
	ConsultaServidor consultor;
	/**
	 * Request code passed to startActivityForResult for the camera.
	 */
	private static int TAKE_PICTURE = 1;
	/**
	 * Sizes botonesFoto and is the count buttonFin requires before it confirms.
	 */
	private static int NUMERO_DE_FOTOS = 12;
	/**
	 * Full path of the photo being captured; onClick sets it, and dispatchTakePictureIntent and
	 * onActivityResult read it, so it is kept in the saved state.
	 */
	private String foto;
	private String fotobase;
	Button boton;
	String txtboton;
	String aleatorio;
	Button botonesFoto[] = new Button[NUMERO_DE_FOTOS];

	/**
	 * Photos accepted so far, whether reported by the server at start or uploaded here with reply
	 * "1"; buttonFin compares it with NUMERO_DE_FOTOS.
	 */
	int nfsubidos = 0;
	
	/**
	 * Hex colours for Color.parseColor: green accepted, yellow uploading, red to be retaken.
	 */
	String cVerde = "#13a35c";
	String cAmarillo = "#f0c019";
	String cRojo = "#df2227";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nuevo_operador_3);
		// The "id" extra must be present; it names the photo files, the server query and the
		// folio.
		aleatorio = getIntent().getExtras().getString("id");
		
		// For id "A7" this gives the storage root plus "/A7_", and onClick appends a suffix such
		// as "conductor.jpg".
		fotobase = Environment.getExternalStorageDirectory() + "/"+aleatorio+"_";  
		
		// Index i holds buttonFotoN with N = i + 1; despuesDeConsultar maps server type numbers
		// through this order.
		botonesFoto[0] = (Button) findViewById(R.id.buttonFoto1);
		botonesFoto[0].setOnClickListener(this);
		
		botonesFoto[1] = (Button) findViewById(R.id.buttonFoto2);
		botonesFoto[1].setOnClickListener(this);
		
		botonesFoto[2] = (Button) findViewById(R.id.buttonFoto3);
		botonesFoto[2].setOnClickListener(this);
		
		botonesFoto[3] = (Button) findViewById(R.id.buttonFoto4);
		botonesFoto[3].setOnClickListener(this);
		
		botonesFoto[4] = (Button) findViewById(R.id.buttonFoto5);
		botonesFoto[4].setOnClickListener(this);
		
		botonesFoto[5] = (Button) findViewById(R.id.buttonFoto6);
		botonesFoto[5].setOnClickListener(this);
		
		botonesFoto[6] = (Button) findViewById(R.id.buttonFoto7);
		botonesFoto[6].setOnClickListener(this);
		
		botonesFoto[7] = (Button) findViewById(R.id.buttonFoto8);
		botonesFoto[7].setOnClickListener(this);
		
		botonesFoto[8] = (Button) findViewById(R.id.buttonFoto9);
		botonesFoto[8].setOnClickListener(this);
		
		botonesFoto[9] = (Button) findViewById(R.id.buttonFoto10);
		botonesFoto[9].setOnClickListener(this);
		
		botonesFoto[10] = (Button) findViewById(R.id.buttonFoto11);
		botonesFoto[10].setOnClickListener(this);
		
		botonesFoto[11] = (Button) findViewById(R.id.buttonFoto12);
		botonesFoto[11].setOnClickListener(this);

		// Recreated while the camera was open: the photo it returns goes to the same button and file.
		if (savedInstanceState != null && savedInstanceState.containsKey("boton")) {
			boton = (Button) findViewById(savedInstanceState.getInt("boton"));
			foto = savedInstanceState.getString("foto");
			txtboton = savedInstanceState.getString("txtboton");
		}

		Button fin = (Button) findViewById(R.id.buttonFin);
		fin.setOnClickListener(this);
		
		Log.d("EXTRAS", "En fotos id="+getIntent().getExtras().getString("id"));
		
		// Asks the server with nv=5 and the id; "fotos" is the key despuesDeConsultar matches.
		ArrayList<NameValuePair> variables = new ArrayList<NameValuePair>(2);
		variables.add(new BasicNameValuePair("nv", "5"));
		variables.add(new BasicNameValuePair("id", getIntent().getExtras().getString("id")));
		
		consultor = new ConsultaServidor(this, ServicioWeb.servidor()+"/upfotop/GuardaNuevoOperador.php", variables, "fotos");
		consultor.ejecutar();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only once a photo button was tapped, so onCreate can find the button again by its
		// view id.
		if (boton != null) {
			outState.putInt("boton", boton.getId());
			outState.putString("foto", foto);
			outState.putString("txtboton", txtboton);
		}
	}

	@Override
	public void onClick(View view) {
		// Each photo case sets foto and txtboton before the camera opens, because onActivityResult
		// and UploaderFoto read them afterwards.
		boton = (Button) view;
		switch (view.getId()) {

		case R.id.buttonFoto1:
			foto = fotobase + "conductor.jpg";
			txtboton = "Foto del conductor";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto2:
			foto = fotobase + "vehiculo1.jpg";
			txtboton = "Foto del vehículo (frente)";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto3:
			foto = fotobase + "vehiculo2.jpg";
			txtboton = "Foto del vehículo (atrás)";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto4:
			foto = fotobase + "vehiculo3.jpg";
			txtboton = "Foto del vehículo (derecha)";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto5:
			foto = fotobase + "vehiculo4.jpg";
			txtboton = "Foto del vehículo (izquierda)";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto6:
			foto = fotobase + "ife1.jpg";
			txtboton = "Foto del frente de su IFE";
			dispatchTakePictureIntent();

			break;

		case R.id.buttonFoto7:
			foto = fotobase + "ife2.jpg";
			txtboton = "Foto del reverso de su IFE";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto8:
			foto = fotobase + "seguro.jpg";
			txtboton = "Foto del seguro";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto9:
			foto = fotobase + "licencia.jpg";
			txtboton = "Foto de la licencia/tarjetón";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto10:
			foto = fotobase + "domicilio.jpg";
			txtboton = "Foto de comprobante de domicilio";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto11:
			foto = fotobase + "tarjeta1.jpg";
			txtboton = "Foto frente de tarjeta de circulación";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFoto12:
			foto = fotobase + "tarjeta2.jpg";
			txtboton = "Foto reverso de tarjeta de circulación";
			dispatchTakePictureIntent();

			break;
		case R.id.buttonFin:
			// With 11 accepted photos the toast is shown; with 12 the closing dialog is shown.
			if (nfsubidos < NUMERO_DE_FOTOS) {
				Toast.makeText(this, "Todas las fotos son obligatorias", Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Su información ha sido capturada, será revisada por CentralMovil, en breve un asesor lo contactará. Su folio es: "+getIntent().getExtras().getString("id")+" conservalo para futuras referencias.")
			       .setTitle("Fin del registro")
					.setCancelable(false)
					.setNeutralButton("Aceptar",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								    // Returns with the same id shown to the user as the folio.
								    regresar(getIntent().getExtras().getString("id"));
								}

							});
				AlertDialog alert = builder.create();
				alert.show();

			}

			break;
		}
	}

	public void dispatchTakePictureIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to this path, so the result intent's
		// data is never read.
		Uri output = Uri.fromFile(new File(foto));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

		startActivityForResult(intent, TAKE_PICTURE);

	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// On any result other than RESULT_OK the button keeps its state and nothing is uploaded.
		if (resultCode == RESULT_OK ) {
			UploaderFoto nuevaTarea = new UploaderFoto();
		    nuevaTarea.execute(foto);
		  
		} else {
			Toast.makeText(getApplicationContext(), "No se ha realizado la foto",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	class UploaderFoto extends AsyncTask<Object, Object, Object>
	{
		ProgressDialog pDialog;
		String miFoto = "";
		// The button and text of the photo taken when the task was made.
		Button miBoton = boton;
		String miTxt = txtboton;
		@Override
		protected Object doInBackground(Object... params) {
			// The path handed over by onActivityResult's execute call.
			miFoto = (String)params[0];
			HttpClient httpclient = new DefaultHttpClient();
			  try {
			        // Forces HTTP/1.1 for the multipart POST.
			        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);

			        HttpPost httppost = new HttpPost(ServicioWeb.servidor()+"/upfotop/upfotop1.php");

			        File file = new File(miFoto);
			        MultipartEntity mpEntity = new MultipartEntity();
			        // Sent as the "fotoUp" part with type image/jpeg.
			        ContentBody foto = new FileBody(file, "image/jpeg");
			        mpEntity.addPart("fotoUp", foto);
			        httppost.setEntity(mpEntity);
			        // "1" once the server has stored the photo.
			        return EntityUtils.toString(httpclient.execute(httppost).getEntity());


			    }

			    catch (Exception e) {
			        // Any failure falls through to return null, which onPostExecute treats as a
			        // failed upload.
			        e.printStackTrace();
			    }
			    finally {
			        // Runs after the return in the try block as well, so the client's connections
			        // are released either way.
			        httpclient.getConnectionManager().shutdown();
			    }
			  
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground; disabling the button stops another tap
			// while the upload runs.
			miBoton.setEnabled(false);
			miBoton.setText(miTxt+" (subiendo...)");
			miBoton.setTextColor(Color.parseColor(cAmarillo));
			pDialog = new ProgressDialog(NuevoOperadorActivity3.this);
			pDialog.setMessage("Subiendo la foto, espere.");
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling only dismisses the spinner; the upload task keeps running.
			pDialog.setCancelable(true);
			pDialog.show();
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			pDialog.dismiss();
			// Null, any other text or "1" with extra whitespace all count as failure, since only
			// an exact "1" matches.
			if (!"1".equals(result)) {
				// Not stored: the button is offered again and the photo is not counted.
				miBoton.setEnabled(true);
				miBoton.setText(miTxt+" (resubir)");
				miBoton.setTextColor(Color.parseColor(cRojo));
				Toast.makeText(getApplicationContext(), "No se pudo subir la foto",
						Toast.LENGTH_SHORT).show();
				return;
			}
			miBoton.setEnabled(false);
			miBoton.setText(miTxt+" (ok)");
			miBoton.setTextColor(Color.parseColor(cVerde));
			Toast.makeText(getApplicationContext(), "Se terminó de subir",
					Toast.LENGTH_SHORT).show();
			// Counted only on this success path.
			nfsubidos++;
		}
	}
	public void despuesDeConsultar(String clave, String res) {
		// Only the reply to the "fotos" request is handled.
		if (clave.equals("fotos")){
			
			// "E01" is shown as an error, and "no" leaves every button as it is.
			if (res.equals("E01")) {
				Toast.makeText(this, "ERROR EN EL GUARDADO: "+res, Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (res.equals("no")){
					return;
				}
				// Response lists "tipo:estado" pairs separated by commas; estado < 2 means accepted
				String[] fot1 = res.split(",");
			    for (int i = 0 ; i < fot1.length ; i++){
			    	String[] fot2 = fot1[i].split(":");
			    	// Types are 1-based: "3:1,7:2" marks buttonFoto3 green and counts it, and
			    	// marks buttonFoto7 red to be retaken without counting it.
			    	int tipo = Integer.parseInt(fot2[0]) -1;
			    	if (Integer.parseInt(fot2[1]) < 2){
			    		botonesFoto[tipo].setEnabled(false);
						botonesFoto[tipo].setTextColor(Color.parseColor(cVerde));
						botonesFoto[tipo].setText(botonesFoto[tipo].getText()+ " (ok)");
						nfsubidos++;
			    	} else {
			    		botonesFoto[tipo].setTextColor(Color.parseColor(cRojo));
			    		botonesFoto[tipo].setText(botonesFoto[tipo].getText()+ " (resubir)"); 
			    	}
			    }
			} 
		}
		
	}
	
	/**
	 * Opens MainActivity with the id; this activity is not finished here.
	 */
	private void regresar(String id){
		Intent act = new Intent(this, MainActivity.class);
		act.putExtra("id", id);
		startActivity(act);
		
	}
	
		
}
