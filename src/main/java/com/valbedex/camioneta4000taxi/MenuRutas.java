/*
 * Shows a vehicle's list of kronos before a route starts, and lets the operator confirm each
 * kronos and then start the route. onCreate first asks MainCore.accionRuta for the route state.
 * Unless that state calls for this screen, it finishes and forwards to login, the stops screen or
 * home. Otherwise it fills arrDesaforo from the parsed kronosCamioneta text, along with the
 * parallel arrays items (kronos ids) and sts (statuses), which the adapter and the click listener
 * read by list position. Tapping a row confirms that kronos through marcaKronos, and the start
 * button calls arrancaRuta and moves to Escalas on success.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class MenuRutas extends ActionBarActivity {
	

	MainCore funciones = new MainCore(1);
	int intervalo = 30 ;
	boolean ejecutaT = true;
	UITimer mainTimer;
	
	Conectividad checaConexion;

    String[] itemsDes = null;
    int[] itemsID = null;
    final Calendar c = Calendar.getInstance();
    JSONObject[]	rutas = null;
    GoogleMap mapa;
    float zoomlocal= 12;
    

    LinearLayout listaPadre;
    private String[] mPlanetTitles;
    View antView= null;
    Button btnInicio;
    Button btnFin;
    TextView tvM;
    ListView	listaDesaforo;
    int	opcion=0, itemSelected=0;
    String ruta="0";
    int colorblanco = 0xFFFFFFFF;
    String fecha;
    
    DatosSW	respuesta = new DatosSW();
    ArrayList<ItemDesaforo> arrDesaforo = new ArrayList<ItemDesaforo>();
    DesaforoCustomAdapter adapter = null;
    /**
     * Parallel to arrDesaforo and indexed by list position: items holds each row's kronos id from
     * data column 1, and sts holds its status from column 2, where 1 means confirmed.
     */
    int[] items;
    int[] sts;
    String[][] krData;
    
    /**
     * These defaults are replaced in onCreate by the "unidad" and "operador" intent extras, after
     * which camioneta and unidad hold the same value.
     */
    String camioneta = "1";
    String operador = "1";
    String unidad = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_rutas);
		
		checaConexion = new Conectividad(this);
		
		unidad = getIntent().getStringExtra("unidad");
		camioneta = unidad;
		operador = getIntent().getStringExtra("operador");
		
    	// accionRuta gives the route state: 4 or more means closed, 2 or 3 means already started,
    	// and 0 sends the user home. Any other value, for example 1, keeps this screen and builds
    	// the list. Each redirect finishes this activity before starting the next one.
    	int hago = funciones.accionRuta(camioneta);
    	if( hago >= 4 ) {
    		Toast.makeText(this, "Ruta cerrada esperando nuevo lote", Toast.LENGTH_SHORT).show();
    		finish();
    		Intent act = new Intent(this, LoginOperador.class);
        	act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	act.putExtra("camioneta", camioneta);
        	startActivity(act);
    	} else if( hago == 2 || hago == 3 )  {
      		Toast.makeText(this, "Ruta iniciada reanudando...", Toast.LENGTH_SHORT).show();
      		finish();
    		Intent act = new Intent(this, Escalas.class);
        	act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	act.putExtra("unidad", camioneta);
        	act.putExtra("operador", operador);
        	startActivity(act);
    	} else if( hago == 0 )  {
    		finish();
    		Intent act = new Intent(this, Home2.class);
        	act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	act.putExtra("unidad", camioneta);
        	act.putExtra("operador", operador);
        	act.putExtra("ddonde", getIntent().getIntExtra("ddonde", 1));
        	startActivity(act);
    	} else {

    	tvM = (TextView) findViewById(R.id.textView1Desaforo);
    	btnInicio = (Button)findViewById(R.id.btnInicioServicio);
    	btnInicio.setOnClickListener( new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	// Starting needs an explicit SI: the dialog cannot be cancelled, and NO just
    	    	// closes it without calling inicia.
    	    	AlertDialog.Builder alert = new AlertDialog.Builder(MenuRutas.this);
    	    	alert.setCancelable(false);
        		alert.setTitle("Iniciar ruta");
        		alert.setMessage("¿Confirmas que quieres iniciar el servicio? ");
        		alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			inicia();
		  		}
        		});
        		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		  		public void onClick(DialogInterface dialog, int whichButton) {
		  		}
        		});
        		alert.show();
    	    }
    	});
    	
    	// Asks LocalizadorHome for the last known location once and stops it straight away.
    	LocalizadorHome loch = new LocalizadorHome(this);
    	loch.getUltimaUbicacion();
    	loch.detener();
    	
    	listaDesaforo = (ListView)findViewById(R.id.listDesaforo);
    	listaDesaforo.setVisibility(View.VISIBLE);
		listaDesaforo.setBackgroundColor(colorblanco);
		
    	String texto = funciones.kronosCamioneta(camioneta);
		
		// parsea fills ndatos and datos, where each row is [label, kronos id, status].
		// Integer.parseInt below throws if column 1 or 2 is not numeric.
		respuesta.parsea(texto);
		
		if(respuesta.ndatos > 0) {
			items = new int[respuesta.ndatos]; 
			sts = new int[respuesta.ndatos];
			krData = respuesta.datos;
			for (int i = 0; i < respuesta.ndatos; i++) {
				items[i] = 0;
				int img = 0;
				// Status "1" gets the ok icon and anything else gets the pending icon. For
				// example, row {"A", "17", "0"} shows A with the pending icon and sets items[i]=17
				// and sts[i]=0.
				if (respuesta.datos[i][2].equals("1")) {
					img = R.drawable.ic_ok;
				} else {
					img = R.drawable.ic_kronos;
				}
				arrDesaforo.add(new ItemDesaforo(img, respuesta.datos[i][0]));
				items[i] = Integer.parseInt(respuesta.datos[i][1]);
				sts[i] = Integer.parseInt(respuesta.datos[i][2]);
				Log.d("LISTA", "data:" + respuesta.datos[i][2]);
			}
			
			// The adapter and the click listener are set only when rows exist; with none, only a
			// toast shows and the list stays empty.
			adapter = new DesaforoCustomAdapter(this, R.layout.item_desaforo, arrDesaforo);
			listaDesaforo.setAdapter(adapter);
			listaDesaforo.setOnItemClickListener(new ListaItemClickListener());
		} else {
			Toast.makeText(this, "No hay kronos confirmados", Toast.LENGTH_LONG).show();
			Log.d("LISTA", " No parseo");
		}
		
		mPlanetTitles = getResources().getStringArray(R.array.menu_options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
    	}
	}

    private void arrancaMapa() {
    	listaDesaforo.setVisibility(View.GONE);
    	btnInicio.setVisibility(View.GONE);
    	tvM.setVisibility(View.GONE);

    	btnFin.setVisibility(View.VISIBLE);
    }

    private void arrancaLista() {
    	listaDesaforo.setVisibility(View.VISIBLE);

    	btnInicio.setVisibility(View.VISIBLE);
    	tvM.setVisibility(View.VISIBLE);

    	btnFin.setVisibility(View.GONE);
   	
    }

    private void inicia() {
    	// arrancaRuta result: 1 starts the route and moves to Escalas, -1 means no kronos is
    	// available, -2 means none has been validated, and -3 means it is too early. Any other
    	// value is a generic failure, and the screen stays.
    	int r = funciones.arrancaRuta(unidad);
    	if( r == 1 ) {
    		Toast.makeText(this, "Ruta iniciada", Toast.LENGTH_SHORT).show();
    		finish();
    		Intent act = new Intent(this, Escalas.class);
        	act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	act.putExtra("unidad", camioneta);
        	act.putExtra("operador", operador);
        	startActivity(act);
    	} else if( r == -1 ) {
    		Toast.makeText(this, "No se puede iniciar la ruta, no hay kronos disponibles espera a que los confirmen", Toast.LENGTH_SHORT).show();
    	} else if( r == -2 ) {
    		Toast.makeText(this, "No se puede iniciar la ruta, tienes que validar al menos un kronos", Toast.LENGTH_SHORT).show();
    	} else if( r == -3 ) {
    		Toast.makeText(this, "No se puede iniciar la ruta, tienes que esperar hasta las 00:30", Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, "No se puede iniciar la ruta", Toast.LENGTH_SHORT).show();
    	}
    }

	
//**********************	Para la lista////****
	
 	private class DesaforoCustomAdapter extends ArrayAdapter<ItemDesaforo> {
		LinearLayout linearMain;
		Context context;
		int layoutResourceId;
		ArrayList<ItemDesaforo> data = new ArrayList<ItemDesaforo>();
		
		public DesaforoCustomAdapter(Context context, int layoutResourceId, ArrayList<ItemDesaforo> data) {
			
			super(context, layoutResourceId, data);
			
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		
		/**
		 * Inflates a fresh row on every call instead of reusing convertView. It picks the icon
		 * from sts[position] rather than from item.image, so a confirmation written into sts shows
		 * again whenever the row is rebuilt.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(layoutResourceId, parent, false);
			
			ItemDesaforo item = data.get(position);
			
			if (item.image > 0) {
				if( sts[position] == 1 ) {
					ImageView image1 = (ImageView)row.findViewById(R.id.imageDesaforo);
					image1.setImageResource(R.drawable.ic_ok);
				} else {
					ImageView image1 = (ImageView)row.findViewById(R.id.imageDesaforo);
					image1.setImageResource(R.drawable.ic_kronos);
				}

				
			}
			
			TextView tv1 = (TextView) row.findViewById(R.id.tvKronos);
			
			tv1.setText(item.linea1);
			
			Log.d("LISTA", "M:" + item.linea1);
			
			return row;
			
		}
		
	}
	
	
	/**
	 * State shared between a row click and its dialog callback: the tapped position, the
	 * marcaKronos result and the tapped row view. This lets the callback update the sts entry and
	 * the icon of the row that opened the dialog.
	 */
	private View viewaux;
	private int opcionX = 0; 
	private int resX = -1;
	private class ListaItemClickListener implements AdapterView.OnItemClickListener {

		
		@Override
		public void onItemClick(AdapterView<?> parent, View aux, int op, long id) {
			opcionX = op;
			resX = -1;
			viewaux = aux;
			
			AlertDialog.Builder builderX = new AlertDialog.Builder(MenuRutas.this);
			builderX.setTitle("Confirmar kronos")
					.setMessage("¿Realmente quiere confirmar al kronos?")
					.setCancelable(false)
					.setPositiveButton("Si",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// marcaKronos result: 1 means confirmed now and 2 means already
							// confirmed earlier; both set sts to 1 and show the ok icon. -1 means
							// not confirmed, and anything else is reported as an error.
							resX = funciones.marcaKronos(camioneta, ""+items[opcionX]);
				 			if( resX == 1 ) {
				 				sts[opcionX] = 1;
				 				((ImageView)viewaux.findViewById(R.id.imageDesaforo)).setImageResource(R.drawable.ic_ok);
				 			} else if( resX == 2 ) {
				 				sts[opcionX] = 1;
				 				((ImageView)viewaux.findViewById(R.id.imageDesaforo)).setImageResource(R.drawable.ic_ok);
				 				Toast.makeText(MenuRutas.this, "Ya has marcado como abordo a este kronos previamente", Toast.LENGTH_SHORT).show();
				 			} else if( resX == -1 ) {
				 				Toast.makeText(MenuRutas.this, "Kronos no confirmado", Toast.LENGTH_SHORT).show();
				 			} else {
				 				Toast.makeText(MenuRutas.this, "Ocurrio un error vuelve a intentarlo", Toast.LENGTH_SHORT).show();
				 			}
						}
					})
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							 Toast.makeText(MenuRutas.this, "Kronos no confirmado", Toast.LENGTH_SHORT).show();
						}
					});
			AlertDialog alertX = builderX.create();
			alertX.show();
		}
		
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

   
	/** Events for action-bar items */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean res=true;
		// Only the logout item is handled here, and it asks for confirmation first; every other
		// item goes to the superclass.
		if( item.getItemId() == R.id.itemLogout ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Cerrar Sesión")
			       .setMessage("¿Realmente quiere salir de su sesión?")
			       .setCancelable(true)
			       .setPositiveButton("Si",
			                new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           	hazLogout();
			           }
			       })
			       .setNegativeButton("No",
			                new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
    }
	
	/**
	 * Clears the local operator session, closes that database, stops the SrvPositioning service,
	 * opens MainActivity and then finishes this screen.
	 */
	public void hazLogout() {
		OperadoresSQLite ope = new OperadoresSQLite(this);
		ope.logout();
		ope.cerrar();
		stopService(new Intent(this, SrvPositioning.class));
		Intent act = new Intent(this, MainActivity.class);
		startActivity(act);
		finish();
	}
}
