/*
 * Runs a service that is already in progress. It first settles which service id to load, taking a
 * pending id from the local SQLite store when one is found. It then asks the server which options
 * the service has, such as ruta, hourly pricing, taximeter, bay occupants, desaforo or pickups,
 * and draws the stored track on the map, repainting it every 30 seconds. The escala and fin
 * buttons confirm, call validacionesPrevias on the UI thread to fill loc, and then run
 * realizaUnaEscala or finalizaservicio on a worker thread; reanudar does its calls on the UI
 * thread. goAbordo and goEnEscala decide which buttons and panels show, from the stop number
 * returned by queEscala. The fields loc, msg, respuesta and barProgressDialog are shared by the
 * dialogs, the worker threads and the runnables posted back with runOnUiThread.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEnServicio extends Fragment{
	/**
	 * Passed to the MainCore, ServicioWeb and AuxMethods constructors, and copied into every
	 * argument Bundle built for the next fragment.
	 */
	int ddonde = 0;
	OperadoresSQLite baseLocal;
	ServicioWeb sw;
	MainCore funciones;
	GoogleMap mapa;
	AuxMethods am;
	private Conectividad checaConexion;
    View rootView;
    Chronometer cro;
	Button btnEsc,btnFin,btnRea,btnWaze;
	Marker taxi;
	UITimer  timerServicio;
	TextToSpeech ttobj;
	OnNewLocationListener onNewLocationListener;
	String unidad,operador,latO,lonO,lonD,latD;
	/**
	 * zoomlocal starts at 12 and is replaced by zoomservicio; ptcorrectivo (10) is both the
	 * highest zoom zoomservicio returns and the zoom it uses for trips of maxtime minutes or more.
	 */
	float zoomlocal = 12f, ptcorrectivo = 10f;
	/**
	 * Travel minutes at which zoomservicio stops scaling the zoom; each minute below it moves the
	 * zoom by (max - min) / 120.
	 */
	float maxtime = 120f;
	/**
	 * Row of misAsignados picked by opcion: index 15 holds the state compared with "11" and "21",
	 * and indices 6 and 7 hold the origin latitude and longitude.
	 */
	String[] datos;
	/**
	 * One parser reused by every query; each parsea call replaces ndatos and datos, so values must
	 * be copied out before the next query runs, including queries made on the worker threads.
	 */
	DatosSW respuesta = new DatosSW();
	/**
	 * For pickups it is filled from obtenKronosPickups in onCreateView, and for desaforo from
	 * obtenKronosDisponibles in goEnEscala; column 1 is compared with the typed kronos and column
	 * 2 is the tele_ruta id that gets updated.
	 */
	String[][] krData;
	/**
	 * Neighbourhood name taken from the geocoder; the value "NL" makes realizaUnaEscala and
	 * finalizaservicio ask the driver to type it.
	 */
	String coloniaGoogle = "";
	/**
	 * msg is written on the worker thread and read by the Toast runnables posted to the UI thread;
	 * complemento is added to the escala result message.
	 */
	private String complemento = "", msg = "";
	/**
	 * Filled by validacionesPrevias (and by the offline branch of the fin button) and read later
	 * by realizaUnaEscala and finalizaservicio on their worker threads.
	 */
	LocalizadorHome loch = null;
	Location loc = null;
	ProgressDialog barProgressDialog = null;
	/**
	 * opcion selects the misAsignados row in onCreateView and is overwritten with the tapped
	 * position by ListaItemClickListener; nOBahia holds the oba count when bahia is true.
	 */
	int opcion,nOBahia;
	LinearLayout listaPadre,listaPortal,lyPickups,lyBahia,lyRuta,lyNEscala;
	TextView tvNEscala;
	MapHelper mapHelper;
	
	
	//Variables para controlar la lista del desaforo
	ListView listaDesaforo;
	/**
	 * List behind DesaforoCustomAdapter; goEnEscala appends one ItemDesaforo per available kronos.
	 */
	ArrayList<ItemDesaforo> arrDesaforo = new ArrayList<ItemDesaforo>();
	DesaforoCustomAdapter adapter = null;
	/**
	 * -1 means no person has been tapped yet; the reanudar button then refuses a desaforo resume.
	 */
	int itemSelected = -1;
	String kronosSelected = "";
	/**
	 * Row view of the last tapped person; the reanudar button reads its etKronos field and the
	 * click listener resets its look when another row is tapped.
	 */
	View antView = null;
	String servicio,servicioPendiente;
	/**
	 * Stays -1 unless the arguments carry nKronos or the service is pickups; every check against
	 * it also requires nKronos > 0.
	 */
	int nKronos = -1;
	boolean desaforo = false, porHora = false, taximetro = false, tieneT3 = false, bahia = false, pickups = false, esruta = false, eslevantado = false;
	/**
	 * One slot per available kronos, set to 1 when that row is tapped.
	 */
	int items[];
	public FragmentEnServicio() {
	}
	
	private LogApp cbxLog = new LogApp();
	/**
	 * True when the service id came from a pending value rather than from the plain servicio
	 * argument.
	 */
	boolean esPendiente ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// getArguments() must be non-null here; ddonde, unidad, operador, servicio,
		// servicioPendiente and opcion are all read from it.
		rootView = inflater.inflate(R.layout.fragment_en_servicio, container, false);
		ddonde = getArguments().getInt("ddonde");
		unidad = getArguments().getString("unidad");
		operador = getArguments().getString("operador");
		servicio = getArguments().getString("servicio");
		servicioPendiente = getArguments().getString("servicioPendiente");
		opcion = getArguments().getInt("opcion");
		
		baseLocal = new OperadoresSQLite(getActivity());
		
		// An empty or "0" servicioPendiente means none was given, so the local store is asked; any
		// other non-null value replaces servicio directly; null also asks the local store. If
		// dsPendiente throws, servicio is kept and esPendiente stays false.
		if(servicioPendiente != null && (servicioPendiente.equals("") || servicioPendiente.equals("0"))){
			//No hacemos nada y verificamos si realmente no va pendiente
			try{
				String dspendiente = baseLocal.dsPendiente(servicio);
				// dsPendiente returning "" or "0" means no pending service; any other value
				// becomes the service id to load.
				if(dspendiente.equals("") || dspendiente.equals("0")){
					esPendiente = false;
				} else {
					esPendiente = true;
					servicio = dspendiente;
				}
				
			} catch (Exception e) {
			
			}
			
		} else if(servicioPendiente != null){
			servicio = servicioPendiente;
			esPendiente = true;
			
		} else {
			try{
				String dspendiente = baseLocal.dsPendiente(servicio);
				if(dspendiente.equals("") || dspendiente.equals("0")){
					esPendiente = false;
				} else {
					esPendiente = true;
					servicio = dspendiente;				
				}
			} catch (Exception e) {
			
			}
		}
		
		if(esPendiente){
			Toast.makeText(getActivity(), "Estas cargando un servicio previamente cerrado las coordenadas de cierre ya estan previamente almacenadas", Toast.LENGTH_LONG).show();
		}
		
		
		pbarProgreso = (ProgressBar)rootView.findViewById(R.id.barraProgreso);
		
		// These helpers are built before the connection check, so they exist even when the method
		// returns early below.
		funciones = new MainCore(ddonde);
		sw = new ServicioWeb(ddonde);
		am = new AuxMethods(ddonde);
		
		
		checaConexion = new Conectividad(getActivity());

		// Without a connection the view is returned before the map, buttons, listeners and timer
		// are set up, so those fields stay null in that case.
		if(!checaConexion.verificaConexion()){
			Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
			return rootView;
		}
		// Current stop number from the server, shown above the map.
		int nEscalaG = funciones.queEscala(servicio);
		lyNEscala = (LinearLayout)rootView.findViewById(R.id.lyNEscala);
		lyNEscala.setVisibility(View.VISIBLE);
		tvNEscala = (TextView)rootView.findViewById(R.id.tvNEscala);
		tvNEscala.setText("Escala actual: "+nEscalaG);
		//Obtenemos el mapa de google
		try{
			//Obtenemos nuestro localizador su trabajo es obtener las coordenadas
			LocalizadorHome loch = new LocalizadorHome(getActivity());
			Location loc = loch.getUltimaUbicacion();
			loch.detener();		
			
			mapa = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.Smap)).getMap();
			mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			mapa.setMyLocationEnabled(true);
			// Declared final so the 30-second runnable can capture it; pintaRuta uses it only as a
			// fallback centre.
			final LatLng latLng1 = new LatLng(loc.getLatitude(), loc.getLongitude());
			taxi = mapa.addMarker(new MarkerOptions().position(latLng1).title("Taxi").snippet("Moviendo").icon(BitmapDescriptorFactory.fromResource(R.drawable.car_taxi)));
			//Definimos el nivel del zoom por defecto pero determinamos un zoom de acuerdo a la distancia al servicio
			zoomlocal = zoomservicio(servicio);
			CameraPosition camPos = new CameraPosition.Builder().target(latLng1).zoom(zoomlocal).build();
			CameraUpdate camUp = CameraUpdateFactory.newCameraPosition(camPos);
			mapa.moveCamera(camUp);
			mapHelper = new MapHelper(mapa);		
			pintaRuta(latLng1);
			
			// The Handler belongs to the UI thread, so UITimer runs pintaRuta there every 30000 ms
			// with whatever coordinates the phone has stored by then.
			Handler uiHandlerAsignacion = new Handler();
			Runnable runMethodAsignacion = new Runnable() {
				public void run() {
					//Repintamos la ruta con las coordenadas guardadas en el telefono
					pintaRuta(latLng1);
				}
			};	
			timerServicio = new UITimer(uiHandlerAsignacion, runMethodAsignacion,30000);
			timerServicio.start();
		}catch (Exception e) {
			
		}
		// fin del mapa
        
        if(getArguments().containsKey("nKronos")){
        	nKronos  = getArguments().getInt("nKronos");
        }
		// tServicio picks the service type; when the key is missing both desaforo and pickups are
		// false.
		desaforo = getArguments().containsKey("tServicio") && getArguments().getString("tServicio").equals("desaforo");
		pickups = getArguments().containsKey("tServicio") && getArguments().getString("tServicio").equals("pickups");
		// For pickups the kronos rows and their count come from obtenKronosPickups, and they
		// override any nKronos passed in the arguments.
		if(pickups ){
			respuesta.parsea(funciones.obtenKronosPickups(servicio));
			nKronos = respuesta.ndatos;
			krData = respuesta.datos;
		} 
		
		btnWaze = (Button) rootView.findViewById(R.id.btnMapaWazeEscala);
		btnWaze.setVisibility(View.GONE);
		btnEsc = (Button) rootView.findViewById(R.id.btnEscala);
		btnFin = (Button) rootView.findViewById(R.id.btnFinServicio);
		btnRea = (Button) rootView.findViewById(R.id.btnReanudar);
		cro = (Chronometer) rootView.findViewById(R.id.chronometer1);
		listaPortal = (LinearLayout)rootView.findViewById(R.id.lyPortal);
		listaPadre = (LinearLayout)rootView.findViewById(R.id.listPadreDesaforo2);
		lyPickups = (LinearLayout)rootView.findViewById(R.id.lyPikupsEnServicio);
		lyBahia = (LinearLayout)rootView.findViewById(R.id.lyBahiaEnServicio);
		lyRuta = (LinearLayout)rootView.findViewById(R.id.lyRuta);
		
		// Column 0 ("1") marks a ruta service; column 1 (nds) becomes numeroPortal, and
		// eslevantado is true when it is above 0. Integer.parseInt throws if nds is not numeric.
		String texto = sw.select("SELECT ruta,nds FROM call_ds WHERE id='"+servicio+"'");
		respuesta.parsea(texto);
		esruta = respuesta.ndatos > 0 && respuesta.datos[0][0].equals("1");
		numeroPortal = respuesta.ndatos > 0 ? Integer.parseInt(respuesta.datos[0][1]) : 0;
		eslevantado = respuesta.ndatos > 0 && numeroPortal > 0;	
		texto = sw.select("SELECT xhora FROM call_ds WHERE id='"+servicio+"'");
		respuesta.parsea(texto);
		porHora = respuesta.ndatos > 0 && respuesta.datos[0][0].equals("1");
		// Company flags are found through the join ef.idx = ds.em: tct sets taximetro and tt3 sets
		// tieneT3.
		texto = sw.select("SELECT ef.tct,ef.tt3 FROM cbx_ef ef, call_ds ds WHERE ef.idx=ds.em and ds.id='"+servicio+"'");
		respuesta.parsea(texto);
		taximetro = respuesta.ndatos > 0 && respuesta.datos[0][0].equals("1");
		tieneT3 = respuesta.ndatos > 0 && respuesta.datos[0][1].equals("1");
		texto = sw.select("SELECT oba FROM call_ds WHERE id='"+servicio+"'");
		respuesta.parsea(texto);
		// An oba value above 0 turns on bay mode, and the value is the number of occupants that
		// limits the stops.
		bahia = respuesta.ndatos > 0 && Integer.parseInt(respuesta.datos[0][0]) > 0;
		if(bahia){
			nOBahia = Integer.parseInt(respuesta.datos[0][0]);
		}
		
		// The row at index opcion is the current service; state "11" lays out the on-board screen
		// and "21" the at-a-stop screen, and any other state leaves the layout as inflated.
		texto = funciones.misAsignados(unidad);
		respuesta.parsea(texto);
		if(respuesta.ndatos > 0){
			datos = respuesta.datos[opcion];
			if(datos[15].equals("11")){
				goAbordo();
			} else if(datos[15].equals("21")){
				goEnEscala();
			}
			// Origin coordinates; the first stop measures its distance from here, and later stops
			// replace them with the previous stop's coordinates.
			latO = datos[6];//lat y lon del origen
			lonO = datos[7];
			
			//LISTENERS
			btnEsc.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View arg0) {
					 AlertDialog.Builder builderX = new AlertDialog.Builder(getActivity());
					 builderX.setTitle("Realizar escala").setMessage("¿Realmente quiere realizar la escala?")
							 .setCancelable(false)
							 .setPositiveButton("Si", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 if(!checaConexion.verificaConexion()){
										Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
									 } else {
										
										barProgressDialog = new ProgressDialog(getActivity());
										barProgressDialog.setTitle("Procesando espere...");
										barProgressDialog.setMessage("Realizando escala ...");
										barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										barProgressDialog.setProgress(10);
										barProgressDialog.setMax(100);
										barProgressDialog.setCancelable(false);
										barProgressDialog.show();

										ejecutaEscala = false;
										
										// When the checks fail, validacionesPrevias has already
										// shown a dialog, so only the progress dialog is closed
										// here.
										if(validacionesPrevias()){
											//Vayamos a realizar la escala en segundo plano
											Thread threadEscala = new Thread(new Runnable() {
												@Override
												public void run() {
													realizaUnaEscala();
												}
											});
											threadEscala.start();										
										} else {
											barProgressDialog.dismiss();
										 }
									 }
								}
							 })
							 .setNegativeButton("No", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
								}});
							 AlertDialog alertX = builderX.create();
							 alertX.show();
						}
					});
			
			// Resume flow, run entirely on the UI thread: check connection and GPS, validate
			// whatever input the service type needs, then call reanuda with a fresh location.
			btnRea.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View arg0) {
					 //Verificar que tiene conexion a internet
					Conectividad checaConexion = new Conectividad(getActivity());
					if(!checaConexion.verificaConexion()){
						Dialogo("Conexión a Internet","Debe estar conectado a internet para poder usar esta aplicación.");
					} else  {
						//Saber si tiene activo el servicio de localizacion
						LocationManager locManager = (LocationManager)getActivity().getSystemService(getActivity().LOCATION_SERVICE);
						boolean gpsActivo = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);;
						if(!gpsActivo){
							Dialogo("GPS","El GPS o servicios de localización deben estar activados para usar esta aplicación.");
						} else {
							// bien starts true so a plain service resumes without input; each
							// active type check sets it false until its input passes, and a later
							// check overwrites the msg of an earlier one.
							boolean bien = true;
							String msg = "";
							String kr = "";
							String ocu = "";
							String esc ="";
							if(desaforo && nKronos > 0){
								bien = false;
								if(itemSelected == -1){
									//El usuario no ha seleccionado a ninguna persona
									msg = "Debe seleccionar el nombre de la persona.";
								} else {
									// The typed kronos must match column 1 of the chosen row in
									// krData; only then is that row's order set to the current
									// stop and the list cleared.
									kr = ((EditText)antView.findViewById(R.id.etKronos)).getText().toString();
									if(kr.equals("")){
										msg = "Debe introducir el kronos.";																		
									} else {
										if(!kr.equals(krData[itemSelected][1])){
											msg = "El kronos es incorrecto.";
										} else {
											bien = true;
											int nEscala =  funciones.queEscala(servicio);
											msg = "Ok. Escala: "+nEscala;
											//Actualizar el telefono
											sw.insert("UPDATE tele_ruta SET orden='"+nEscala+"', fesc=NOW(), hesc=NOW() WHERE id='"+krData[itemSelected][2]+"'");
											// ArrayAdapter.clear empties the arrDesaforo list it
											// wraps, so goEnEscala starts from an empty list the
											// next time.
											adapter.clear();
										}
									}
								}
							}							
							// Bay mode requires the name of the occupant who gets off before
							// resuming.
							if(bahia && nOBahia > 0){
								bien = false;
								ocu = ((EditText)lyBahia.findViewById(R.id.etBahiaEnServicioOcu)).getText().toString();
								if(ocu.equals("")){
									//Debe introducir el nombre de la persona
									msg = "Debe introducir el nombre de la persona que baja.";
								} else {
									bien = true;
									int nEscala =  funciones.queEscala(servicio);
									msg = "Ok. Escala: "+nEscala;
									//Actualizar el telefono
									esc = "";
									// The column suffix is the stop number only from stop 2 on:
									// stop 1 writes t9, stop 3 writes t93.
									if(nEscala > 1){
										esc = ""+nEscala;
									}
									sw.insert("UPDATE call_ds SET t9"+esc+"=? WHERE id=?", ocu, servicio);
								}
							}
							// Ruta services ask for the same occupant name and use the same t9
							// column scheme as bay mode.
							if(esruta){
								bien = false;
								ocu = ((EditText)lyRuta.findViewById(R.id.etRuta)).getText().toString();
								if(ocu.equals("")){
									//Debe introducir el nombre de la persona
									msg = "Debe introducir el nombre de la persona que baja.";
								} else {
									bien = true;
									int nEscala =  funciones.queEscala(servicio);
									msg = "Ok. Escala: "+nEscala;
									//Actualizar el telefono
									esc = "";
									if(nEscala > 1){
										esc = ""+nEscala;
									}
									sw.insert("UPDATE call_ds SET t9"+esc+"=? WHERE id=?", ocu, servicio);
								}								
							}
							// Pickups resume even when bien is false, because this type has no
							// input of its own to check.
							if(bien || pickups){
								//Obtenemos nuestro localizador su trabajo es obtener las coordenadas
								LocalizadorHome loch = new LocalizadorHome(getActivity());
								Location loc = loch.getUltimaUbicacion();
								loch.detener();		
								if(loc != null){
									msg = "Error al reanudar";
									// reanuda returns 1 on success; goAbordo then redraws the
									// on-board layout, and any other value leaves "Error al
									// reanudar" as the message.
									if(funciones.reanuda(servicio, ""+loc.getLatitude(), ""+loc.getLongitude()) == 1){
										msg = "Se reanudó el servició.";
										goAbordo();
									}
								} else {
									Toast.makeText(getActivity(), "NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.", Toast.LENGTH_LONG).show();
								}								
							}
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
						}
					}
				}
			});
			
			// Fin flow: offline, it only stores the close coordinates locally; online, it
			// validates, fills loc and runs finalizaservicio on a new thread.
			btnFin.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View arg0) {
				 try {				 	
					 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					 builder.setTitle("Fin de servicio").setMessage("¿Realmente quiere registrar el fin del servicio?")
							 .setCancelable(true)
							 .setPositiveButton("Si", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
								 try{
									 if(!checaConexion.verificaConexion()){
										
										try {
											//Obtenemos nuestro localizador su trabajo es obtener las coordenadas
											loch = new LocalizadorHome(getActivity());
											loc = loch.getUltimaUbicacion();
											loch.detener();	
										} catch(Exception e){
											e.printStackTrace();
											Log.d("localizador", "Error en escala: "+e);
											Toast.makeText(getActivity(), "Ocurrio un problema con tu servicio gps intentalo nuevamente", Toast.LENGTH_LONG).show();
										}
										
										if(loc != null){
											//Hemos obtenido en coordenadas, almacenemos para subir despues
											OperadoresSQLite osq = new OperadoresSQLite(getActivity());
											// Only the first three slots are filled: service id,
											// latitude and longitude.
											String data[] = new String[5]; 
											data[0] = servicio;
											data[1] = loc.getLatitude()+"";
											data[2] = loc.getLongitude()+"";
											// These stored coordinates are what onCreateView later
											// finds through dsPendiente when the service is
											// reopened.
											osq.dejaDeGuardar(data);
											osq.cerrar();
											
											//Tambien notificamos al usuario
											Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde se almacenan las coordenadas de cierre.", Toast.LENGTH_LONG).show();
											
										} else {
											//mostramos el mensaje pero ahora dejamos claro que no hemos guardado las coordenadas
											Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde, adicionalmente no pudimos obtener tu ubicacion con el gps no se almacenan las coordenadas de cierre.", Toast.LENGTH_LONG).show();
										}
										
									} else {
									
													
										barProgressDialog = new ProgressDialog(getActivity());
										barProgressDialog.setTitle("Procesando espere...");
										barProgressDialog.setMessage("Finalizando servicio ...");
										barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										barProgressDialog.setProgress(10);
										barProgressDialog.setMax(100);
										barProgressDialog.setCancelable(false);
										barProgressDialog.show();
											ejecutaEscala = false;
											if(validacionesPrevias()){	
												Thread threadEscala = new Thread(new Runnable() {
													@Override
													public void run() {
														finalizaservicio();
													}
												});
												threadEscala.start();										
											} else {
												barProgressDialog.dismiss();
											}
										// The confirmation dialog is cancelled after the worker
										// thread has started; the progress dialog stays until
										// finalizaservicio dismisses it.
										dialog.cancel();									 
								 	}
								 }catch (Exception e) {
								}
								}
							 })
							 .setNegativeButton("No", new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int id) {
									 dialog.cancel();
								}});
							 AlertDialog alert = builder.create();
							 alert.show();
					} catch (Exception e) {
						cbxLog.reportaIncidencia(e, "FragmentEnServicio.java funcion fin de servicio EX no controlada");
						e.printStackTrace();
					}
				 }
			});					
		}
		if(tieneT3 && bahia){
		}	
		return rootView;
	}
	
	/**
	 * Runs on the worker thread started by the fin button and relies on loc having been set by
	 * validacionesPrevias. Results reach the screen only through runnables posted with
	 * runOnUiThread.
	 */
	public void finalizaservicio(){
		//Verificar que ha terminado de registrar los ocupantes
		boolean bien = true;
		String ocu = "", esc;

		msg = "";
		
		// Here the t9 suffix is one more than the current stop: stop 0 writes t9, stop 2 writes
		// t93.
		if(bahia){
			ocu = ((EditText)lyBahia.findViewById(R.id.etBahiaEnServicioOcu)).getText().toString();
			if(ocu.equals("")){
				//Debe introducir el nombre de la persona
				msg = "Debe introducir el nombre de la persona que baja.";
				bien = false;
			} else {
				int nEscala =  funciones.queEscala(servicio);
				msg = "Ok. Escala: "+nEscala;
				//Actualizar el telefono
				esc = "";
				if(nEscala > 0){
					esc = ""+(nEscala + 1);
				}							
				sw.insert("UPDATE call_ds SET t9"+esc+"=? WHERE id=?", ocu, servicio);
			}
		}
		
		//Registrar el destino final
		if(bien){
			//Obtenemos el fin del servicio
			int nEscala =  funciones.queEscala(servicio);
			//Verifiquemos si tenemos o no las coordenadas
			if(loc == null){
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), "NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.", Toast.LENGTH_LONG).show();
						barProgressDialog.dismiss();
					}
				});
			} else {
				
				if(esPendiente){
					getDireccion(loc.getLatitude(), loc.getLongitude());
				} else {
					getDireccion(loc.getLatitude(), loc.getLongitude());
				}
				
				//Obtenemos la direccion
				List<Address> adr = getDireccion(loc.getLatitude(), loc.getLongitude());
				//Ahora obtenemos distancia
				if(nEscala > 0){
					String sql = "SELECT lat, lon FROM call_eskm WHERE ds='"+servicio+"' and escala='"+nEscala+"'";
					Log.i("SQL", sql);
					String text = sw.select(sql);
					Log.i("TEXTO", sql);
					respuesta.parsea(text);
					latO = respuesta.datos[0][0];
					lonO = respuesta.datos[0][1];				
				}
				double distancialocal = 0;
				//Le tomamos la distancia del telefono
				try {
					// Distance summed from the coordinates stored on the phone; it falls back to 0
					// when the local sum throws.
					distancialocal = baseLocal.getDistanciaLocal(servicio, nEscala+"");
				} catch(Exception e){
					distancialocal = 0;
					Log.d("Coordenadas","fallo la suma de coordenadas tomemos lo que google nos dio");
				}
				
				// Directions JSON from the start point to the current position; the first leg of
				// every route is read.
				String result = sw.getRoutesGoogle(latO,lonO,loc.getLatitude()+"",loc.getLongitude()+"");
				try {
					double dist = 0; String tiempox = "", distT = "";
					//Parsear respuesta google //Convertir la respuesta a JSON
					JSONObject json = new JSONObject(result);
					JSONArray routeArray = json.getJSONArray("routes");		
					for(int i=0;i<routeArray.length();i++){
						JSONObject routes = routeArray.getJSONObject(i);
						JSONArray newTempARr = routes.getJSONArray("legs");
						JSONObject newDisTimeOb = newTempARr.getJSONObject(0);
						JSONObject distOb = newDisTimeOb.getJSONObject("distance");	
						JSONObject timeOb = newDisTimeOb.getJSONObject("duration");
						//Nos quedamos con la ruta mas corta
						if(i == 0 || distOb.getInt("value") < dist){
							dist = distOb.getDouble("value");
							tiempox = timeOb.getString("text");
						}						
					}		
					//Convertir los metros a KM
					double distd = (Math.round(dist/10d))/100d;
					distT = distd+"";
					// Any four-character result gets a trailing zero: 12.5 becomes "12.50", but
					// 1.25 also becomes "1.250", while "1.5" and "12.35" are left unchanged.
					if(distT.length() == 4){
						distT += "0";
					}
					Direccion dir = new Direccion(adr);
					coloniaGoogle =  dir.getColonia();
					dir.getDelegacion();
					// The dialog is posted to the UI thread and does not block, so finServicio
					// below is sent with "NL" and the typed name goes separately through
					// capturaColonia.
					if(coloniaGoogle.equals("NL")){
						getActivity().runOnUiThread(new Runnable() {
							  public void run() {
								AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
								alert.setTitle("Captura colonia");
								alert.setMessage("Google no tiene registrado el nombre de la colonia actual, el cobro se realiza en base al kilometraje que se genera de tus coordenadas que se guardan, escribe el nombre de la colonia actual:");
								final EditText input = new EditText(getActivity());
								alert.setView(input);
								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								  coloniaGoogle =  input.getText().toString(); 
								  funciones.capturaColonia(servicio, coloniaGoogle, String.valueOf(nEscala));
								 }
								});
								alert.show();							
								}
							});
					}
					
					// res is 1 on success; -5 means the close date and time are earlier than the
					// service's, per the message set below.
					int res = funciones.finServicio(servicio, loc.getLatitude()+"", loc.getLongitude()+"", coloniaGoogle, dir.getDelegacion(), nEscala+"", distT);
					msg = "Error al registrar el destino final. "+res;
					if(res == 1){
						// On success, for desaforo or pickups the first available kronos row has
						// its order set to the next stop, then the screen is replaced by
						// FragmentFinServicio, which gets the same ids and nKronos.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								//Debemos obtener los Kronos y marcarlo como recibidos
								if( (desaforo || pickups) && nKronos > 0){
									respuesta.parsea(funciones.obtenKronosDisponibles(servicio));
									if(respuesta.ndatos > 0){
										sw.insert("UPDATE tele_ruta SET orden='"+(nEscala+1)+"' WHERE id='"+respuesta.datos[0][2]+"'");
									}									
								}
								barProgressDialog.dismiss();
								
								//Ir al fragment final para mostrar el mensaje
								Bundle args = new Bundle();
								args.putInt("ddonde", ddonde);
								args.putString("unidad", unidad);
								args.putString("operador", operador);
								args.putInt("opcion", opcion);
								args.putString("servicio", servicio);
								args.putInt("nKronos", nKronos);
								Fragment fragment = new FragmentFinServicio();
								fragment.setArguments(args);
								FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
								fragmentManager.beginTransaction().replace(R.id.content_frame, fragment,"FragmentFinServicio").commit();
							}
						});
						// msg is set after the runnable is posted, while the Toast runnable below
						// reads msg only when it runs on the UI thread.
						msg = "Destino final registrado";
					} else if(res == -5){
						msg = "NO PUEDES CERRAR EL SERVICIO CON FECHA Y HORA MENOR A LA DEL SERVICIO";
					}
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
							barProgressDialog.dismiss();
						}
					});
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					barProgressDialog.dismiss();
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			});
		}		
		// Dialog.dismiss may be called off the UI thread, so this call closes the progress dialog
		// on every path, including after a JSONException.
		barProgressDialog.dismiss();
	}
	

	//listener para la lista de kronos
	private class ListaItemClickListener implements AdapterView.OnItemClickListener {
	  public void onItemClick(AdapterView<?> parent, View view,
	                      int op, long id) {
		 final float scale = getResources().getDisplayMetrics().density;
	     //Cambiamos el icono a check para significar que ha seleccionado
		 opcion = op;
		 int px;
		 if(itemSelected > -1 ){
			 //Primero apagamos al seleccionado anteriormente
			 ImageView img = (ImageView) antView.findViewById(R.id.imageDesaforo);
			 img.setImageResource(R.drawable.ic_kronos);
			 ((EditText)antView.findViewById(R.id.etKronos)).setVisibility(View.GONE);
			 ((EditText)antView.findViewById(R.id.etKronos)).setText("");
			 // Converts dp to pixels with rounding: at a density of 2.0, 10 dp gives (int) 20.5 =
			 // 20 px.
			 px = (int) (10 * scale + 0.5f);
			 antView.findViewById(R.id.lineraMainDesaforo2).setPadding(px, px, px, px);

		 } 
		 ImageView img = (ImageView) view.findViewById(R.id.imageDesaforo);
		 img.setImageResource(R.drawable.ic_ok);
		 ((EditText)view.findViewById(R.id.etKronos)).setVisibility(View.VISIBLE);
		 px = (int) (5 * scale + 0.5f);
		 view.findViewById(R.id.lineraMainDesaforo2).setPadding(px, px, px, px);
		 
		 //Avisamos que seleccionó una casilla de la lista
		 items[op] = 1;
		 itemSelected = op;
		 antView = view;
	  }
	} 
	/**
	 * Adapter for the desaforo people list. Each row shows an optional icon and the person's text,
	 * with the kronos field hidden until the row is tapped.
	 */
	private class DesaforoCustomAdapter extends ArrayAdapter<ItemDesaforo> {
	 
		Context context; 
		int layoutResourceId;    
		ArrayList<ItemDesaforo> data = new ArrayList<ItemDesaforo>();
		LinearLayout linearMain;
	 
		public DesaforoCustomAdapter(Context context, int layoutResourceId, ArrayList<ItemDesaforo> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}	   
	    //Implementa una lista de items diferentes e interactivos
	    @Override	    
		public View getView(int position, View convertView, ViewGroup parent) {
	       View row = convertView;
		 
	       // The context must be an Activity for this cast to work; a new row is inflated on every
	       // call, and convertView is not reused.
	       LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	       row = inflater.inflate(layoutResourceId, parent, false);
	        
	       ItemDesaforo item = data.get(position);
		   // An image value of 0 or less leaves the icon from the layout.
		   if (item.image > 0) {
	          ImageView image = (ImageView)row.findViewById(R.id.imageDesaforo);
	          int outImage = item.image;
	          image.setImageResource(outImage);
	       }
	        
	       TextView tv1 = (TextView)row.findViewById(R.id.tvKronos); 
	       tv1.setText(item.linea1);
	       ((EditText)row.findViewById(R.id.etKronos)).setVisibility(View.GONE);
		   return row;
		}
	}

	boolean ejecutaEscala = false;
	/**
	 * Runs on the worker thread started by the escala button. Checks the stop limit, measures the
	 * distance from the previous point, sends the stop with escala, and posts the layout change
	 * and messages back to the UI thread.
	 */
	public void realizaUnaEscala(){
		//Verificar si se puede o no realizar la escala
		//Obtenemos el numero de escala actual
		try {
			int nEscala = funciones.queEscala(servicio);
			
			// Stop limits: a plain service may do stops 0 to 2; desaforo or pickups with nKronos 4
			// may do stops 0 to 2 (nEscala < 3); bay mode with nOBahia 3 may do stops 0 and 1.
			if(((!desaforo && !pickups && !bahia && nEscala < 3) 
			|| ((desaforo  || pickups) && nKronos > 0 && nEscala < nKronos - 1)
			|| (bahia && nOBahia > 0 && nEscala < (nOBahia - 1)))){
				//Nos aseguramos que tenemos una ubicacion actual valida
				if(loc != null){
					//Obtenemos la direccion
					List<Address> adr = getDireccion(loc.getLatitude(), loc.getLongitude());
					//Ahora obtenemos distancia
					//Obtenemos el dato previo 
					if(nEscala > 0){
						String sql = "SELECT lat, lon FROM call_eskm WHERE ds='"+servicio+"' and escala='"+nEscala+"'";
						Log.i("SQL", sql);
						String text = sw.select(sql);
						Log.i("TEXTO", sql);
						respuesta.parsea(text);
						latO = respuesta.datos[0][0];
						lonO = respuesta.datos[0][1];				
					}
					//Le pedimos la distancia a google
					Log.i("ESCALA","Pedimos distancia a google ("+latO+","+lonO+") - ("+loc.getLatitude()+","+loc.getLongitude()+") ");
					String result = sw.getRoutesGoogle(latO,lonO,loc.getLatitude()+"",loc.getLongitude()+"");
					//Le tomamos la distancia del telefono
					Log.i("ESCALA","Tambien pedimos distancia al telefono Id="+servicio+" ES="+nEscala);
					double distancialocal = 0;
					// Unlike finalizaservicio, a failure here is not caught locally; the outer
					// catch reports it and shows the escala error.
					distancialocal = baseLocal.getDistanciaLocal(servicio, nEscala+"");
					try {
					    double dist = 0; String tiempox = "", distT = "";
						//Parsear respuesta google //Convertir la respuesta a JSON
						JSONObject json = new JSONObject(result);
						JSONArray routeArray = json.getJSONArray("routes");

					for(int i=0;i<routeArray.length();i++){
							JSONObject routes = routeArray.getJSONObject(i);
							JSONArray newTempARr = routes.getJSONArray("legs");
							JSONObject newDisTimeOb = newTempARr.getJSONObject(0);
							JSONObject distOb = newDisTimeOb.getJSONObject("distance");	
							JSONObject timeOb = newDisTimeOb.getJSONObject("duration");
							//Nos quedamos con la ruta mas corta
							if(i == 0 || distOb.getInt("value") < dist){
								dist = distOb.getDouble("value");
								tiempox = timeOb.getString("text");
							}
						}
							//Convertir los metros a KM
							double distd = (Math.round(dist/10d))/100d;
							Log.i("ESCALA","Se obtuvo el siguiente kilometraje por google: "+distd);
							distT = distd+"";
							if(distT.length() == 4){
								Log.i("ESCALA","Se cumple un if extraño...: "+distT);
								distT += "0";
								Log.i("ESCALA","Asi queda despues de modificarlo...: "+distT);
							}
							Direccion dir = new Direccion(adr);
							coloniaGoogle =  dir.getColonia();
							dir.getDelegacion();
							// The typed neighbourhood is sent later by capturaColonia; the escala
							// below uses the "NL" value.
							if(coloniaGoogle.equals("NL")){
								getActivity().runOnUiThread(new Runnable() {
									  public void run() {
										AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
										alert.setTitle("Captura colonia");
										alert.setCancelable(false);
										alert.setMessage("Google no tiene registrado el nombre de la colonia actual, el cobro se realiza en base al kilometraje que se genera de tus coordenadas que se guardan, escribe el nombre de la colonia actual:");
										final EditText input = new EditText(getActivity());
										alert.setView(input);
										alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										   coloniaGoogle =  input.getText().toString(); 
										   funciones.capturaColonia(servicio, coloniaGoogle, String.valueOf(nEscala));
										 }
										});
										alert.show();							
										}
									});
							}
							Log.i("ESCALA","Intentemos guardar Dg="+distT+" Dc="+distancialocal);
							// res 1 means the stop was saved, and goEnEscala then switches to the
							// at-a-stop layout; -1 to -4 add an explanation to the message.
							int res = funciones.escala(servicio, loc.getLatitude()+"", loc.getLongitude()+"", coloniaGoogle, dir.getDelegacion(), nEscala+"", distT);
							msg = "Error al registrar la escala reintenta o reinicia la aplicacion. "+res;
							if(res == 1){
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										goEnEscala();
									}
								});
								msg = "Escala realizada";
							}
							if(res == -1){
								complemento = " No se pudo obtener informacion sobre tu escala actual vuelve a intentarlo";
							} else if(res == -2){
								// Shows both the phone-sum distance and the directions distance,
								// so the driver can compare them.
								complemento = " kilometros fijos, no hay definida relacion KM costo para esta empresa ("+distancialocal+" KM ["+distT+" KM])";
							} else if(res == -3){
								complemento = " T3, no se puede obtener costo";
							} else if(res == -4){
								complemento = " T1,T2 no se puede obtener costo";
							}
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(getActivity(), msg+complemento, Toast.LENGTH_LONG).show();
								}
							});
					} catch (JSONException e) {
						Log.i("ESCALA","Error guardando escala");
						e.printStackTrace();
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(getActivity(), "OCURRIO UN ERROR AL RECIBIR LOS DATOS DEL SERVIDOR INTENTA MAS TARDE.", Toast.LENGTH_LONG).show(); 
							}
						});
				}
				} else {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR." , Toast.LENGTH_LONG).show(); 
						}
					});
				}
			  } else {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), "YA NO PUEDE HACER MAS ESCALAS. DEBE TERMINAR EL SERVICIO.", Toast.LENGTH_LONG).show();
					}
				});
			}
			} catch (Exception e) {
				cbxLog.reportaIncidencia(e, "La funcion de las escalas FragmentEnServicio.java Linea 624");
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getActivity(), "OCURRIO UN ERROR AL INTENTAR HACER LA ESCALA.", Toast.LENGTH_LONG).show(); 
					}
				});
				e.printStackTrace();
				
			}
		
		// Posted on every path, including errors and the stop-limit message, so the progress
		// dialog shown by the escala button always closes.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				barProgressDialog.dismiss();
			}});
	}

	@Override
	public void onPause() {
		// Stops and releases the text-to-speech engine only if one was created.
		if(ttobj != null){
			ttobj.stop();
			ttobj.shutdown();
		}
		super.onPause();
	}
	/**
	 * Set from the nds column in onCreateView; goAbordo hides the escala button once the next stop
	 * would reach it.
	 */
	int numeroPortal = 0;
	/**
	 * Lays out the on-board screen from the current stop, payment form and service-type flags.
	 */
	public void goAbordo (){
			int esc = funciones.queEscala(servicio);
			int quefp = funciones.formaPago(servicio);
			btnWaze.setVisibility(View.GONE);
			int cuantosAbordo = funciones.cuantosKronosCK(servicio);//Obtiene el numero de kronos abordo
			Log.i("goAbordo", "Tenemos FP="+quefp);
			// A payment form of 0 hides both escala and fin and asks the driver to report the
			// service id.
			if(quefp == 0){
				//Advertir que hay un problema por la conexion previa
				//Deshabilitar los botones
				btnEsc.setVisibility(View.GONE);
				btnFin.setVisibility(View.GONE);
				Toast.makeText(getActivity(), "Ocurrio un problema con tu servicio debes reportarlo a soporte, ID de servicio:"+servicio, Toast.LENGTH_LONG).show();
			} else {	
				// Escala shows while stops remain; a plain service also needs porHora and
				// taximetro to be false, which realizaUnaEscala does not check.
				if((!desaforo && !pickups && !porHora && !taximetro && !bahia && esc < 3) || ((desaforo || pickups) && nKronos > 0 && esc < (nKronos - 1)) || (bahia && nOBahia > 0 && esc < (nOBahia - 1))){
					//Tenemos espacios aun
					btnEsc.setVisibility(View.VISIBLE);
				} else {
					btnEsc.setVisibility(View.GONE);
				}
				//Fin lo contrario
				if((!desaforo && !pickups && !bahia) || ((desaforo || pickups) && esc == (nKronos - 1)) || (bahia && esc == (nOBahia - 1))){
					btnFin.setVisibility(View.VISIBLE);
				} else {
					btnFin.setVisibility(View.GONE);
				}
				//Reanudar
				btnRea.setVisibility(View.GONE);
				cro.setVisibility(View.GONE);
	
				listaPadre.setVisibility(View.GONE);
				lyPickups.setVisibility(View.GONE);
				
				// At the last bay stop the field asks for the last occupant, whose name
				// finalizaservicio saves.
				if(bahia && esc == (nOBahia - 1)){
					lyBahia.setVisibility(View.VISIBLE);
					TextView etBE = (TextView)lyBahia.findViewById(R.id.etBahiaEnServicioOcu);
					etBE.setText("");
					etBE.setHint("último ocupante");
				} else {
					lyBahia.setVisibility(View.GONE);
				}
				
				// A ruta service asks for the last occupant at stop 3.
				if(esruta && esc == 3){
					//Preguntarle si va alguien o no
					lyRuta.setVisibility(View.VISIBLE);
					TextView etBE = (TextView)lyRuta.findViewById(R.id.etRuta);
					etBE.setText("");
					etBE.setHint("último ocupante");
				} else {
					lyRuta.setVisibility(View.GONE);
				}
				
				// At stop 0 of a desaforo service the driver confirms the number on board; NO
				// resets the kronos check and returns to FragmentDesaforo.
				if(desaforo && esc == 0){
					//Verificamos definitivamente cuantos van abordo
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setCancelable(false);
					alert.setTitle("Servicio desaforo");
					alert.setMessage("Este servicio tiene "+cuantosAbordo+" abordo ¿es correcto? ");
					alert.setPositiveButton("SI", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
							  funciones.cierraRuta(servicio);//Acción para cerrar la ruta
						  }
						});					
					alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichButton) {
						  funciones.resetKronosCK(servicio);//Regresar el estado de la ruta a exacto
						  Bundle args = new Bundle();
							args.putInt("ddonde", ddonde);
							args.putString("unidad", unidad);
							args.putString("operador", operador);
							args.putString("servicio", servicio);
							
							String tagFragment = "FragmentDesaforo";
							Fragment fragment = new FragmentDesaforo();
							fragment.setArguments(args);
							FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
							fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tagFragment).commit();
						  
					  }
					});
					alert.show();
				}
				
				// Example: with numeroPortal 3, stop 2 gives 2 + 1 >= 3, so escala is hidden.
				if(eslevantado && (esc + 1) >= numeroPortal){
					btnEsc.setVisibility(View.GONE);
				}
			}
		}

	/**
	 * Lays out the at-a-stop screen: only reanudar shows, plus whatever input panel the service
	 * type needs before resuming.
	 */
	public void goEnEscala(){
		btnEsc.setVisibility(View.GONE);
		btnFin.setVisibility(View.GONE);
		btnWaze.setVisibility(View.GONE);
		btnRea.setVisibility(View.VISIBLE);
		int esc = funciones.queEscala(servicio);
		tvNEscala.setText("Escala actual: "+esc);
		 
		if(desaforo && nKronos > 0){
			listaPadre.setVisibility(View.VISIBLE);
			// The list view lives inside the inflated layout, so it is looked up from rootView.
			listaDesaforo = (ListView) rootView.findViewById(R.id.listDesaforo2);//Debe ser declarado internamente al layout no podemos tocar partes internas
			String texto = funciones.obtenKronosDisponibles(servicio);
			respuesta.parsea(texto);			
			// When no kronos are available the adapter and click listener are not set, and the
			// reanudar check keeps failing with no person selected.
			if(respuesta.ndatos > 0){
				items =  new int[respuesta.ndatos];
				krData = respuesta.datos;
				for(int i = 0;i < respuesta.ndatos;i++){
					items[i] = 0;					
					int img = R.drawable.ic_kronos;
					arrDesaforo.add(new ItemDesaforo(img, respuesta.datos[i][0]));									
				}
				adapter = new DesaforoCustomAdapter(getActivity(), R.layout.item_desaforo2, arrDesaforo);
				listaDesaforo.setAdapter(adapter);
				listaDesaforo.setOnItemClickListener(new ListaItemClickListener());
			}
		}		
				//DATOS PARA LISTA
		if(pickups && nKronos > 0){
			btnWaze.setVisibility(View.VISIBLE);
			btnWaze.setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View arg0) {
					 try {
						    String url = "waze://?ll="+krData[esc][4]+","+krData[esc][5]+"&navigate=yes";
					        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					        startActivity(intent);
						} catch (ActivityNotFoundException ex ) {
						    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
						    startActivity(intent);
						}
				 }
			});
			lyPickups.setVisibility(View.VISIBLE);
			 ((TextView)lyPickups.findViewById(R.id.tvPikupsEnServicioNombre)).setText(krData[esc][0]);
			 ((TextView)lyPickups.findViewById(R.id.tvPickupEnServicioKronos)).setText(krData[esc][3]);
			 ((TextView)lyPickups.findViewById(R.id.tvPickupEnServicioProyecto)).setText(krData[esc][2]);
			 ((TextView)lyPickups.findViewById(R.id.tvPickupEnServicioHora)).setText(krData[esc][1]);
			 ((TextView)lyPickups.findViewById(R.id.tvPickupEnServicioReferencias)).setText(krData[esc][6]);
		}

		if(bahia && nOBahia > 0){
			lyBahia.setVisibility(View.VISIBLE);
			TextView etBE = (TextView)lyBahia.findViewById(R.id.etBahiaEnServicioOcu);
			etBE.setText("");
			etBE.setHint("ocupante que deja");
		}

		if(esruta){
			lyRuta.setVisibility(View.VISIBLE);
			TextView etBE = (TextView)lyRuta.findViewById(R.id.etRuta);
			etBE.setText("");
			etBE.setHint("Nombre del ocupante");
		}

		// Each portal row becomes a coloured line: column 1 is the text, and columns 2 to 4 are
		// red, green and blue values for Color.rgb (0 to 255).
		if(eslevantado){
			//Cargar datos
			listaPortal.setVisibility(View.VISIBLE);
			// Old lines are removed first, so repeated calls do not stack them.
			listaPortal.removeAllViews();
			String texto = funciones.obtenDatosPortal(servicio);
			respuesta.parsea(texto);
			if(respuesta.ndatos > 0){
				for(int i=0;i<respuesta.ndatos;i++){
					TextView ch = new TextView(getActivity());
					ch.setText( (respuesta.datos[i][1])) ;
					ch.setTextColor(Color.rgb(Integer.parseInt(respuesta.datos[i][2]),Integer.parseInt(respuesta.datos[i][3]),Integer.parseInt(respuesta.datos[i][4])));
					listaPortal.addView(ch);
				}
			}
		}		
		//fin de datos de lista
	}

	/**
	 * Returns up to five addresses for the point, or null when the geocoder throws; callers pass
	 * the result on to Direccion without checking it.
	 */
	public List<Address> getDireccion(double latitude, double longitude) {
		List<Address> addresses = null;
		try {
			Geocoder gc = new Geocoder(getActivity());
			addresses = gc.getFromLocation(latitude, longitude, 5);
		} catch (Exception e) {
			Log.i("Direcciones", "Fallo al obtener direccion del geocoder info: "+e.getMessage()+" "+e.getCause());
			e.printStackTrace();
		}
		return addresses;
	}
	
	private ProgressBar pbarProgreso = null;

	/**
	 * Shows a modal message whose only button closes it.
	 */
	public void Dialogo(String t, String m){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(m).setTitle(t).setCancelable(false).setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroyView() {
		// Stops the repaint timer, closes the local database and removes the child map fragment;
		// any exception here is swallowed.
		try {
			if(timerServicio != null){
				timerServicio.stop();
			}
			if(baseLocal != null){
				baseLocal.cerrar();
				baseLocal = null;
			}
			super.onDestroyView();
			
			Fragment fragment = (getChildFragmentManager().findFragmentById(R.id.Smap));
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();   
			
		} catch(Exception e){
			
		}
	}
	
	//Realizar primero las validaciones previas antes de realizar la escala
	public boolean validacionesPrevias(){
		boolean r = false;
		try{
			Conectividad checaConexion = new Conectividad(getActivity());
			if(!checaConexion.conectadoWifi() && !checaConexion.conectadoRedMovil()){
				Dialogo("Conexión a Internet","Debe estar conectado a internet para poder usar esta aplicación.");
			} else  {
				LocationManager locManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
				boolean gpsActivo = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if(!gpsActivo){
					Dialogo("GPS","El GPS o servicios de localización deben estar activados para usar esta aplicación.");
				} else {
					//Acciones para obtener geolocalizacion
					try {
						loch = new LocalizadorHome(getActivity());
						loc = loch.getUltimaUbicacion();
						loch.detener();	
						
						r = true;
					}catch(Exception e){
						e.printStackTrace();
						Log.d("localizador", "Error en escala: "+e);
						Toast.makeText(getActivity(), "Ocurrio un problema con tu servicio gps intentalo nuevamente", Toast.LENGTH_LONG).show();
					}
				}
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return r;
	}
	

	/**
	 * Maps travel minutes linearly onto the map's zoom range: with min 2 and max 21, 100 minutes
	 * gives 21 - (19 / 120) * 100 ≈ 5.17, 30 minutes gives 16.25, which is capped to 10, and 120
	 * or more gives 10.
	 */
	private float zoomservicio(String despacho) {
		float zoom=0, min, max; float minutos = 1;
		min = mapa.getMinZoomLevel();
		max = mapa.getMaxZoomLevel();
		float zoomRange = max-min;
		float vpm = 0;
		
		try{
			// The first column of the first row is read as minutes; if the query or the parse
			// fails, minutos stays 1.
			String text = funciones.ttransds(despacho);//Este trae diferentes datos con respuesta distinta
			respuesta.parsea(text);
			minutos = Float.parseFloat(respuesta.datos[0][0]);
		} catch(Exception e){
	
		}
		
		if(minutos >= maxtime){
			zoom = ptcorrectivo;
		} else {
			// Zero or negative minutes count as 1, so the zoom stays inside the range and is then
			// capped at ptcorrectivo.
			if(minutos <= 0.0){
				minutos = 1;
			}
			vpm = zoomRange / maxtime;
			zoom = max - (vpm * minutos);
			if(zoom>ptcorrectivo){
				zoom=ptcorrectivo;
			}
			Log.i("mapa", "Valor del zoom:"+zoom+" vpm="+vpm+" min="+minutos+" max="+max+" min="+min);
		}
		return zoom;
	}
	
	/**
	 * Draws the track stored on the phone for the service and centres the map on its last point;
	 * with fewer than two points it centres on latLng2, or on a fresh location when latLng2 is
	 * null or has a zero coordinate.
	 */
	private void pintaRuta(LatLng latLng2){
		OperadoresSQLite osq=null;
		//Obtenemos las coordenadas guardadas del servicio
		try {
			osq = new OperadoresSQLite(getActivity());
			String[][] dataGL = osq.dameCoordenadasServicio(servicio);
			// The store is closed right after reading, before the drawing work; the catch closes
			// it again only if an exception happens later.
			osq.cerrar();
			LatLng latLng1 = null;
			//rutas coordenadas: 
			// [x][0]  latitudes 
			// [x][1]  Longitudes 
		if(dataGL != null){
				if(dataGL.length > 1){
					// With 5 stored points, rows 0 to 3 become waypoints (row 0 is also the
					// origin) and row 4, the truck's position, is the end point.
					int [] dimensiones = {(dataGL.length - 1),2}; //El ultimo punto no se incluye porque es donde está la camioneta
					// Creates a String[n-1][2] array from the dimensions array.
					String[][] waypoints = (String[][]) Array.newInstance(String.class, dimensiones);
					for(int j = 0;j < (dataGL.length - 1);j++){
						if(j == 0){
							latLng1 = new LatLng(Double.parseDouble(dataGL[j][0]),Double.parseDouble(dataGL[j][1])); //La primer coordenada es el origen
						}
						waypoints[j][0] = dataGL[j][0];
						waypoints[j][1] = dataGL[j][1];
					}
					LatLng latLngFin = new LatLng(Double.parseDouble(dataGL[dataGL.length - 1][0]),Double.parseDouble(dataGL[dataGL.length - 1][1]));
					mapHelper.dibujaRutaManual(getActivity(), latLng1, latLngFin, true, waypoints); //Le agregamos la última coordenada correspondiente a donde está la camioneta 
					zoomlocal = zoomservicio(servicio);
					CameraUpdate camUp = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLngFin).zoom(zoomlocal).build());
					mapa.moveCamera(camUp);
					Log.i("RUTA","Terminamos de dibujar la ruta esperar timer...");
				} else {
					//No tenemos coordenadas suficientes, centramos el mapa en la ubicacion actual
					Log.i("RUTA","No tenemos coordenadas suficientes");
				   if(latLng2 == null || latLng2.latitude == 0 || latLng2.longitude == 0){
					    LocalizadorHome loch = new LocalizadorHome(getActivity());
						Location loc = loch.getUltimaUbicacion();
						loch.detener();	
						latLng2 = new LatLng(loc.getLatitude(), loc.getLongitude());
				   }
				   CameraUpdate camUp = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng2).zoom(zoomlocal).build());
				   mapa.moveCamera(camUp);
				}
			} else {
				Log.i("RUTA","El objeto de coordenadas es null");
				if(latLng2 == null || latLng2.latitude == 0 || latLng2.longitude == 0){
					LocalizadorHome loch = new LocalizadorHome(getActivity());
					Location loc = loch.getUltimaUbicacion();
					loch.detener();	
					latLng2 = new LatLng(loc.getLatitude(), loc.getLongitude());
				}
				CameraUpdate camUp = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(latLng2).zoom(zoomlocal).build());
				mapa.moveCamera(camUp);
				Toast.makeText(getActivity(), "Error dibujando ruta esperando nueva coordenada", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.i("RUTA","Error dibujando ruta: "+e);			
			Toast.makeText(getActivity(), "Error dibujando ruta esperando nueva coordenada", Toast.LENGTH_SHORT).show();
			if(osq != null){
				osq.cerrar();
			}
		}
	}
	
	/**
	 * Builds FragmentHome3 with ddonde, unidad and operador, removes this fragment in one
	 * transaction and puts the home fragment into content_frame in a second one.
	 */
	public void irAHome(){
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		Fragment fragment = new FragmentHome3();
		fragment.setArguments(args);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
}
