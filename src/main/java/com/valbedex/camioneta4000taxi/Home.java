/*
 * Main screen after login, made of a navigation drawer over a content frame that holds fragments.
 * onCreate reads ddonde, unidad and operador from the launching intent, marks the home state in
 * the local database, broadcasts the positioning alarm action and registers a location listener.
 * On each fix, that listener checks whether the session has expired by today's date; if not, it
 * saves the coordinate, switches to the service-closing fragment when one is pending, and looks
 * for pending notifications. onDestroy undoes the home mark and stops the positioning service.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Home extends ActionBarActivity {

	private String[] mPlanetTitles;
	private OperadoresSQLite osq;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	private ListView mDrawerList;

	private CharSequence mTitle;
	/**
	 * These are static, so each new Home overwrites them for every instance and for listeners
	 * created earlier.
	 */
	private static String unidad;
	private int ddonde;
	private static String operador;
	private AlertDialog alertColgados;
	private MainCore funciones;
	private AuxMethods am;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home_menu);
		// The launching intent must carry extras with "ddonde"; unidad and operador are read from
		// it too.
		ddonde = getIntent().getExtras().getInt("ddonde");
		unidad = getIntent().getStringExtra("unidad");
		operador = getIntent().getStringExtra("operador");
		am = new AuxMethods(ddonde);
		funciones = new MainCore(ddonde);
		osq = new OperadoresSQLite(this);
		// This is paired with noEstaEnHome in onDestroy.
		osq.estaEnHome();
		mTitle = getTitle();
		mPlanetTitles = getResources().getStringArray(R.array.menu_options);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.menu_item, mPlanetTitles));

		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu runs
		// again.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
				ActivityCompat.invalidateOptionsMenu(Home.this);
			}

			public void onDrawerOpened(View drawerView) {
				ActivityCompat.invalidateOptionsMenu(Home.this);

			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		
		Log.i("SrvPositioning","llamada en Home");
		Intent intentToFire = new Intent("com.valbedex.camioneta4000taxi.ReceiverPositioningAlarm");
		sendBroadcast(intentToFire);
		
		OnNewLocationListener onNewLocationListener=new OnNewLocationListener() {
			@Override
			public void onNewLocationReceived(Location location) {
				Log.i("Home", "lat="+location.getLatitude()+",lon="+location.getLongitude());
				OperadoresSQLite ope=new OperadoresSQLite(Home.this);
				// The date is passed as a six-digit yyMMdd integer from fechaActual; a true result
				// means the session has expired.
				boolean expira=ope.horaDelTD(fechaActual());
				if(!expira){
					am.abordoServicio(Home.this, unidad, operador, location);
					funciones.guardaCordenada(unidad, ""+location.getLatitude(), ""+location.getLongitude());
					// A positive return is taken as an open service id and is passed on to the
					// closing fragment as a string.
					int servicio=funciones.hayColgados(unidad);
					if(servicio>0)
						veACerrarServicio(servicio);
					chechaNotificacionesPendientes();
				}else{
					// The expiry dialog can't be dismissed except through its button, and that
					// button logs out.
					AlertDialog.Builder blg=new AlertDialog.Builder(Home.this);
					blg.setTitle("Sesión caducada")
					.setMessage("Su sesión ha caducado haga login nuevamente.")
					.setCancelable(false)
					.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int id) {							
							dialog.cancel();
							hazLogout();
						}
					});
					AlertDialog alg=blg.create();
					alg.show();
				}
				ope.cerrar();
			}
		};
		// Registered through a static setter, so the most recently created Home receives the
		// fixes.
		ReceiverPositioningAlarm.setOnNewLocationListener(onNewLocationListener);
		// Runs only on first creation, not when the activity is recreated from saved state.
		if (savedInstanceState == null) 
			selectItem(0);
		AlertDialog.Builder builderColgados=new AlertDialog.Builder(this);
		builderColgados.setTitle("Servicio abierto")
			.setMessage("Tiene un servicio abierto, debe cerrarlo.")
			.setCancelable(true)
			.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int id) {							
					dialog.cancel();
				}
			});	
		alertColgados=builderColgados.create();
		// Also checked at creation, so pending notifications show before any location arrives.
		chechaNotificacionesPendientes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	private void selectItem(int position) {
	}
	private void veACerrarServicio(int servicio){
		// Index 3 selects both the drawer row and the title from menu_options.
		int position=3;
		Bundle args = new Bundle();
		args.putInt("menu_option", position);
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		args.putString("servicio", ""+servicio);
		Fragment fragment = new FragmentFinServicio();
				fragment.setArguments(args);
		
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		mDrawerList.setItemChecked(position, true);
		setTitle(mPlanetTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
		alertColgados.show();
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void chechaNotificacionesPendientes(){
		if (osq.hayNotificacion()){
			// Index 0 is the notifications entry in the drawer and the title array.
			int position=0;
			mDrawerList.setItemChecked(position, true);
			setTitle(mPlanetTitles[position]);
			Bundle args=new Bundle();
			args.putInt("ddonde", ddonde);
			args.putString("unidad", unidad);
			args.putString("operador", operador);
			Fragment fragment=new FragmentNotificaciones();
			fragment.setArguments(args);
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	public void onDestroy() {
		Log.i("APP", "DESTRUIDA");
		osq.noEstaEnHome();
		osq.cerrar();
		// Positioning stops along with the screen, so fixes are not collected after it is gone.
		stopService(new Intent(this, SrvPositioning.class));
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		chechaNotificacionesPendientes();
	}
	
	/**
	 * Clears the login, stops positioning, then returns to MainActivity and finishes this screen
	 * so it is not left underneath.
	 */
	public void hazLogout(){
		OperadoresSQLite ope=new OperadoresSQLite(this);
		ope.logout();
		ope.cerrar();
		stopService(new Intent(this, SrvPositioning.class));
		Intent act= new Intent(this,MainActivity.class);
		startActivity(act);
		finish();
	}
	
	@Override
	 public void onBackPressed() {}	
	
	public int fechaActual(){
		// A format of two-digit year, month and day gives only digits, so parseInt succeeds, and
		// later days compare larger within one century.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd",Locale.getDefault());
		String fecha=sdf.format(new Date());
		return Integer.parseInt(fecha);
	}
}
