/*
 * Main screen for a logged-in unit and operator. It reads the identity from the launching intent,
 * starts SrvPositioning and registers a listener that ReceiverPositioningAlarm calls with each new
 * location. Fixes are throttled to one per 30 seconds. Each processed fix is either stored
 * offline, or used to check arrival, report on-board progress, save the coordinate and refresh
 * messages, or to force logout when horaDelTD is true for today. A 10-second UI timer runs
 * pruebaInternet, which announces connectivity changes and uploads queued finished services. Each
 * method opens and closes its own OperadoresSQLite for local state.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Home2 extends ActionBarActivity {
	/**
	 * Receives every exception caught by the location listener so it is reported instead of
	 * crashing the callback.
	 */
	private LogApp cbxLog=new LogApp();
    private Menu menu=null;
    /**
     * Single parser shared by tieneServicioAbierto, veAServicio, tieneHorario and
     * chechaNotificacionesPendientes; each reads ndatos and datos right after its own parsea call.
     */
    private DatosSW dsw=new DatosSW();
    /**
     * Comes from the intent and is passed to AuxMethods, MainCore, ServicioWeb and every
     * fragment's arguments.
     */
    private int ddonde;
    /**
     * Static, so the value is shared by all instances of this activity and only replaced when
     * onCreate reads the next intent.
     */
    private static String unidad;
    private static String operador;
    /**
     * Stays "0" until veACerrarServicio stores a service id; the open-service dialog reads it at
     * click time and passes it as "servicio".
     */
    private String idServicioACerrar="0";
    /**
     * Titles from R.array.menu_options; index 0 is used for the home and messages screens, index 3
     * for closing a service.
     */
    private String[] mPlanetTitles; 
    private CharSequence mTitle;
    private AlertDialog alertColgados;
    private MainCore funciones;
    private AuxMethods am;
    /**
     * Becomes 1 once the arrival dialog is shown and is not reset anywhere in this class, so the
     * arrival check runs at most once per activity instance.
     */
    private int enpantalla=0;
    boolean enFragmentCierre=false;
    /**
     * Also keeps the unread-messages dialog from stacking: it is true while that dialog is up or
     * the messages fragment is shown.
     */
    boolean enFragmentMensajes=false;
    /**
     * Holds the four values from getDifferenceBetweenTwoDates; a fix is skipped when indexes 0 to
     * 2 are zero and index 3 is under 30.
     */
    private long[] telapse;
    
    //Conectividad
  	private Conectividad checaConexion;
    /**
     * Starts true, so the first poll can only announce a loss, never a recovery.
     */
    private boolean conectado=true;
    /**
     * Runs pruebaInternet every 10000 ms; onDestroy stops it and sets it to null.
     */
    private UITimer timerConectividad;
    
    //SO Local
  	private OperadoresSQLite osq;
  	//Tiempo actual verificacion
  	private String ahora="";
  	/**
  	 * Kept in a field because habla's init callback speaks it later.
  	 */
  	String toSpeak;  
  	private TextToSpeech ttobj;
  	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home2);
        
        checaConexion=new Conectividad(this);

        // The launching intent must carry extras; getExtras() returns null otherwise and this line
        // throws.
        ddonde=getIntent().getExtras().getInt("ddonde");
        unidad=getIntent().getStringExtra("unidad");
        operador=getIntent().getStringExtra("operador");
        am=new AuxMethods(ddonde);
        funciones=new MainCore(ddonde);
        
        mTitle = getTitle();
        mPlanetTitles = getResources().getStringArray(R.array.menu_options);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        startService(new Intent(Home2.this, SrvPositioning.class));
		Log.i("SrvPositioning", "llamada en Home");
        
		// Starts at zero so the first comparison has a defined array.
		telapse= new long[]{0,0,0,0};
		
		//El ahora actual solo sirve para igualar el a-ahora
		DateFormat dateFormat2 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
					Date date2 = new Date();
					// Seeding with the creation time makes early fixes wait too. Created at
					// 10:00:00, a fix at 10:00:12 gives 0,0,0,12 and is skipped; one at 10:00:35
					// is processed and ahora becomes 10:00:35.
					ahora=dateFormat2.format(date2);
					
					Intent intentToFire = new Intent("com.valbedex.camioneta4000taxi.ReceiverPositioningAlarm");
				    // Fires the ReceiverPositioningAlarm action once right away instead of waiting
				    // for the first alarm.
				    sendBroadcast(intentToFire);
		
		OnNewLocationListener onNewLocationListener=new OnNewLocationListener() {
            @Override
            public void onNewLocationReceived(final Location location) {
            	Log.i("Home", "lat="+location.getLatitude()+",lon="+location.getLongitude());
            	
            	//aHORA EL ACTUAL
            	DateFormat dateFormat2 = new SimpleDateFormat(
            			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            				Date date2 = new Date();
            				String ahora2=dateFormat2.format(date2);
            				telapse=am.getDifferenceBetweenTwoDates(ahora, ahora2);
            				// Skipped fixes leave ahora unchanged, so the 30-second window counts
            				// from the last processed fix, not the last received one.
            				if(telapse[0]==0 && telapse[1]==0 && telapse[2]==0 && telapse[3]<30){
            					//Interrumpimos en el si
            					telapse[0]=0;
        						telapse[1]=0;
        						telapse[2]=0;
        						telapse[3]=0;
        						Log.i("SrvPositioning", "Peticion antes de los 30 segundos");
            				}else{
            					ahora=ahora2;
            					Log.i("SrvPositioning", "Todo enorden ya pasaron 30 segundos");
            					// Offline fixes are only stored through guaraOffline; none of the
            					// arrival, on-board or notification work runs for them.
            					if(!checaConexion.verificaConexion()){
            						Toast.makeText(getApplicationContext(), "Se ha perdido la comunicacion con internet algunas funciones no estaran activas temporalmente", Toast.LENGTH_LONG).show();
            						am.guaraOffline(Home2.this,unidad,operador,location);
            					}else{
            						OperadoresSQLite ope=new OperadoresSQLite(Home2.this);
            						// horaDelTD is given today's date as a yyMMdd int; true sends
            						// the driver to the expired-session dialog and logout.
            						if(!ope.horaDelTD(fechaActual())){
            							if(enpantalla==0){
            								//VERIFICAR SI ESTA PROXIMO UN SERV
            								try{
            									// Only a result of 1 is acted on, so s is always 1
            									// in the calls below.
            									int s=am.enDomicilioProximoServicio(unidad, operador,location);
                    							if(s==1){
                    								enpantalla=1;
                    								// Records the arrival locally; verificaUnidad clears
                    								// it with estaProximo(false).
                    								ope.estaProximo(true);
                    								//aLERTA DIALOG SALE UN MENSASJE
            										AlertDialog.Builder blg=new AlertDialog.Builder(Home2.this);
            										// The dialog cannot be dismissed without Aceptar,
            										// which opens the assigned service through
            										// veAServicio.
            										blg.setTitle("Te encuentras en domicilio").setMessage("Ahora estas en el domciilio del cliente ve a asignados.").setCancelable(false).setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
            											@Override
            											public void onClick(DialogInterface dialog, int id) {
            												dialog.cancel();
            												veAServicio();
            												
            											}
            										});
            										AlertDialog alg=blg.create();
            										alg.show();
                    								
                    								//Marcar como proximo el servicio en localDB
                    								OperadoresSQLite osq=new OperadoresSQLite(Home2.this);
                    								osq.marcaAbordo(1, s);
                    								osq.cerrar();
                    								
                    								
                    							}
                								}catch(Exception e){
                									// A failed arrival check is only reported; the
                									// on-board update below still runs for this fix.
                									cbxLog.reportaIncidencia(e,"Error domicilio proximo");
                									e.printStackTrace();
                								}
            							}
            							
            								try{
        										// Both calls share one try, so an exception in
        										// abordoServicio also skips saving the coordinate
        										// for this fix.
        										am.abordoServicio(Home2.this, unidad, operador,location);
        										funciones.guardaCordenada(unidad,location.getLatitude()+"",""+location.getLongitude());
        									}catch(Exception e){
        										cbxLog.reportaIncidencia(e,"El error mas comun segun la consola de google abordo servicio y guardaCoordenada home2.java linea 116");
        										e.printStackTrace();
        									}
            				           // Passing false refreshes the message icon and count
            				           // without showing the unread dialog on every fix.
            				           chechaNotificacionesPendientes(false);
            				        }else{
    									AlertDialog.Builder blg=new AlertDialog.Builder(Home2.this);
    									blg.setTitle("Sesión caducada").setMessage("Su sesión ha caducado haga login nuevamente.").setCancelable(false).setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
    										@Override
    										public void onClick(DialogInterface dialog, int id) {
    											dialog.cancel();
    											hazLogout();
    										}
    									});
    									AlertDialog alg=blg.create();
    									alg.show();	
    									
    								}
            				        // Closed on both branches; in the logout branch hazLogout runs
            				        // later, when Aceptar is tapped.
            				        ope.cerrar();
            				    }
            				
            				}
            				
            	
            }
        };
        
        ReceiverPositioningAlarm.setOnNewLocationListener(onNewLocationListener);
		
        startService(new Intent(Home2.this, SrvPositioning.class));
        
        if (savedInstanceState == null) {
        	FragmentHome3();
        	
        	tieneHorario();
        }
        
        //--- Mensaje de servicio abierto colgado---//
        AlertDialog.Builder builderColgados=new AlertDialog.Builder(this);
		// Built once here and shown by veACerrarServicio. Aceptar opens FragmentFinServicio with
		// menu_option 3 and the stored service id.
		builderColgados.setTitle("Servicio abierto").setMessage("Tiene un servicio abierto, debe cerrarlo.").setCancelable(false).setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				int position=3;
		        
		        Bundle args = new Bundle();
		        args.putInt("menu_option", position);
		        args.putInt("ddonde", ddonde);
		        args.putString("unidad", unidad);
		        args.putString("operador", operador);
		        args.putString("servicio", idServicioACerrar);

		        Fragment fragment = new FragmentFinServicio();
		        fragment.setArguments(args);

		        FragmentManager fragmentManager = getSupportFragmentManager();
		        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
				
			}
		});
		alertColgados=builderColgados.create();
		
		
		// On first launch this can show the unread dialog; onResume's call then finds
		// enFragmentMensajes true and shows no second one.
		chechaNotificacionesPendientes(true);
		
	 	//CHECA LA CONECTIVIDAD CADA 10 SEGUNDOS
		Handler uiHandlerAsignacion = new Handler();
		
		Runnable runMethodAsignacion=new Runnable() {
			@Override
			public void run() {
				pruebaInternet();
			}
		};

		// The Runnable runs on the Handler created on the UI thread, so pruebaInternet can update
		// views and show toasts.
		timerConectividad=new UITimer(uiHandlerAsignacion, runMethodAsignacion, 10000);
		timerConectividad.start();
		
    } /////Fin de oncreate
    
    /**
     * Speaks only on state changes. While online, it uploads every locally finished service and
     * then opens any service that assigned marked for closing.
     */
    private void pruebaInternet(){
		if(conectadoInternet()){
			if(!conectado){
				habla("Se recupero la conexion a internet.");
				conectado=true;
				Log.i("verificainternet", "Se recupero internet");
				
			}
			try{
				osq=new OperadoresSQLite(Home2.this);
	      		if(osq.pendientes()){
	      			String[][] pendientes=osq.DamePendientes();
	      			if(pendientes!=null){
	      				for(int x=0;x<pendientes.length;x++){
	      					// Column 1 holds the service id and columns 2 to 19 go to confirmaFin
	      					// in order, so each row needs at least 20 columns.
	      					String servicio=pendientes[x][1];
	      					//INICIA LA ACTIVIDAD
	      					funciones.notificaSincronizacion(servicio, "1");
	      					
	      					String[][] dataGL=osq.dameCoordenadasServicio(servicio);
	      					//INSERTA LAS COORDENADAS
	      					int rs=funciones.sincroniza(servicio, dataGL);
	      					
	      					// Local coordinates and cache are deleted, and abordo reset to 0,0,
	      					// only after both sincroniza and confirmaFin return 1.
	      					if(rs==1){
	      						//INSERTA EL RESTO LEE DESDE WS
	      						int res=funciones.confirmaFin(servicio, pendientes[x][2], pendientes[x][3], pendientes[x][4], pendientes[x][5], pendientes[x][6], pendientes[x][7], pendientes[x][8], pendientes[x][9], pendientes[x][10], pendientes[x][11], pendientes[x][12], pendientes[x][13], pendientes[x][14], pendientes[x][15], pendientes[x][16], pendientes[x][17], pendientes[x][18], pendientes[x][19]);
	      						if(res==1){
	      							osq.eliminaCorrdenadasServicio(servicio);
	      							osq.eliminacache(servicio);
	      							osq.marcaAbordo(0, 0);
	      							//INSERTAMOS LA FINALIZACION
	      							funciones.notificaSincronizacion(servicio, "2");
	      						}
	      					}
	      				}
	      			}
	      		}
	      		//Lanza el siguiente que fue marcado con finalizar desde asignados
	      		String algundsCerrado=osq.dsPendiente();
	      		// An empty string or "0" from dsPendiente means nothing is waiting to be closed.
	      		if(!algundsCerrado.equals("") && !algundsCerrado.equals("0")){
	      			Log.i("GCoordenada", "Encontramos un pendiente de cerrar intentamos lanzarlo: "+algundsCerrado);
	      			osq.atendiendo(algundsCerrado);
	      			osq.cerrar();
	      			// The database is closed before the fragment is opened.
	      			cierrapendiente(algundsCerrado);
	      		}else{
	      			Log.i("GCoordenada", "Revisamos por pendientes de cerrar pero no encontramos nada: "+algundsCerrado);
	      		}
	      		osq.cerrar();
			}catch(Exception e){
				// Any exception only closes the connection; the connectivity state already updated
				// above is kept.
				if(this.osq!=null){
					this.osq.cerrar();
				}
			}
			Log.i("verificainternet", "Actualmente conectado");
		}else{
			if(conectado){
				habla("Se ha perdido la conexion a internet.");
				conectado=false;
				Log.i("verificainternet", "Perdimos la conexion");
			}
			Log.i("verificainternet", "Actualmente no conectado");
		}
    }
    
    /**
     * Opens FragmentEnServicio with the pending id under "servicioPendiente"; if the transaction
     * throws, a toast tells the driver to close it from assigned.
     */
    private void cierrapendiente(String servicio){
		try{
			//FragmentEnServicio
			Bundle args = new Bundle();
			args.putInt("ddonde", ddonde);
			args.putString("unidad", unidad);
			args.putString("operador", operador);
			args.putString("servicioPendiente", servicio);
			
			Fragment fragment = new FragmentEnServicio();
			fragment.setArguments(args);

			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		}catch(Exception e){
			Toast.makeText(getApplicationContext(), "Tienes un servicio pendiente por cerrar ve a asignados se cerrara con las coordenadas de cierre no las actuales.", Toast.LENGTH_LONG).show();
		}
	}

  //Mensajes por hablar
  	private void habla(String mensaje){
		
		toSpeak=mensaje;
		// Each call shuts down the previous engine and builds a new one.
		if(ttobj!=null) ttobj.shutdown();
		// Speech happens in onInit and reads toSpeak at that moment, so a second call before init
		// speaks only the newer text; QUEUE_FLUSH drops anything still queued.
		ttobj=new TextToSpeech(getApplicationContext(),new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR && ttobj != null){
					ttobj.setLanguage(Locale.getDefault());
					ttobj.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null);
				}
			}
		});	    
  	}
  	
  	public boolean conectadoInternet(){
		boolean r=false;
		if(checaConexion.verificaConexion()){
			r=true;
		}
		
		return r;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Kept so chechaNotificacionesPendientes can change item 1's icon; it stays null until the
    	// menu is first prepared.
    	this.menu=menu;
    	MenuItem item=menu.getItem(0);
    	
    	item.setVisible(false);
    	
		osq=new OperadoresSQLite(this);
		//Obtenemos si tiene o no T3
		try{
			// A buscaT3 result of 2 marks the unit as not at home locally, any other result marks
			// it at home; a thrown exception leaves the flag unchanged.
			if(funciones.buscaT3(unidad)==2){
				//NO TIENE T3 GUARDAMOS EL VALOR
				osq.noEstaEnHome();
			}else{
				//TIENE T3
				osq.estaEnHome();
			}
		}catch(Exception e){
			
		}
		osq.cerrar();
    	
		// Runs on every menu preparation, with the dialog allowed.
		chechaNotificacionesPendientes(true);
		
    	return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Cleared first because any handled item leaves the current fragment.
		enFragmentCierre=false;
		enFragmentMensajes=false;

		boolean continuar=false;
		
		if(!checaConexion.verificaConexion()){
			Toast.makeText(getApplicationContext(), "Se ha perdido la comunicacion con internet intenta mas tarde.", Toast.LENGTH_SHORT).show();
			// Returning true consumes the click, so nothing happens while offline.
			return true;
		}else{
			// When tieneHorario is false it has already shown its dialog, and the click is
			// reported as unhandled.
			if(tieneHorario()){
				continuar=true;
			}
		}
		
		if(continuar){
	    	
	        switch (item.getItemId()) {
	        case android.R.id.home:
	        	getSupportActionBar().setSubtitle(null); 
	        	try{
	        		// An exception here is ignored so the home screen still opens.
	        		verificaUnidad();
	        	}catch(Exception e){
	        		
	        	}

	    		FragmentHome3();
				break;
	        case R.id.itemLogout:
	        	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    		builder.setTitle("Cerrar Sesión").setMessage("¿Realmente quiere salir de su sesión?").setCancelable(true).setPositiveButton("Si", new DialogInterface.OnClickListener(){
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    				hazLogout();
	    			}
	    		}).setNegativeButton("No", new DialogInterface.OnClickListener(){
	    			@Override
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    			}
	    		});

	    		AlertDialog alert=builder.create();
	    		alert.show();
	    		
	            break;
	        
	        default:
	            return super.onOptionsItemSelected(item);
	        }
		}else{
			return false;
		}
        
        return true;
    }
    
    @Override
    public void onDestroy() {
    	Log.i("APP","DESTRUIDA");
    	
    	//Quito de la lista que estoy disponible
		osq=new OperadoresSQLite(this);
    	osq.noEstaEnHome();
    	osq.cerrar();
    	
    	timerConectividad.stop();
    	timerConectividad=null;
    	if(ttobj!=null) ttobj.shutdown();
    	
    	stopService(new Intent(Home2.this,SrvPositioning.class));
        super.onDestroy();
    }
    
    public void verificaUnidad(){
    	OperadoresSQLite ope=null;
    	if(funciones.tienePendientes(unidad)==-1){//Cierre porque no tiene servicios pendientes
    		try{
				ope=new OperadoresSQLite(Home2.this);
				if(ope.estaProximo()){
				}
				ope.cerrar();
			}catch(Exception e){
				if(ope!=null){
					ope.cerrar();
				}
				
			}
    	}else{//Continua
    		try{
    			ope=new OperadoresSQLite(Home2.this);
    			ope.estaProximo(false);
    			ope.cerrar();
      		}catch(Exception e){
      			if(ope!=null){
    				ope.cerrar();
    			}
      		}
    	}
    }
    
    @Override
	public void onResume() {
        super.onResume();
        // Also runs on the first start right after onCreate's own check.
        chechaNotificacionesPendientes(true);
    }

    
    /**
     * Clears both fragment flags, shows FragmentHome3 and uses title index 0.
     */
    private void FragmentHome3(){
    	enFragmentCierre=false;
		enFragmentMensajes=false;
    	
    	Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);

		Fragment fragment = new FragmentHome3();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

		setTitle(mPlanetTitles[0]);
    }
    
    private void fragmentMensajes(){
    	enFragmentCierre=false;
		// Set to true so chechaNotificacionesPendientes does not offer the unread dialog while
		// messages are shown.
		enFragmentMensajes=true;
    	
    	Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);

		Fragment fragment = new FragmentMensajes();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

		setTitle(mPlanetTitles[0]);
    }

    private void fragmentPerfil(){
    }

    private void veACerrarServicio(int servicio){
    	enFragmentCierre=true;
		enFragmentMensajes=false;
    	// Stored as text for the open-service dialog, which reads it when Aceptar is tapped.
    	idServicioACerrar=servicio+"";
    	int position=3;
    	setTitle(mPlanetTitles[position]); 
    	alertColgados.show();
    }
    
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * With a local notification it swaps item 1's icon once the menu is ready and may offer the
     * dialog. Otherwise it asks the web service and stores the count, or 0, locally. A first call
     * with 3 server messages therefore stores 3, and a later call reacts to them.
     */
    public void chechaNotificacionesPendientes(boolean mostrarAlert){
    	OperadoresSQLite osq=new OperadoresSQLite(this);
    	if(osq.hayNotificacion()){
    		if(menu!=null){
    			//Si hay menu
        		menu.getItem(1).setIcon(R.drawable.ic_message_2);
        	}
    		if(!enFragmentMensajes && mostrarAlert){
    			// Set before showing, so overlapping calls cannot stack dialogs; "No" resets it.
    			enFragmentMensajes=true;
        		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
            	builder.setTitle("Mensajes sin leer").setMessage("Tiene mensajes sin leer. ¿Quiere leerlos ahora?").setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
                		fragmentMensajes();
                		dialog.cancel();
        			}
        		}).setNegativeButton("No", new DialogInterface.OnClickListener(){
        			@Override
        			public void onClick(DialogInterface dialog, int id) {
        				dialog.cancel();
        				enFragmentMensajes=false;
        			}
        		});

        		AlertDialog alert=builder.create();
        		alert.show();
        		
        	}
    	}else{
    		//Consultamos los mensajes en el servicio web
    		OperadoresSQLite osq2=new OperadoresSQLite(this);
    		dsw.parsea(funciones.obtenMensajes(unidad));
    		if(dsw.ndatos>0){
    			osq2.marcaNotificacion(dsw.ndatos);
    		}else{
    			osq2.marcaNotificacion(0);
    		}
    		osq2.cerrar();
    	}
    	osq.cerrar();
    }

    /**
     * Logs out locally, calls hazT3 and clears the operator's token on the server. It then stops
     * positioning and returns to MainActivity, finishing this screen.
     */
    public void hazLogout(){
    	OperadoresSQLite ope=new OperadoresSQLite(this);
    	ope.logout();
    	ope.cerrar();
    	
    	funciones.hazT3(unidad);
    	
    	//Se escapan las comillas para no romper la consulta
    	String idOperador=operador==null ? null : operador.replace("'", "''");
    	String sql="UPDATE sih_op SET token='' WHERE id='"+idOperador+"'";
		ServicioWeb sw=new ServicioWeb(ddonde);
		sw.insert(sql);
    	
    	stopService(new Intent(this,SrvPositioning.class));

    	Intent act=new Intent(this, MainActivity.class);
    	startActivity(act);
    	finish();
    }
    
    /**
     * Toggles the unit between active and inactive. A buscaT3 result of 2 tries hazRT3, where 1
     * restarts positioning. Otherwise hazT3 is tried only when no service is open, and its result
     * 2 stops positioning. Unlisted result codes show no toast.
     */
    public void checaActivoInactivo(MenuItem it) {  
		String msg="";
		
		if(funciones.buscaT3(unidad)==2){//OFFLINE
			int resultado = funciones.hazRT3(unidad);
			if(resultado==0){
				msg="Error en la operación";
			}else if(resultado==1){
				startService(new Intent(this, SrvPositioning.class));
				Log.i("SrvPositining", "Inicio el servicio localización temporizado");
				it.setIcon(R.drawable.activo);
				//Pone disponible porque esta en linea
				osq=new OperadoresSQLite(this);
				osq.estaEnHome();
				osq.cerrar();
				
				
				msg="Ahora está activo o en labores";
			}else if(resultado==2){
				msg="Esta unidad no tiene T3";
			}else if(resultado==3){
				msg="No puede realizar RT3";
			}
		}else{
			if(!tieneServicioAbierto()){
				int resultado = funciones.hazT3(unidad);
				if(resultado==0){
					msg="Error en la operación";
				}else if(resultado==1){
					msg="Esta unidad ya tiene T3";
				}else if(resultado==2){
					stopService(new Intent(this, SrvPositioning.class));
					Log.i("SrvPositining", "Detengo el servicio localización temporizado");
					it.setIcon(R.drawable.inactivo);
					//Quito de la lista que estoy disponible
					osq=new OperadoresSQLite(this);
					osq.noEstaEnHome();
					osq.cerrar();
					
					msg="Ahora está inactivo o fuera de labores";
				}else if(resultado==3){
					msg="No puede realizar T3";
				}				
			}else{
				//Mensaje de no puede cambiar a offline
				msg="No puede cambiar a inactivo. Tiene un servicio pendiente.";
			}
		}
		if(!msg.equals("")){
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * True when any assigned row has column 15 equal to "10", "11" or "21", or when
     * misPendientesTeletech returns any row; the loop keeps going after a match without changing
     * the result.
     */
    public boolean tieneServicioAbierto(){
    	boolean tiene=false;
    	String texto=funciones.misAsignados(unidad);
		dsw.parsea(texto);
		
		if(dsw.ndatos>0){
			for(int i=0;i<dsw.ndatos;i++){
				if(dsw.datos[i][15].equals("10") || dsw.datos[i][15].equals("11") || dsw.datos[i][15].equals("21")){
					tiene=true;
				}
			}
    	}
    	
    	texto=funciones.misPendientesTeletech(unidad);
    	dsw.parsea(texto);
    	
    	if(dsw.ndatos>0){
    		tiene=true;
    	}

    	return tiene;
    }
    
    /**
     * Uses only the first assigned row and does nothing when there are none. Column 15 "11" or
     * "21" opens FragmentDesaforo when column 16 is above 0, otherwise FragmentEnServicio. Any
     * other value opens FragmentMapaServicio.
     */
    public void veAServicio(){
    	int opcion=0;
    	
    	Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		
		String texto=funciones.misAsignados(unidad);
		dsw.parsea(texto);
		
		if(dsw.ndatos>0){
			getSupportActionBar().setSubtitle(dsw.datos[ opcion ][0]);
    		
			Fragment fragment;
			if(dsw.datos[ opcion ][15].equals("11") || dsw.datos[ opcion ][15].equals("21")){
				args.putString("servicio", dsw.datos[opcion][0]);
				
				//Verifico si es desafore alestar o no
				if(Integer.parseInt(dsw.datos[ opcion ][16])>0){
					fragment=new FragmentDesaforo();
				}else{
					if(dsw.datos[ opcion ][17].equals("1")){
						args.putString("tServicio", "pickups");
					}
					fragment = new FragmentEnServicio();
				}
			}else{
				fragment = new FragmentMapaServicio();
			}
			
			fragment.setArguments(args);
    		FragmentManager fragmentManager = getSupportFragmentManager();
    		
    		//Verificamos que el fragmentMap no este
    		Fragment fMap=fragmentManager.findFragmentByTag("FragmentMapaServicio");
    		if(fMap!=null && fMap.isVisible()) {
    			fMap.getView().findViewById(R.id.btnMapaCliente).setVisibility(View.VISIBLE);
    			fMap.getView().findViewById(R.id.btnMapaWaze).setVisibility(View.GONE);
    		}else{
    			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();	
    		}
			
		}
    }
    
    /**
     * Returns false only when a row exists and its first column equals "0", after showing the
     * schedule dialog; no rows or any other value count as having a schedule. onCreate calls it
     * just for the dialog.
     */
    public boolean tieneHorario(){
    	boolean tiene=false;
    	ServicioWeb sw=new ServicioWeb(ddonde);
    	//Se escapan las comillas para no romper la consulta
    	String idOperador=operador==null ? null : operador.replace("'", "''");
		String txt=sw.select("SELECT horario FROM sih_op WHERE id='"+idOperador+"'");
		dsw.parsea(txt);
		if(dsw.ndatos>0 && dsw.datos[0][0].equals("0")){
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
    		builder.setTitle("Horario").setMessage("No ha indicado su horario de trabajo, indíquelo para poder continuar.").setCancelable(false).setNeutralButton("Aceptar", new DialogInterface.OnClickListener(){
    			@Override
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				
    				//Fragment Perfil
    				fragmentPerfil();
    			}
    		});
    		AlertDialog alert = builder.create();
	        alert.show();
		}else{
			tiene=true;
		}
		return tiene;
    }
    
    /**
     * Parses today's yyMMdd text as an int, so six digits always fit; a year with a leading zero
     * gives a five-digit number.
     */
    public int fechaActual(){
  		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd", Locale.getDefault());
  				Date date = new Date();
  				String fecha=dateFormat.format(date);
  		return Integer.parseInt(fecha);
  	}
    
    @Override
    public void onBackPressed() {
    	//Se ignora el boton atras
    }
}
