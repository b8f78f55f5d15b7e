/*
 * Runs the stop-registration screen for one vehicle (`unidad`). It shows the current stop number
 * and starts a positioning service. Incoming location fixes are forwarded to
 * `funciones.guardaCordenada` at most about once per minute. The stop and end-of-service buttons
 * follow the same path: a confirmation dialog, then `validacionesPrevias` on the UI thread, which
 * checks the network and GPS and fills `loc`. A worker thread then geocodes `loc`, reads the
 * origin coordinate, asks `sw` for route distances and submits the result through `funciones`,
 * posting all UI work back with `runOnUiThread`. Button visibility is recomputed from `queEscala`
 * and `maxEscala`, and ending the service closes the route and opens the login screen.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valbedex.camioneta4000taxi.helper.MapHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Escalas extends ActionBarActivity {
	
	/**
	 * Every read and write of stop numbers, coordinates, occupants and route state on this screen
	 * goes through this object.
	 */
	MainCore funciones;
	/**
	 * These defaults are replaced in `onCreate` by the intent extras; `getStringExtra` yields null
	 * when the extra is absent, so the defaults do not survive a missing extra.
	 */
	String unidad = "1";
	String operador = "1";
	//para el dialogo
	
	ProgressDialog barProgressDialog = null;
	private ProgressBar pbarProgreso=null; 
	boolean ejecutaEscala = false;
	//para el main
	LocalizadorHome loch;
	/**
	 * Last known fix, written by `validacionesPrevias` (and by the offline end-of-service branch)
	 * before a worker starts. `realizaUnaEscala`, `finalizaservicio` and `abreDesdendientes` read
	 * it, and treat null as "no location".
	 */
	Location loc;
	String coloniaGoogle = "";
	/**
	 * Origin coordinate strings, taken from the `lat` and `lon` keys of the first object in the
	 * JSON array returned by `funciones.coordenadaOrigen`.
	 */
	String latO;
	String lonO;
	private AlertDialog.Builder alertGlobal;
	
	String latD;
	String lonD;
	
	ServicioWeb sw;
	
	GoogleMap mapa;
	Marker taxi;
	Button btnWaze;
	
	private AuxMethods am;
	private Conectividad checaConexion;
	
	/**
	 * Parser reused by `abreDesdendientes`: after `parsea`, `ndatos` holds the row count and
	 * `datos` holds the rows, of which columns 0 and 1 are used.
	 */
	DatosSW respuesta = new DatosSW();
	//alertas
	String msg = "";
	String complemento = "";
	
	MapHelper mapHelper;
	
	LinearLayout listaPortal;
	ListView listaDesaforo;
	String [][] krData;
	
	//lista de los desdendientes
	private String [][] lv10Array;
	// Set by finalizaservicio: the route is closed (acabaRuta) once who gets off is chosen.
	private boolean finRuta = false;
	
	LinearLayout listaPadre;
	LinearLayout lyNEscala;
	
	LinearLayout lyPickups;
	
	LinearLayout lyBahia;
	LinearLayout lyRuta;
	TextView tvNEscala;
	
	Button btnEsc;
	Button btnFin;
	Button btnRea;
	
	//Services
	private Intent servicio;
	
	//Receiver
	OnNewLocationListener onNewLocationListener;
	
	/**
	 * Four-entry elapsed-time result of `am.getDifferenceBetweenTwoDates`, compared against the
	 * `ahora` baseline to throttle location uploads.
	 */
	private long [] telapse;
	/**
	 * Baseline timestamp in `yyyy-MM-dd HH:mm:ss` form; it only moves forward when a fix is
	 * accepted.
	 */
	private String ahora="";
	
	
	/**
	 * Builds the screen: reads the vehicle and operator extras, shows the current stop, starts the
	 * positioning service and its listener, centers the map, and wires the three buttons. It then
	 * sets the initial button state from `accionRuta`, applies the end-of-route check, and may ask
	 * the driver to confirm the on-board count.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_escalas);
		
		funciones = new MainCore(1);
		sw = new ServicioWeb(1);
		am = new AuxMethods(1);
		
		pbarProgreso=(ProgressBar)findViewById(R.id.barraProgreso);
		listaPadre = (LinearLayout)findViewById(R.id.listPadreDesaforo2);
		
		//obtenemos los extras desde el intent
		unidad =  getIntent().getStringExtra("unidad");
		operador = getIntent().getStringExtra("operador");
		
		
		// Stop number shown on open; `ejecutaRegreso` and `goEnEscala` later rewrite the same
		// label from a fresh `queEscala` call.
		int nEscalaG = funciones.queEscala(unidad);
		
		lyNEscala = (LinearLayout)findViewById(R.id.lyNEscala);
		lyNEscala.setVisibility(View.VISIBLE);
		tvNEscala = (TextView)findViewById(R.id.tvNEscala);
		tvNEscala.setText("Escala actual: "+nEscalaG);
		
		// `accionRuta` picks the starting buttons at the end of `onCreate`: 2 shows stop and end,
		// and 3 shows only resume. Any other value leaves the layout defaults, except that the
		// map-app button is hidden.
		int hago = funciones.accionRuta(unidad);
		
		
	  //servicios
		
		//Servicio
        servicio = new Intent(Escalas.this, SrvPositioning.class);
        // The service keeps running after this screen is covered; only `acabaRuta` and `hazLogout`
        // stop it.
        startService(servicio);
        Log.i("SrvPositioning", "llamada en Home");
		
		// All zero until the first fix arrives, when `getDifferenceBetweenTwoDates` replaces the
		// whole array.
		telapse = new long[4];
		telapse[0]=0;
		telapse[1]=0;
		telapse[2]=0;
		telapse[3]=0;
		
		// The same pattern is used for the baseline and for each fix's timestamp, so both strings
		// passed to `getDifferenceBetweenTwoDates` share one format.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        ahora = dateFormat.format(date);
        
        
		// Broadcasts the receiver's action once so that location delivery begins without waiting
		// for the first alarm.
		final Intent intentToFire = new Intent("com.valbedex.camioneta4000taxi.ReceiverPositioningAlarm");
        sendBroadcast(intentToFire);
        
        // The listener is registered on the receiver class itself, not on an instance, so every
        // fix the receiver handles reaches this callback.
        ReceiverPositioningAlarm.setOnNewLocationListener(new OnNewLocationListener() {

            @Override
            public void onNewLocationReceived(android.location.Location location) {
                Log.i("SrvPositioning", "lat="+location.getLatitude()+",lon="+location.getLongitude());
               
                DateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        	    Date date2 = new Date();
        	    String ahora2 = dateFormat2.format(date2);
                
                // Compares the baseline `ahora` with the fix's timestamp; the four entries are
                // then tested together below.
                telapse = am.getDifferenceBetweenTwoDates(ahora, ahora2);
                
                // A fix is dropped only when the first three entries are zero and the last is
                // under 60. For example, baseline 10:00:00 and fix 10:00:45 give `{0,0,0,45}`,
                // which is skipped; a fix at 10:01:05 is accepted.
                if((telapse[0]==0) && (telapse[1]==0) && (telapse[2]==0) && (telapse[3]<60)){
        			telapse[0]=0;
            		telapse[1]=0;
            		telapse[2]=0;
            		telapse[3]=0;
            		Log.i("SrvPositioning", "Peticion antes de los 60 segundos");
        		}else{
        			// Moving the baseline only on acceptance means skipped fixes never restart the
        			// window, so uploads come at least 60 apart by this measure.
        			ahora = ahora2;
        			Log.i("SrvPositioning", "Todo enorden ya pasaron 60 segundos");
        			// Without a connection the fix is not queued or retried; only a toast is
        			// shown, and the next accepted fix is measured from the new baseline.
        			if(!checaConexion.verificaConexion()){
        			    //Mostrar Toast
            			Toast.makeText(getApplicationContext(), "Se ha perdido la comunicacion con internet algunas funciones no estaran activas temporalmente", Toast.LENGTH_LONG).show();
            		}else{
                        
                		//enviar a coremain
                		funciones.guardaCordenada(unidad, location.getLatitude()+"", location.getLongitude()+"");
                		
            		}
        		}
            }

		});
		
		
		
		//fin del receiver y el servicio
		
		try {
			
				// ponemos a correr el detector gps...
				LocalizadorHome loch = new LocalizadorHome(this);
				// These locals only center the map. The `loc` and `loch` fields are left untouched
				// here and are filled later by `validacionesPrevias`.
				Location loc = loch.getUltimaUbicacion();
				loch.detener();
                //ponemos el zoom de google maps
				mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.Smap)).getMap(); 
		        mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		        

		        //agregamos un boton circular para recentrar ubicacion
		        
		        mapa.setMyLocationEnabled(true);
		        // Centers on the last known position at zoom level 12.
		        LatLng coordInit = new LatLng(loc.getLatitude(), loc.getLongitude());

		        //seteamos un Camera Update a modo de zoom para el mapa
		        CameraUpdate camUp = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(coordInit).zoom(12).build());

		        //aplicamos los cambios a nuestro mapa
		        mapa.moveCamera(camUp);
		        
		        
		} catch (Exception e) {
		}
		
		
		btnWaze = (Button)findViewById(R.id.btnMapaWazeEscala);
		btnWaze.setVisibility(View.GONE);
        btnEsc = (Button)findViewById(R.id.btnEscala);
        btnFin = (Button)findViewById(R.id.btnFinServicio);
        btnRea = (Button)findViewById(R.id.btnReanudar);
        // Field instance used by the stop and end buttons and the location listener; the resume
        // button builds its own.
        checaConexion = new Conectividad(this);
		
		
		// Stop flow: confirm, check the connection, show progress, validate on the UI thread, then
		// register the stop on a worker thread.
		btnEsc.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            	
            	AlertDialog.Builder builderX = new AlertDialog.Builder(Escalas.this);
        		builderX.setTitle("Realizar escala")
                		.setMessage("¿Realmente quiere realizar la escala?")
                		.setCancelable(false)
                		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int id) {
    		                
    		                	if(!checaConexion.verificaConexion()){
    			    				//Mostrar Toast
    			    				Toast.makeText(Escalas.this, "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
    			    			}
    			    			else{
    			    				// Created before validation so the driver sees progress
    			    				// immediately. It is dismissed either right here when
    			    				// validation fails, or by the runnable posted at the end of
    			    				// `realizaUnaEscala`.
    			    				barProgressDialog = new ProgressDialog(Escalas.this);
    	    			    	
    				    			barProgressDialog.setTitle("Procesando espere...");
    				    			barProgressDialog.setMessage("Realizando escala ...");
    				    			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    				    			barProgressDialog.setProgress(10);
    				    			barProgressDialog.setMax(100);
    				    			barProgressDialog.setCancelable(false);
    				    			barProgressDialog.show();
    				    			
    				    			ejecutaEscala=false;
    		    			    	
    		    			    	// Must run on the UI thread before the worker starts, because
    		    			    	// it shows dialogs and sets `loc`, which `realizaUnaEscala`
    		    			    	// reads.
    		    			    	if(validacionesPrevias()){
    		    			    		
    		    			    		Thread thread = new Thread(new Runnable() {
    		    			    			public void run() {
    		    			    				// Runs off the UI thread because it performs
    		    			    				// geocoding and a network request for route
    		    			    				// distances.
    		    			    				realizaUnaEscala();
    		    			    			}
    		    			    		});
    		    		                thread.start();
    		                	
    		    			    	}else{
    		    			    		barProgressDialog.dismiss();
    		    			    	}
    			    				
    			    			}
    		                
    
    		                 
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    
                    }
                });
        		
        		// Creamos el AlertDialog y lo mostramos
        		AlertDialog alertX = builderX.create();
        		alertX.show();
            	
            }
        });
		
		// Resume only re-checks connectivity and the GPS provider, then redraws the stop label and
		// buttons from the stored stop counts; nothing is sent from this handler.
		btnRea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            	
            	//validamos la conectividad
    	    	Conectividad checaConexion = new Conectividad(Escalas.this);
    	    	//verificamos que haya conexion
    	    	if(!checaConexion.verificaConexion()){
    	    		// Shown instead of proceeding; the buttons keep their current visibility.
    	    		Dialogo("Conexión a Internet", "Debe estar conectado a internet para poder usar esta aplicación.");
    	    	}else{
    	    		//verificamos que el GPS este activo
    			    LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    			    
    			    // Only the GPS provider is checked; network location being on does not satisfy
    			    // this test.
    			    if ( !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
    			        Dialogo("GPS", "El GPS o servicios de localización deben estar activados para usar esta aplicación.");
    			    }else{
    			    	//actualizamos la escala y los botones
    			    	ejecutaRegreso();
    			    	
    			    }
    	    		
    	    		
    	    	}
            	
            }
        });
		
        // End-of-service flow, shaped like the stop flow but running `finalizaservicio`, which
        // ends by asking who gets off and closing the route.
        btnFin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
            	try {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(Escalas.this);
            		builder.setTitle("Fin de servicio")
                    		.setMessage("¿Realmente quiere registrar el fin del servicio?")
                    		.setCancelable(true)
                    		.setPositiveButton("Si",new DialogInterface.OnClickListener() {
                        	public void onClick(DialogInterface dialog, int id) {
        		                
        		                	try {
        						// Offline branch: the location is read only to choose between the
        						// two toast messages; nothing is submitted and no progress dialog
        						// is shown.
        						if(!checaConexion.verificaConexion()){
    				    				//Mostrar Toast
        							
        							try {
        								
        								loch = new LocalizadorHome(Escalas.this);
        								loc = loch.getUltimaUbicacion();
        								loch.detener();
        								
        							} catch (Exception e) {
        								e.printStackTrace();
        								Toast.makeText(Escalas.this,
        										"Ocurrio un problema con tu servicio gps intentalo nuevamente",
        										Toast.LENGTH_LONG).show();
        							}
    				    				
        							
        							// `loc` may still hold a fix from an earlier stop if this read
        							// threw, so a non-null value here does not prove the read just
        							// succeeded.
        							if (loc != null) {
        								Toast.makeText(Escalas.this,
        										"No se pudo establecer la conexion con el servidor intenta mas tarde",
        										Toast.LENGTH_LONG).show();
        								
        								
        							}else{
        								Toast.makeText(Escalas.this,
        										"No se pudo establecer la conexion con el servidor intenta mas tarde, adicionalmente no pudimos obtener tu ubicacion con el gps.",
        										Toast.LENGTH_LONG).show();
        							}
        			    				
    				    			}
    				    			else{
    				    				barProgressDialog = new ProgressDialog(Escalas.this);
    		    			    	
    					    			barProgressDialog.setTitle("Procesando espere...");
    					    			barProgressDialog.setMessage("Finalizando servicio ...");
    					    			barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    					    			barProgressDialog.setProgress(10);
    					    			barProgressDialog.setMax(100);
    					    			barProgressDialog.setCancelable(false);
    					    			barProgressDialog.show();
    					    			
    					    			ejecutaEscala=false;
    				    			
    				    			// Same order as the stop flow: `loc` is filled synchronously
    				    			// before the worker thread reads it.
    				    			if(validacionesPrevias()){
    				    				Thread thread = new Thread(new Runnable() {
    				    					public void run() {
    				    						finalizaservicio();
    				    					}
    				    				});
    				                thread.start();
    									
    				    			}else{
    				    				barProgressDialog.dismiss();
    				    			}
    				    			
    				    			//close with dialog
    				                dialog.cancel();
    		                }
        						}catch (Exception e) {
        							
        						}
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        		
        		// Creamos el AlertDialog y lo mostramos
        		AlertDialog alert = builder.create();
        		alert.show();
                	
                	
                
            } catch (Exception e) {
                
                e.printStackTrace();
            }   
            	
            }
            
        });
        
        // 2 from `accionRuta`: a stop can be registered or the service ended.
        if(hago == 2){
        	btnEsc.setVisibility(View.VISIBLE);
        	btnFin.setVisibility(View.VISIBLE);
        	btnWaze.setVisibility(View.GONE);
    		btnRea.setVisibility(View.GONE);
        }
        
        // 3 from `accionRuta`: only resume is offered, which runs `ejecutaRegreso`.
        if(hago == 3){
        	btnEsc.setVisibility(View.GONE);
        	btnFin.setVisibility(View.GONE);
        	btnWaze.setVisibility(View.GONE);
    		btnRea.setVisibility(View.VISIBLE);
        }
        
        // Runs after the two `hago` checks, so a concluded route hides every button whatever
        // `accionRuta` returned.
        verificaFinRuta();
        
        
        
        // A positive count triggers a blocking confirmation of how many are on board before the
        // screen can be used.
        int cuales = funciones.cualesKronos(unidad);
        if(cuales > 0){
        	//preguntamos si la informacion es correcta
        	
        	AlertDialog.Builder alert = new AlertDialog.Builder(Escalas.this);
            // Not cancelable, so the driver has to answer yes or no.
            alert.setCancelable(false);
  	      	alert.setTitle("Servicio desaforo");
  	      	alert.setMessage("Este servicio tiene "+cuales+" abordo ¿es correcto? ");
  	      	
  	      	
  	      	alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
              // Yes keeps this screen and closes the route through `cierraRuta`.
              public void onClick(DialogInterface dialog, int whichButton) {
            	  //aceptamos
            	  funciones.cierraRuta(unidad);
              }
            });
  	              
  	      	alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
              // No resets the stored count with `resetKronosCK`, closes this screen and reopens
              // the route menu. It passes back the same vehicle and operator, with clear-top so
              // that the menu is not stacked twice.
              public void onClick(DialogInterface dialog, int whichButton) {
            	  //rechazamos
            	  funciones.resetKronosCK(unidad);
            	  
            	  finish();
				  Intent act = new Intent(Escalas.this, MenuRutas.class);
				  act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				  act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  act.putExtra("unidad", unidad);
				  act.putExtra("operador", operador);
				  startActivity(act);
              }
            });

	      	alert.show();
        	
        }
        
		
	}
	
	/**
	 * Marks the route as concluded when the current stop equals the maximum, hiding all four
	 * buttons; otherwise it changes nothing.
	 */
	private void verificaFinRuta(){
		int nEscala = funciones.queEscala(unidad);
		int maxEscala = funciones.maxEscala(unidad);
		Log.d("CBX_debug", "Escala actual: "+nEscala+" Max escala: "+maxEscala);
		// Only exact equality counts as the end of the route.
		if(nEscala == maxEscala){
			tvNEscala.setText("Ruta concluida");
			btnEsc.setVisibility(View.GONE);
			btnFin.setVisibility(View.GONE);
			btnWaze.setVisibility(View.GONE);
			btnRea.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Redraws the label and buttons from the stored counts. With `maxEscala` 4, stop 3 shows only
	 * the end button, stop 4 shows "Ruta concluida" with no buttons, and stops 1 or 2 show both
	 * stop and end.
	 */
	private void ejecutaRegreso(){
		
		int nEscala = funciones.queEscala(unidad);
		int maxEscala = funciones.maxEscala(unidad);
		Log.d("CBX_debug", "Escala actual: "+nEscala+" Max escala: "+maxEscala);
		
		tvNEscala.setText("Escala actual: "+nEscala);
		
		// On the last stop before the maximum only ending is allowed, since another stop would
		// reach the maximum.
		if(nEscala == maxEscala-1){
			btnEsc.setVisibility(View.GONE);
			btnFin.setVisibility(View.VISIBLE);
			btnWaze.setVisibility(View.GONE);
			btnRea.setVisibility(View.GONE);
			
		}else{
			btnEsc.setVisibility(View.VISIBLE);
			btnFin.setVisibility(View.VISIBLE);
			btnWaze.setVisibility(View.GONE);
			btnRea.setVisibility(View.GONE);
		}
        
		// Checked after the branch above so that the concluded state overrides whatever it set.
		if(nEscala == maxEscala){
			tvNEscala.setText("Ruta concluida");
			btnEsc.setVisibility(View.GONE);
			btnFin.setVisibility(View.GONE);
			btnWaze.setVisibility(View.GONE);
			btnRea.setVisibility(View.GONE);
		}
		
		
	}
	
	  /**
	   * Shows a non-cancelable message with a single dismiss button; `t` is the title and `m` the
	   * body.
	   */
	  public void Dialogo(String t, String m){
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(m)
	            .setTitle(t)
	            .setCancelable(false)
	            .setNeutralButton("Aceptar",new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	            }
	        });

	        AlertDialog alert = builder.create();
	        alert.show();
	    }
	  
	  /**
	   * Returns true only when a network is up, GPS is enabled and the last location was read
	   * without throwing. Each failing check shows its own dialog or toast and returns false.
	   * `loc` can still be null on true, and the workers handle that case.
	   */
	  public boolean validacionesPrevias(){
			boolean r = false;
			
			try {
				
				Conectividad checaConexion = new Conectividad(this);
		        
		        // Checks Wi-Fi and mobile data separately rather than calling `verificaConexion`;
		        // either one passes.
		        boolean esWifi = checaConexion.conectadoWifi();
		        boolean esRedMovil = checaConexion.conectadoRedMovil();
		        
		        if (!esWifi && !esRedMovil) {
		        	Dialogo("Conexión a Internet", "Debe estar conectado a internet para poder usar esta aplicación.");
				}else{
					
					LocationManager locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				    
				    if ( !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
				    	Dialogo("GPS", "El GPS o servicios de localización deben estar activados para usar esta aplicación.");
				    }else{
				    	
				    	//seteamos el gps
						try {
							
							// Takes one reading and stops the locator at once, so `loc` is a
							// snapshot and is not updated during the worker run.
							loch = new LocalizadorHome(this);
							loc = loch.getUltimaUbicacion();
							loch.detener();
							r = true;
							
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("localizador", "Error en escala: " + e);
							Toast.makeText(this,
									"Ocurrio un problema con tu servicio gps intentalo nuevamente",
									Toast.LENGTH_LONG).show();
							
							r = false;
						}
						
				    	
				    }
				}
				
			} catch (Exception e) {
				// Any other failure leaves `r` false, so the caller dismisses the progress dialog
				// and no worker starts.
				e.printStackTrace();
			}
			
			return r;
		}
	
	  /**
	   * Asks who gets off at this stop. It loads the occupant list from `obtenDatosLv10`, shows it
	   * as a single-choice list, and records the chosen row's id with `setlv10`. When `finRuta` is
	   * set, it closes the route after the choice, when the list is empty, or when loading fails.
	   */
	  private void abreDesdendientes(){
		  
		  // With no fix nothing is asked, so no occupant is recorded for this stop.
		  if(loc == null){
			  Toast.makeText(this, "Ocurrio un problema con tu servicio gps intentalo nuevamente", Toast.LENGTH_LONG).show();
		  }else{
			  
			//dialogo para escoger quien desciende
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				boolean ejecuta = true;
				String [] empresasDes = null;
				
				builder.setTitle(	"Quien desciende").setCancelable(false);
				//obtenemos los datos a cargar en el dialogo
				
				try {
					
					// The stored text is parsed into `respuesta`; a parse failure is caught below.
					String texto = funciones.obtenDatosLv10(unidad);
					respuesta.parsea(texto);
					
					// Each row keeps column 0 as the id sent to `setlv10` and column 1 as the
					// label shown. `empresasDes` holds the labels in the same order, so a list
					// index addresses both arrays.
					lv10Array = new String[respuesta.ndatos][2];
					empresasDes = new String[respuesta.ndatos];
					
					if(respuesta.ndatos>0){
						for(int i = 0; i < respuesta.ndatos; i++){
							lv10Array[i][0] = respuesta.datos[i][0];
							lv10Array[i][1] = respuesta.datos[i][1];
							empresasDes[i] = respuesta.datos[i][1];
						}
					}else{
						
						// An empty list skips the dialog; during end of service the route is still
						// closed below.
						ejecuta = false;
					}
					
					
				} catch (Exception e) {
					
					e.printStackTrace();
					Log.d("localizador", "Error en escala: " + e);
					Toast.makeText(this,
							"Ocurrio un problema al cargar los ocupantes que descienden, intentalo nuevamente",
							Toast.LENGTH_LONG).show();
					// A loading failure must not strand the end-of-service flow, so the route is
					// still closed when `finRuta` is set.
					if(finRuta) acabaRuta();
					return;
				}
				
				// `which` is the index into the label array, which was filled in the same order as
				// `lv10Array`, so it selects the matching id.
				builder.setItems(empresasDes, new DialogInterface.OnClickListener() {
					@Override	
					public void onClick(DialogInterface dialog, int which) {
						int   cualEmpresa = which;
						
						//registramos quien desciende
						funciones.setlv10(unidad, lv10Array[cualEmpresa][0]);
						// The route is closed only after the choice is recorded, so `setlv10` runs
						// before `acabaRuta` finishes the activity.
						if(finRuta) acabaRuta();
									
					}
			});
					
				AlertDialog alert = builder.create();
				// Not cancelable, so the dialog can only be closed by choosing an occupant.
				alert.setCancelable(false);
				
				// Shown only when rows exist; with no rows and no `finRuta`, nothing happens.
				if(ejecuta){
					alert.show();
				}else if(finRuta){
					acabaRuta();
				}
			  
		  }
	}
	  
		/*
		 * Método de ayuda para obtener la información de dirección desde coordenadas.
		 */
		public List<Address> getDireccion(double latitude,
				double longitude) {
			// Stays null when the geocoder throws, for example when the service is unavailable;
			// `Direccion` then receives null.
			List<Address> addresses = null;
			try {
				Geocoder gc = new Geocoder(this);
				// Asks for at most 5 candidate addresses for the coordinate.
				addresses = gc.getFromLocation(latitude, longitude, 5);

			} catch (Exception e) {
				Log.i("Direcciones",
						"Fallo al obtener direccion del geocoder info: "
								+ e.getMessage() + " " + e.getCause());
				e.printStackTrace();
			}
			return addresses;
		}
	
	  /**
	   * Worker-thread body of the stop flow. It reads the current stop number, geocodes `loc`, and
	   * takes the origin from `coordenadaOrigen`. It then asks `sw` for routes from origin to
	   * here, keeps the shortest distance, and submits all of it through `funciones.escala`. All
	   * UI work is posted with `runOnUiThread`, and the progress dialog is always dismissed at the
	   * end.
	   */
	  public void realizaUnaEscala(){
		  
		  
		    try {
		    	
		    	int nEscala;
				// Set when the origin JSON is missing, malformed or lacks `lat`/`lon`, which
				// routes to the location-error toast instead of a request.
				boolean error = false;
		    	
		    	
		    	// Escala actual !!
				nEscala = funciones.queEscala(unidad);

				// verificamos la ubicacion

				if (loc == null) {
					// Posted to the UI thread because toasts cannot be shown from this worker
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Escalas.this,
									"NO SE PUDO OBTENER LA UBICACIÓN DE LA ESCALA.",
									Toast.LENGTH_LONG).show();
						}
					});
				} else {

					// traer direccion de la ubicacion actual

					List<Address> adr = getDireccion(loc.getLatitude(),
							loc.getLongitude());

					// obtenemos las coordenadas de origen de la tabla
					String ja = funciones.coordenadaOrigen(unidad);

					JSONObject jo = null;

					try {
						// Only the first element of the array is used as the origin; an empty
						// array throws and sets `error`.
						jo = new JSONArray(ja).getJSONObject(0);
					} catch (Exception e) {
						error = true;
					}

					if (jo != null) {
						try {
							latO = jo.getString("lat");
							lonO = jo.getString("lon");
						} catch (Exception e) {
							error = true;
						}
					} else {
						error = true;
					}

					// The directions request is made only with a valid origin, so `latO` and
					// `lonO` are set whenever it runs.
					if (!error) {

						Log.i("ESCALA", "Pedimos distancia a google (" + latO
								+ "," + lonO + ") - (" + loc.getLatitude() + ","
								+ loc.getLongitude() + ") ");

						// obtener las rutas entre el origen y la ubicacion actual
						String result = sw.getRoutesGoogle(latO, lonO,
								loc.getLatitude() + "", loc.getLongitude() + "");

						try {

							double dist = 0;
							JSONObject json = new JSONObject(result);
							JSONArray routeArray = json.getJSONArray("routes");
							// Scans every route in the directions response and keeps the smallest
							// first-leg distance value, in meters.
							for (int i = 0; i < routeArray.length(); i++) {

								JSONObject routes = routeArray
										.getJSONObject(i);

								JSONArray newTempARr = routes
										.getJSONArray("legs");

								JSONObject newDisTimeOb = newTempARr
										.getJSONObject(0);

								//Aqui obtenemos distancia entre puntos
								JSONObject distOb = newDisTimeOb
										.getJSONObject("distance");

								//Aqui obtenemos el tiempo de estimada de llegada
								JSONObject timeOb = newDisTimeOb
										.getJSONObject("duration");

								//guarda la distancia mas corta
								if ((i == 0)
										|| (distOb.getInt("value") < dist)) {
									// Example: route values 5200 and 4800 leave `dist` at 4800.
									// With no routes, `dist` stays 0 and a zero distance is
									// submitted.
									dist = distOb.getDouble("value");

									timeOb.getString("text");

								}

							}

							//metros a km
							double distd = Math.round(dist / 10) / 100.0;
							Log.i("ESCALA",
									"Se obtuvo el siguiente kilometraje por google: "
											+ distd);
							// Meters become kilometers rounded to two decimals: 12345 gives
							// `round(1234.5)` = 1235, then 12.35. A four-character result such as
							// 12.3 is padded to 12.30 below.
							String distT = distd + "";

							// completamos a dos decimales
							if (distT.length() == 4) {
								Log.i("ESCALA",
										"Se cumple un if extraño...: " + distT);
								distT = distT + "0";
								Log.i("ESCALA",
										"Asi queda despues de modificarlo...: "
												+ distT);
							}

							// obtenemos direccion
							Direccion dir = new Direccion(adr);
							// The neighborhood is kept in a field; the other area name stays local
							// to this call.
							coloniaGoogle = dir.getColonia();
							String delegacionGoogle = dir.getDelegacion();

							Log.i("ESCALA", "Intentemos guardar Dg=" + distT);
							// hacemos la escala
							int res = funciones.escala(unidad,
									loc.getLatitude() + "",
									loc.getLongitude() + "", coloniaGoogle,
									delegacionGoogle, nEscala + "", distT);

							// Default message, which includes the result code so that failures
							// other than -1 are visible in the toast.
							msg = "Error al registrar la escala reintenta o reinicia la aplicacion. "
									+ res;
							complemento = "";

							// 1 means the stop was stored: the occupant prompt and the button
							// refresh are posted to the UI thread.
							if (res == 1) {

								runOnUiThread(new Runnable() {
									public void run() {

										// abrir desdendientes
										abreDesdendientes();
										// `ejecutaRegreso` runs after `goEnEscala`, so its button
										// visibility is what remains; `goEnEscala` mainly
										// refreshes the label.
										goEnEscala();
										ejecutaRegreso();

									}

								});

								// Replaces the error text before the toast runnable below is
								// queued, so success shows only this message.
								msg = "Escala realizada";

							}

							// -1 appends a hint to retry because the current stop could not be
							// read.
							if (res == -1) {
								complemento = " No se pudo obtener informacion sobre tu escala actual vuelve a intentarlo";
							}

							// Queued after the success runnable, so the toast appears after the
							// occupant dialog is created.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Escalas.this,
											msg + complemento,
											Toast.LENGTH_LONG).show();
									

								}
							});

						} catch (JSONException e) {

							Log.i("ESCALA", "Error guardando escala");
							e.printStackTrace();

							// A malformed directions response ends here without calling `escala`;
							// the progress dialog is still dismissed at the end.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(
											Escalas.this,
											"OCURRIO UN ERROR AL RECIBIR LOS DATOS DEL SERVIDOR INTENTA MAS TARDE.",
											Toast.LENGTH_LONG).show();
									

								}
							});
						}

					} else {
						// Reached when the origin coordinate could not be read, even though the
						// message names the current location.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										Escalas.this,
										"NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.",
										Toast.LENGTH_LONG).show();
								

							}

						});
					}

				}
		    	
		    	
		    
			} catch (final Exception e) {
				// Catches anything else, such as a null from the route request reaching `new
				// JSONObject`, and shows its message.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(
								Escalas.this,
								"OCURRIO UN ERROR AL INTENTAR HACER LA ESCALA. "+e.getMessage(),
								Toast.LENGTH_LONG).show();
						

					}
				});
				e.printStackTrace();
			}
			
		    // Posted last in every path, so the progress dialog never outlives the worker's work.
		    runOnUiThread(new Runnable() {
				public void run() {
					barProgressDialog.dismiss();
				}
			});
		    
	  }
	  
	  /**
	   * Shows only the resume button and refreshes the stop label from `queEscala`.
	   */
	  public void goEnEscala(){
		  
		  btnEsc.setVisibility(View.GONE);
		  btnFin.setVisibility(View.GONE);
		  btnWaze.setVisibility(View.GONE);
		  btnRea.setVisibility(View.VISIBLE);
		  int esc = funciones.queEscala(unidad);
		  tvNEscala.setText("Escala actual: "+esc);
		  
		  listaDesaforo = (ListView)findViewById(R.id.listDesaforo2);
		  
	  }
	  
	  /**
	   * Worker-thread body of the end-of-service flow. It follows the same location, origin and
	   * route-distance steps as `realizaUnaEscala`, then submits through `funciones.finServicio`.
	   * On success it sets `finRuta` and opens the occupant prompt, which closes the route.
	   */
	  public void finalizaservicio(){
		  
		  
			boolean bien = true;
			boolean error = false;

			msg = "";
			
			if (bien) {
				
				int nEscala;
				
				// Escala actual !!
				nEscala = funciones.queEscala(unidad);
				
				
				// verificamos la ubicacion

				if (loc == null) {
					// Unlike the stop flow, each UI runnable here also dismisses the progress
					// dialog itself.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(Escalas.this,
									"NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.",
									Toast.LENGTH_LONG).show();
							barProgressDialog.dismiss();
						}

					});
				} else {

					// traer direccion de la ubicacion final

					List<Address> adr = getDireccion(loc.getLatitude(),
							loc.getLongitude());

					// obtenemos las coordenadas de origen de la tabla
					String ja = funciones.coordenadaOrigen(unidad);

					JSONObject jo = null;

					try {
						// An empty or malformed origin array sets `error` and leads to the
						// previous-location toast.
						jo = new JSONArray(ja).getJSONObject(0);
					} catch (Exception e) {
						error = true;
					}

					if (jo != null) {
						try {
							latO = jo.getString("lat");
							lonO = jo.getString("lon");
						} catch (Exception e) {
							error = true;
						}
					} else {
						error = true;
					}

					if (!error) {

						// obtener las rutas entre el origen y la ubicacion actual
						String result = sw.getRoutesGoogle(latO, lonO,
								loc.getLatitude() + "", loc.getLongitude() + "");

						

						try {

							double dist = 0;
							JSONObject json = new JSONObject(result);
							JSONArray routeArray = json.getJSONArray("routes");
							for (int i = 0; i < routeArray.length(); i++) {

								JSONObject routes = routeArray.getJSONObject(i);

								JSONArray newTempARr = routes
										.getJSONArray("legs");

								JSONObject newDisTimeOb = newTempARr
										.getJSONObject(0);

								//Aqui obtenemos distancia entre puntos
								JSONObject distOb = newDisTimeOb
										.getJSONObject("distance");

								//Aqui obtenemos el tiempo de estimada de llegada
								JSONObject timeOb = newDisTimeOb
										.getJSONObject("duration");

								//guarda la distancia mas corta
								if ((i == 0)
										|| (distOb.getInt("value") < dist)) {
									// Same shortest-route rule as the stop flow: keep the smallest
									// first-leg distance in meters.
									dist = distOb.getDouble("value");

									timeOb.getString("text");

								}

							}
							
							
							//metros a km
							double distd = Math.round(dist / 10) / 100.0;
							
							
							
							// Same kilometer formatting as the stop flow: 7890 m gives 7.89, and
							// 12.3 is padded to 12.30.
							String distT = distd + "";
							// completamos a dos decimales
							if (distT.length() == 4) {
								
								distT = distT + "0";
							}
							
							// obtenemos direccion
							Direccion dir = new Direccion(adr);
							coloniaGoogle = dir.getColonia();
							
							String delegacionGoogle = dir.getDelegacion();

							
							
							// registramos el fin del servicio
							int res = funciones.finServicio(unidad,
									loc.getLatitude() + "",
									loc.getLongitude() + "", coloniaGoogle,
									delegacionGoogle, nEscala + "", distT);

							msg = "Error al registrar el destino final. " + res;

							// 1 means the end of service was stored; the occupant prompt then
							// leads to `acabaRuta`.
							if (res == 1) {

								runOnUiThread(new Runnable() {
									public void run() {


										// abrir desdendientes; acabaRuta, which finishes this
										// activity, runs once the choice is made.
										finRuta = true;
										// `finRuta` is set first so that every outcome of
										// `abreDesdendientes` (a choice, an empty list or a load
										// failure) closes the route.
										abreDesdendientes();
										// Dismissed here because the occupant dialog now takes
										// over the screen.
										barProgressDialog.dismiss();

									}

								});

								msg = "Destino final registrado";

							} else if (res == -5) {
										// -5 gets a specific message saying the closing date and
										// time precede the service's; other non-1 codes get a
										// generic retry message.
										msg = "NO PUEDES CERRAR EL SERVICIO CON FECHA Y HORA MENOR A LA DEL SERVICIO";
							}else{
								msg = "Error al intentar guardar, intnta mas tarde";
							}

							// Queued after the success runnable, so the toast shows `msg` as set
							// just above.
							runOnUiThread(new Runnable() {
								public void run() {
									
									
									Toast.makeText(Escalas.this, msg, Toast.LENGTH_LONG).show();
									barProgressDialog.dismiss();
								}

							});

						} catch (JSONException e) {
							
							e.printStackTrace();
							// A malformed directions response shows a server-data toast and stores
							// nothing.
							runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(Escalas.this, "OCURRIO UN ERROR AL RECIBIR LOS DATOS DEL SERVIDOR INTENTA MAS TARDE.", Toast.LENGTH_LONG).show();
								}
							});
							
						}

					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(Escalas.this,
										"NO SE PUDO OBTENER LA UBICACIÓN PREVIA, VERIFIQUE CONEXION, ESPERE O TRATE DESDE OTRO LUGAR.",
										Toast.LENGTH_LONG).show();
								barProgressDialog.dismiss();

							}

						});
					}

				}

			}else{
				runOnUiThread(new Runnable() {
					public void run() {
						barProgressDialog.dismiss();
						Toast.makeText(Escalas.this, msg, Toast.LENGTH_LONG).show();
						

					}
				});
			}
			
			barProgressDialog.dismiss();
	  }
	  
	  /**
	   * Stops the positioning service, closes this screen and opens the login screen with the
	   * vehicle id under the `camioneta` key. Any exception in these steps is swallowed.
	   */
	  private void acabaRuta(){
			
			try {
				
				stopService(servicio);
				Toast.makeText(this, "Ruta cerrada esperando nuevo lote", Toast.LENGTH_SHORT).show();
				
				finish();
				// Clear-top together with new-task replaces the stack instead of returning to this
				// screen.
				Intent act = new Intent(Escalas.this, LoginOperador.class);
				act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
				act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				act.putExtra("camioneta",unidad);
				startActivity(act);
			} catch (Exception e) {
				
			}
			
		}
	  
	/**
	 * Adds this screen's menu, which holds the logout item handled below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.escalas, menu);
		return true;
	}

	/**
	 * Only the logout item is handled here, behind a yes/no confirmation; every other item goes to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		//primero hacemos referencia de que opcion se pulso
				if (id == R.id.itemLogout) {
					// Cancelable, so tapping outside or pressing back leaves the session open.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Cerrar Sesión")
							.setMessage("¿Realmente quiere salir de su sesión?")
							.setCancelable(true)
							.setPositiveButton("Si", new DialogInterface.OnClickListener() {
								// A yes ends the session through `hazLogout`.
								public void onClick(DialogInterface dialog, int id) {
									// hace logout en la base de datos

									hazLogout();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Other items use the default handling and its return value.
					result = super.onOptionsItemSelected(item);

				}

			// fin del control clicks

				return result;
	}
	
	/**
	 * Clears the session in OperadoresSQLite and stops the positioning service before opening
	 * MainActivity and closing this screen.
	 */
	public void hazLogout() {
		OperadoresSQLite ope = new OperadoresSQLite(this);
		ope.logout();
		ope.cerrar();

		// A new intent naming the same service class stops the service started in `onCreate`
		// without needing the `servicio` field.
		stopService(new Intent(Escalas.this, SrvPositioning.class));

		Intent act = new Intent(Escalas.this, MainActivity.class);

		startActivity(act);
		finish();
	}
	
	/*
	 * CLASES
	 */

		//clase para cargar los dedendientes principales
		//Custom Adapter Class extends with ArrayAdapter
		private class DesaforoCustomAdapter extends ArrayAdapter<ItemDesaforo> {
			     
			    //to reference the Activity
			    Context context;
			     
			    //Global layout reference so we can reference the checkbox
			    //when onItemClick is called
			    LinearLayout linearMain;
			     
			    //to store the items of the list
			    ArrayList<ItemDesaforo> data = new ArrayList<ItemDesaforo>();
			     
			    //resource id for the layout file
			    int layoutResourceId;
			 
			    /**
			     * Adapter rows show an optional image, one line of text and a hidden input field;
			     * `data` is the list the rows are read from.
			     */
			    public DesaforoCustomAdapter(Context context, int layoutResourceId, ArrayList<ItemDesaforo> data) {
			        super(context, layoutResourceId, data);
			         
			        //set the resource ID for the layout file
			        this.layoutResourceId = layoutResourceId;
			        this.context = context;
			        this.data = data;
			    }
			     
			    //this method will DEFINe what the view inside the list view will look like
			    @Override
			    public View getView(int position, View convertView, ViewGroup parent) {
			        View row = convertView;
			        ItemDesaforo item = null;
			         
			         
			        //inflate the layout file
			        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			        
			        // A new row is inflated for every call, so recycled views are never reused and
			        // each row starts from the layout's defaults.
			        row = inflater.inflate(layoutResourceId, parent, false);
			         
			        item = data.get(position);
			         
			        //lets set the ImageView to the correct image
			        if(item.image>0){
			        	// The image is set only for a positive resource id; otherwise the layout's
			        	// own image stays.
			        	ImageView image = (ImageView)row.findViewById(R.id.imageDesaforo);
				        int outImage=item.image;
				        image.setImageResource(outImage);
			        }
			        
			        
			        //lets set the TextView to the correct Text
			        TextView tv1 = (TextView)row.findViewById(R.id.tvKronos);
			        tv1.setText(item.linea1);
			        
			        
			        //hide the EditText
			        EditText et1 = (EditText)row.findViewById(R.id.etKronos);
			        // Hidden here and shown only for the selected row by the click listener.
			        et1.setVisibility(View.GONE);
			          
			        return row;
			    }
		}
		
		/**
		 * Per-position selection marks written by the click listener. It must be allocated to at
		 * least the list size before any click, or the write throws.
		 */
		int[] items;
		/**
		 * -1 means nothing is selected yet, so the reset branch in the listener is skipped on the
		 * first click.
		 */
		int itemSelected = -1;
		ArrayList<ItemDesaforo> arrDesaforo = new ArrayList<ItemDesaforo>();
		DesaforoCustomAdapter adapter = null;
		String kronosSelected = "";
		/**
		 * Single-selection behavior for the list. The previously selected row (`antView`) gets its
		 * default image back, its input hidden and cleared, and the wider padding. The tapped row
		 * gets the check image, a visible input and narrower padding.
		 */
		private class ListaItemClickListener implements ListView.OnItemClickListener {
				
		        public void onItemClick(AdapterView<?> parent, View view, int op, long id) {
		        	
		        	// Screen density, used to turn dp padding into pixels.
		        	float scale = getResources().getDisplayMetrics().density;
		        	
		        	opcion = op;
		        	
		        	// Restores the previous row before marking the new one, so at most one row
		        	// looks selected.
		        	if(itemSelected > -1){
		        		
		        		ImageView image = (ImageView)antView.findViewById(R.id.imageDesaforo);
			        	int outImage=R.drawable.ic_kronos;
			        	image.setImageResource(outImage);
			        	
			        	
			        	//hide and clear the EditText
				        EditText et1 = (EditText)antView.findViewById(R.id.etKronos);
				        et1.setVisibility(View.GONE);
				        et1.setText("");
				        
				        int padding_in_dp = 10;
				        // Example: 10 dp at density 2.0 gives `(int)(20 + 0.5)` = 20 px.
				        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
				        View ly = antView.findViewById(R.id.lineraMainDesaforo2);
				        
				        ly.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
				        
		        	}
		        	
		        	ImageView image = (ImageView)view.findViewById(R.id.imageDesaforo);
		        	int outImage=R.drawable.ic_ok;
		        	image.setImageResource(outImage);
		        	
		        	//show the EditText
			        EditText et1 = (EditText)view.findViewById(R.id.etKronos);
			        et1.setVisibility(View.VISIBLE);
			        
			        int padding_in_dp = 5;
			        // Example: 5 dp at density 2.0 gives `(int)(10 + 0.5)` = 10 px, half the
			        // unselected padding.
			        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
			        
			        View ly = view.findViewById(R.id.lineraMainDesaforo2);
			        ly.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
			        
			        
		        	//marcamos el seleccionado
		        	items[op] = 1;
		        	// The position and view are kept so the next click can restore this row;
		        	// `items` keeps its 1 after another row is chosen.
		        	itemSelected = op;
		        	antView = view;
		        	
					
		        }
		        
		}//clase clickOnList
		
		/**
		 * Position of the last clicked row, written on every click.
		 */
		int opcion = 0;
		/**
		 * View of the last selected row, reset on the next click; it stays null until the first
		 * click, which the `itemSelected` check guards.
		 */
		View antView = null;
}
