/*
 * Shows one service from the operator's list on a map and moves the operator through its steps:
 * navigating, marking arrival at the address, accepting or declining a reschedule, putting the
 * client aboard or closing without a client. onCreateView checks the connection and the last GPS
 * fix, parses the list from funciones.misAsignados and takes row opcion into datos. It fills the
 * labels, wires the buttons and draws the route: one leg, or a chain of stops when datos[17] is
 * "1". It then registers a location listener that moves the taxi marker and starts a 10 s timer
 * that polls estatusServicio. When the aboard call succeeds or the poll reports a change,
 * subiendoCliente picks the next fragment from the service's stat and npt columns. The respuesta
 * parser is shared by every query and click handler, so each parse overwrites the last result.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbedex.camioneta4000taxi.helper.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class FragmentMapaServicio extends FragmentCibox{
	/**
	 * Row of the chosen service, fixed for the fragment's life: column 0 is the service id used in
	 * every call, and columns 6 and 7 are coordinates used for the navigation link, the aboard
	 * call and the route end.
	 */
	String []datos;
	/**
	 * Stop rows from obtenKronosPickups: column 0 is the marker title, and columns 4 and 5 hold
	 * latitude and longitude, which may be empty.
	 */
	String [][]dPickups;
	/**
	 * The only marker the location listener moves; the green marker added with it stays at the
	 * starting point.
	 */
	Marker taxi;
	int ddonde,opcion;
	String unidad,operador;
	/**
	 * Reused by onCreateView and every click handler, and some handlers replace it with a new
	 * instance, so read its fields right after each parsea call.
	 */
	DatosSW respuesta = new DatosSW();
	/**
	 * Kept apart from respuesta so the row read in subiendoCliente is not mixed with handler
	 * results.
	 */
	DatosSW respuesta2 = new DatosSW();
	View rootView;
	GoogleMap mapa;
	private Conectividad checaConexion;
	MapHelper mapHelper;
	MainCore funciones;
	ServicioWeb sw;
	private AuxMethods am;//Libreria de operaciones varias
	UITimer timerServicio;
	OnNewLocationListener onNewLocationListener;
	ListView listaServicios;
	/**
	 * In seconds; multiplied by 1000 when the timer is built.
	 */
	private final int intervalServicio=10;
	/**
	 * Guard that stops estatusServicio from starting a new server check while a previous one is
	 * still marked as running.
	 */
	boolean buscando=false;
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Requires arguments to be set; Bundle.getInt returns 0 when a key is absent, so a missing
    	// opcion selects the first row.
    	ddonde=this.getArguments().getInt("ddonde");
		unidad=this.getArguments().getString("unidad");
		operador=this.getArguments().getString("operador");
		opcion=this.getArguments().getInt("opcion");
		
		//Clases abstraidas
		funciones=new MainCore(ddonde);
		sw = new ServicioWeb(ddonde); 
		am = new AuxMethods(ddonde);
		checaConexion = new Conectividad(FragmentMapaServicio.this.getActivity());
		// The location is read once and the locator is stopped at once, so the route start never
		// changes; later positions reach only the taxi marker through the listener.
		LocalizadorHome loch = new LocalizadorHome(FragmentMapaServicio.this.getActivity());
		Location loc = loch.getUltimaUbicacion();
		loch.detener();
		
		//View inflater
		rootView = inflater.inflate(R.layout.fragment_mapa,container, false);
		
		// Early returns leave the layout without a map, listener or timer, which is why
		// onDestroyView checks timerServicio for null.
		if(checaConexion.verificaConexion()==false){
			Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
			return rootView;
		}
		// A zero latitude or longitude counts as no fix.
		if(loc==null || loc.getLatitude()==0 || loc.getLongitude()==0){
			Toast.makeText(getActivity(), "No se pudo establecer la conexion con el GPS vuelve a intentarlo", Toast.LENGTH_LONG).show();
			return rootView;
		}
		// Only a result of 1 shows the at-address button further down.
		int proximo=am.enDomicilioProximoServicio(unidad, operador, loc);
		String texto=funciones.misAsignados(unidad);
		respuesta.parsea(texto);
		
		// With an empty list the bare layout is returned; otherwise opcion must be below ndatos.
		if(respuesta.ndatos>0){
			datos=respuesta.datos[opcion];
			String tiser="";
			// The result of the xhora query overwrites respuesta, which is why datos was copied
			// out first.
			respuesta.parsea(sw.select("SELECT xhora FROM call_ds WHERE id='"+datos[0]+"'"));
			boolean porHora=false;
			if(respuesta.ndatos>0 && respuesta.datos[0][0].equals("1"))porHora=true;
			respuesta.parsea(sw.select("SELECT ef.tct FROM cbx_ef ef, call_ds ds WHERE ef.idx=ds.em and ds.id='"+datos[0]+"'"));
			boolean taximetro=false;
			if(respuesta.ndatos>0 && respuesta.datos[0][0].equals("1"))taximetro=true;
			// Hourly billing wins when both flags are "1".
			if(porHora)tiser="SERVICIO POR HORA";
			else if(taximetro)tiser="SERVICIO POR TAXIMETRO";
			((TextView)rootView.findViewById(R.id.tvTipoServicio)).setText(tiser);
			if(tiser.equals(""))((TextView)rootView.findViewById(R.id.tvTipoServicio)).setVisibility(View.GONE);
			Button btnW = (Button) rootView.findViewById(R.id.btnMapaWaze);	
			btnW.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					try
					{
					    // Navigation deep link to the service coordinates; if no installed app
					    // handles the scheme, startActivity throws ActivityNotFoundException and
					    // the app's store page is opened instead.
					    String url = "waze://?ll="+datos[6]+","+datos[7]+"&navigate=yes";
					    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					    startActivity( intent );                
					}catch ( ActivityNotFoundException ex  ){
					    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.waze" ) );
					    startActivity(intent);
					}
				}});
			Button btnCierra = (Button) rootView.findViewById(R.id.btnCancelaCliente);	
			btnCierra.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					// Item index 0 is "SI", so which==0 means confirm.
					final CharSequence[] itemsDes = { "SI" , "NO" };
					final AlertDialog.Builder builder = new AlertDialog.Builder(FragmentMapaServicio.this.getActivity());
					builder.setTitle("\u00BFSeguro que quieres cerrar sin usuario?").setCancelable(false).setItems(itemsDes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
						if(which==0){
							if(checaConexion.verificaConexion()==false){
								Toast.makeText(FragmentMapaServicio.this.getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
							}else{
								Toast.makeText(getActivity(), "Buscamos informacion por el servicio:" +datos[0], Toast.LENGTH_LONG).show();
								// The reply is read as column 0 "1" for success, column 1 a
								// message and column 2 a code that picks the branch below.
								String resultado=funciones.cierraSinCliente(datos[0]);
								respuesta.parsea(resultado);
								if(respuesta.ndatos>0){
									if(respuesta.datos!=null && respuesta.datos[0][0].equals("1")){
										Toast.makeText(getActivity(), "-- "+respuesta.datos[0][1]+" X="+respuesta.datos[0][2], Toast.LENGTH_LONG).show();
										// Code "0" cancels, "1" closes and charges a card, "2" and
										// "3" only close; any other code shows an error but still
										// leads home.
										if(respuesta.datos[0][2].equals("0")){
											funciones.cancelarServicio(datos[0],"Cancelado por operador en domicilio");
											Toast.makeText(getActivity(), "El servicio fue cancelado.", Toast.LENGTH_LONG).show();
										}else if(respuesta.datos[0][2].equals("1")){
											funciones.cierraCancela(datos[0]);
											Double cantidad=0.000000;
											// Worked example: a cost of "100" becomes 105 after
											// the first factor, 121.8 after the second, and 121.8
											// after rounding.
											cantidad=cantidad.doubleValue()+Double.parseDouble(funciones.costoServicio(datos[0]));
											cantidad=cantidad.doubleValue()*1.05;//5%
											cantidad=cantidad.doubleValue()*1.16;//16%
											// Rounds to cents: 121.8 times 100 is 12180,
											// Math.round keeps 12180, and dividing by 100d gives
											// 121.8.
											cantidad=Math.round((cantidad.doubleValue()*100))/100d;
											
											Log.i("BILL POCKET", ""+cantidad);
											
											//Registramos la incidencia
											funciones.guardaIncidencia(datos[0], "2", "1");
											//Procedemos a efectuar el cargo								
											String msg=FragmentFinServicio.pagarConTarjetaForaneo(datos[0],cantidad,getActivity());
											// An empty message from the payment call means
											// approval; any other text is shown and the service is
											// cancelled.
											if(msg.equals("")){
												funciones.guardaIncidencia(datos[0], "2", "2");
												Toast.makeText(getActivity(), "Se aprobo el pago con tarjeta correctamente.", Toast.LENGTH_LONG).show();												
											}else{
												funciones.guardaIncidencia(datos[0], "2", "0");
												funciones.cancelarServicio(datos[0],"Cancelado por operador en domicilio");
												Toast.makeText(getActivity(), msg+" se procede a cancelar el servicio", Toast.LENGTH_LONG).show();
												
											}
										}else if(respuesta.datos[0][2].equals("2")){
											funciones.cierraCancela(datos[0]);
											Toast.makeText(getActivity(), "Se envia a AMEX.", Toast.LENGTH_LONG).show();
										}else if(respuesta.datos[0][2].equals("3")){
											funciones.cierraCancela(datos[0]);
											Toast.makeText(getActivity(), "El servicio fue cancelado.", Toast.LENGTH_LONG).show();
										}else{
											Toast.makeText(getActivity(), "Ocurrio un error en la funcion principal.", Toast.LENGTH_LONG).show();
										}
										// After any handled code the dialog closes and the screen
										// goes home; the error branches below stay on this screen.
										dialog.cancel();
										irAHome();
					 				}else{
					 					Toast.makeText(getActivity(), "Error: "+respuesta.datos[0][1], Toast.LENGTH_LONG).show();
					 				}
					 			}else{
					 				Toast.makeText(getActivity(), "No se recibio respuesta del servidor intenta mas tarde", Toast.LENGTH_LONG).show();
					 			}
								dialog.cancel();
							}
						}else{
							dialog.cancel();
						}
					}});
					final AlertDialog alert = builder.create();
					alert.show();
				}});
			Button btnC = (Button) rootView.findViewById(R.id.btnMapaCliente);	
			btnC.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					//Marcamos al cliente a bordo
					if(checaConexion.verificaConexion()==false){
						Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
					}else{
						// Sends the service coordinates with the aboard call; only a return of 1
						// hides the button and moves on.
						int rAbordo=funciones.abordo(datos[0], datos[6], datos[7]);
						
						if(rAbordo==1){
							arg0.setVisibility(View.GONE);
							subiendoCliente();
						}
					}
				}});
			btnC.setVisibility(View.GONE);
			// Status "10" shows only the aboard button; any other status shows only the navigation
			// button.
			if(datos[15].equals("10")){
				btnC.setVisibility(View.VISIBLE);
				btnCierra.setVisibility(View.GONE);
				btnW.setVisibility(View.GONE);
			}else{
				btnC.setVisibility(View.GONE);
				btnCierra.setVisibility(View.GONE);
				btnW.setVisibility(View.VISIBLE);
			}

			// When the operator is near the next service, the at-address button appears and the
			// navigation button is hidden, overriding the choice above.
			if(proximo==1){
				final Button btnD= (Button) rootView.findViewById(R.id.btnEnDomicilio);	
				btnD.setVisibility(View.VISIBLE);
				btnD.setOnClickListener(new OnClickListener(){
					public void onClick(View arg0) {
						if(checaConexion.verificaConexion()==false){
							Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
						}else{
							// Argument "0" only asks about a reschedule: column 0 "0" opens the
							// accept dialog, a null result shows an error, and any other reply
							// marks arrival directly.
							String res=funciones.reprogramado(datos[0],"0");
							respuesta=null;
							respuesta=new DatosSW();
							respuesta.parsea(res);
							if(respuesta.datos!=null && respuesta.datos[0][0].equals("0")){
								final CharSequence[] itemsDes = { "SI" , "NO" };
								final AlertDialog.Builder builder = new AlertDialog.Builder(FragmentMapaServicio.this.getActivity());
								builder.setTitle("\u00BFAceptas la reprogramacion del servicio?").setCancelable(false).setItems(itemsDes, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which){
										if(which==0){
											if(checaConexion.verificaConexion()==false){
												Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
											}else{
												dialog.cancel();
												// Argument "1" accepts; arrival is marked only when
												// the reply's column 0 is "1".
												String res=funciones.reprogramado(datos[0],"1");
												respuesta=null;
												respuesta=new DatosSW();
												respuesta.parsea(res);
												if(respuesta.datos!=null && respuesta.datos[0][0].equals("1")){
													if(ponEnDomicilio()){
														btnD.setVisibility(View.GONE);
						    						}
						    					}
						    				}
				    					}else if(which==1){
				    						if(checaConexion.verificaConexion()==false){
												Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde", Toast.LENGTH_LONG).show();
											}else{
												dialog.cancel();
												// Argument "2" declines; the local aboard state is
												// reset to 0,0 whatever the server replies.
												String res=funciones.reprogramado(datos[0],"2");
												respuesta=null;
												respuesta=new DatosSW();
												respuesta.parsea(res);
												OperadoresSQLite osq=new OperadoresSQLite(getActivity());
												osq.marcaAbordo(0,0);
												osq.cerrar();
												if(respuesta.datos!=null){
													Toast.makeText(getActivity(), ""+respuesta.datos[0][1], Toast.LENGTH_LONG).show();
												}else{
													Toast.makeText(getActivity(), "Ocurrio un problema intentalo nuevamente", Toast.LENGTH_SHORT).show();
												}
											}
				    					}
				    				}
			    				});
								final AlertDialog alert = builder.create();
								alert.show();
							}else if(respuesta.datos==null){
								Log.d("domicilio","Fallo al tratatr de verificar reprogramado");
								Toast.makeText(getActivity(), "Ocurrio un problema intentalo nuevamente", Toast.LENGTH_SHORT).show();
							}else{
								if(ponEnDomicilio()){
	    							btnD.setVisibility(View.GONE);
	    						}
							}
						}
					}});
				btnW.setVisibility(View.GONE);
			}
			((TextView)rootView.findViewById(R.id.textMapaNombre)).setText(datos[12]);
			((TextView)rootView.findViewById(R.id.textMapaEmpresa)).setText(datos[14]);
			((TextView)rootView.findViewById(R.id.textMapaRef)).setText(datos[13]);
			((TextView)rootView.findViewById(R.id.textMapaFecha)).setText(datos[19]);
			((TextView)rootView.findViewById(R.id.textMapaHora)).setText(datos[20]);
			((TextView)rootView.findViewById(R.id.textMapaFormaPago)).setText(datos[21]);
			TextView tv1 =((TextView)rootView.findViewById(R.id.textMapaDir));
			
			//datos[8]//referencia
			//datos[9]//destino
			//datos[10]//dest_nom
			
			if(datos[8].equals("0"))tv1.setText(datos[1]+", "+datos[2]);
			else tv1.setText(datos[10]+", "+datos[9]);
		
      	// The map fragment is looked up in the child fragment manager because it sits in this
      	// fragment's own layout; onDestroyView removes it from there.
      	mapa = ((SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapa.setMyLocationEnabled(true);
		
		double latDest=Double.parseDouble(datos[6]);
		double lonDest=Double.parseDouble(datos[7]);
		
		LatLng latLng1 = new LatLng(loc.getLatitude(), loc.getLongitude());
		LatLng latLng2;
		latLng2 = new LatLng(latDest, lonDest);
		
		mapa.addMarker(new MarkerOptions().position(latLng1).title("Operador").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
		// Both markers start at the GPS fix; only this one is kept and moved later.
		taxi=mapa.addMarker(new MarkerOptions().position(latLng1).title("Taxi").snippet("Moviendo").icon(BitmapDescriptorFactory.fromResource(R.drawable.car_taxi)));
		mapHelper = new MapHelper(mapa);
		// First leg goes from the operator's position to the service coordinates.
		mapHelper.drawRoutePath(getActivity(), latLng1, latLng2, true);

		// Multi-stop service: marks holds ndatos+2 points, with slot 0 the start, slot 1 the
		// service point, slot i+1 the stop in row i and the last slot the final point. With 3
		// rows: slots 0 and 1 as above, slots 2 and 3 for rows 1 and 2, and slot 4 for the final
		// point.
		if(datos[17].equals("1")){
			LatLng latLngAnt=latLng2;
			double latD,lonD;
			LatLng lL2;
			texto=funciones.obtenKronosPickups(datos[0]);
			respuesta.parsea(texto);
			if(respuesta.ndatos>0){
				dPickups=respuesta.datos;
				LatLng []marks=new LatLng[respuesta.ndatos+2];
				marks[0]=latLng1;
				marks[1]=latLngAnt;
				// Row 0 gives only the title for the service point; its own coordinate columns are
				// not read.
				mapa.addMarker(new MarkerOptions().position(latLngAnt).title(dPickups[0][0]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
				for(int i=1;i<dPickups.length;i++){
					//Recorremos si tiene valor lat,lon 4,5
					if(!dPickups[i][4].equals("") && !dPickups[i][5].equals("")){
						latD=Double.parseDouble(dPickups[i][4]);
						lonD=Double.parseDouble(dPickups[i][5]);
						lL2=new LatLng(latD,lonD);
						marks[i+1]=lL2;
						mapHelper.drawRoutePath2(getActivity(), latLngAnt, lL2, true,marks);
						mapa.addMarker(new MarkerOptions().position(lL2).title(dPickups[i][0]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
						latLngAnt=lL2;//Cambiamos el valor de inicio
					}
				}
				// Final point comes from the latd and lond columns of the service row and is drawn
				// only when both are non-empty.
				respuesta.parsea(sw.select("SELECT latd, lond FROM call_ds WHERE id='"+datos[0]+"'"));
				
				if(respuesta.ndatos>0 && !respuesta.datos[0][0].equals("") && !respuesta.datos[0][1].equals("")){
					latD=Double.parseDouble(respuesta.datos[0][0]);
					lonD=Double.parseDouble(respuesta.datos[0][1]);
					lL2=new LatLng(latD,lonD);
					marks[dPickups.length+1]=lL2;
					mapHelper.drawRoutePath2(getActivity(), latLngAnt, lL2, true, marks);
					mapa.addMarker(new MarkerOptions().position(lL2).title("Northwind").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				}
			}
			
		}else{
			mapa.addMarker(new MarkerOptions().position(latLng2).title("Cliente").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
		}
		
		
        // Broadcasts the positioning action, then registers the listener through
        // ReceiverPositioningAlarm's static setter so each reported location moves the taxi
        // marker; onDestroyView clears the same listener.
        Intent intentToFire = new Intent("com.valbedex.camioneta4000taxi.ReceiverPositioningAlarm");
        FragmentMapaServicio.this.getActivity().sendBroadcast(intentToFire);
		onNewLocationListener=new OnNewLocationListener(){
				public void onNewLocationReceived(Location location) {
					Log.i("Mapa","lat="+location.getLatitude()+",lon="+location.getLongitude());
					taxi.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
				}
		};
		ReceiverPositioningAlarm.setOnNewLocationListener(onNewLocationListener);
		
		// Create a new Handler
		Handler uiHandlerAsignacion = new Handler();
		// Define the code block to be executed
		Runnable runMethodAsignacion = new Runnable() {
		    @Override
		    public void run() {
		    	//Verificamos si cambia el estatus del servicio
		    	estatusServicio();     
		    }
		};
		// 10 × 1000 = 10000 ms between status checks.
		timerServicio=new UITimer(uiHandlerAsignacion, runMethodAsignacion, intervalServicio*1000);
		timerServicio.start();
		}
		return rootView;
	}	
	/**
	 * enDomicilio returns 1 on success, -1 when the service time has not come yet, and anything
	 * else on failure; on success the local store is marked aboard with the id and no longer near,
	 * and the aboard button is shown. Callers hide the at-address button only when this returns
	 * true.
	 */
	private boolean ponEnDomicilio(){
		boolean ok=false;
		int rfinal=funciones.enDomicilio(unidad, datos[0]);
		if(rfinal==1){
			OperadoresSQLite osq=new OperadoresSQLite(FragmentMapaServicio.this.getActivity());
			osq.marcaAbordo(1, Integer.parseInt(datos[0]));
			osq.estaProximo(false);
			osq.cerrar();
			ok=true;
			((Button)rootView.findViewById(R.id.btnMapaCliente)).setVisibility(View.VISIBLE);
			Toast.makeText(getActivity(), "Ahora estas en domicilio", Toast.LENGTH_LONG).show();
		}else if(rfinal==-1){
			Toast.makeText(getActivity(), "No es posible poner en domicilio este servicio, debes esperar hasta la fecha y hora de servicio o unos minutos antes", Toast.LENGTH_LONG).show();
		}else{//Ocurrio un problema
			Toast.makeText(getActivity(), "Ocurrio un problema vuelve a intentarlo", Toast.LENGTH_LONG).show();
		}
		return ok;
	}
	/**
	 * buscando is reset only when nothing changed; after a change the timer stops and the flag
	 * stays true, so later ticks do nothing.
	 */
	private void estatusServicio(){
		if(!buscando){
			buscando=true;	
			if(funciones.cambiaPantalla(unidad)==1){
				timerServicio.stop();
				subiendoCliente();
			}else{
				buscando=false;
			}
		}
	}

	/**
	 * Rereads id, stat, npt and piu: a stat other than "11" or "21" reopens this map fragment with
	 * the same arguments; otherwise npt above 0 opens FragmentDesaforo, and else
	 * FragmentEnServicio opens, marked "pickups" when piu is "1". No rows means no navigation, and
	 * any exception is only logged.
	 */
	private void subiendoCliente(){
    	try{
    		Toast.makeText(getActivity(), "El cliente est\u00e1 abordo de la unidad", Toast.LENGTH_SHORT).show();
	    	Bundle args = new Bundle();
			args.putInt("ddonde", ddonde);
			args.putString("unidad", unidad);
			args.putString("operador", operador);
			args.putInt("opcion", opcion);
	    	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			respuesta2.parsea(sw.select("SELECT id,stat,npt,piu FROM call_ds WHERE id='"+datos[0]+"'"));
	    	Fragment fragment=null;
	    	String tagFragment="";
	    	if(respuesta2.ndatos>0){
	    		((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(respuesta2.datos[0][0]);
				if(!respuesta2.datos[0][1].equals("11") && !respuesta2.datos[0][1].equals("21")){//Aun no estas arriba, tonces a mapa
					fragment = new FragmentMapaServicio();
					tagFragment="FragmentMapaServicio";
				}else{
					args.putString("servicio", respuesta2.datos[0][0]);
					if(Integer.parseInt(respuesta2.datos[0][2])>0){
						fragment = new FragmentDesaforo();	
						tagFragment="FragmentDesaforo";	
					}else{
						if(respuesta2.datos[0][3].equals("1")){
							args.putString("tServicio", "pickups");
						}
						fragment = new FragmentEnServicio();
						tagFragment="FragmentEnServicio";	
					}
				}
				fragment.setArguments(args);
				fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment,tagFragment)
				.commit();
	    	}
    	}catch (Exception e){
 		    Log.d("ERROR","Funcion subiendoCliente "+e);
 	    }
    }
    
	@Override
    public void onDestroyView() {
		// The timer is stopped first so no status check runs against a view being torn down; it is
		// null when onCreateView returned early.
		if(timerServicio!=null)timerServicio.stop();
        try{
	    	super.onDestroyView();    
			// Errors while removing the child map fragment are swallowed; the finally block still
			// clears the location listener.
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.map);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(fragment);
			ft.commit();
        }catch(Exception e){
			
		}finally{
			ReceiverPositioningAlarm.clearOnNewLocationListener(onNewLocationListener);
		}
	}
    /**
     * Removes this fragment and replaces content_frame with FragmentHome3 in two separate commits;
     * opcion is not passed on.
     */
    public void irAHome(){
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		FragmentHome3 fragmentObj=new FragmentHome3();
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		Fragment fragment = fragmentObj;
		fragment.setArguments(args);
		fragmentManager.beginTransaction()
				.remove(FragmentMapaServicio.this)
                .commit();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
