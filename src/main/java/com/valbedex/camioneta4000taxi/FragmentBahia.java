/*
 * Lets the user pick a company and then fill in and save a service record for it. onCreateView
 * reads the unidad, operador and ddonde arguments, builds the helpers and opens a company picker.
 * Picking a company runs creaPantalla, which builds the extra per-company fields, the payment
 * spinner and the ticket field, and wires the save button. Cancelling the picker, failing a
 * connectivity or GPS check, or a successful save all return to FragmentHome3 through irAHome. The
 * dsw parser is reused for every query, so its ndatos and datos must be read right after each
 * parsea call and before the next one.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FragmentBahia extends Fragment {
	
	/**
	 * Kept so that creaPantalla and the listeners can look up views after onCreateView has
	 * returned.
	 */
	View rootView;
	
	String unidad, operador;
	
	LogApp cbxlog = new LogApp();
	EditText etBahiaTicket;
	EditText etBahiaFechaT;
	EditText[] etBahiaX;
	Spinner spBahiaNO;
	Button btnBahiaG;
	
	/**
	 * ddonde is passed to every helper constructor and back to the home fragment; cualEmpresa is
	 * the index of the row chosen in the company picker.
	 */
	int ddonde, cualEmpresa;
	
	MainCore mc;
	ServicioWeb sw;
	AuxMethods am;
	DatosSW dsw = new DatosSW();
	
	/**
	 * fp starts as "1" and is replaced by the payment id chosen in spinFP; idFps[k] holds the id
	 * shown at spinner position k.
	 */
	String empresa, fp = "1", idFps[];
	String[] empresasDes;
	int[] empresasId;
	/**
	 * Stays null until the chosen company returns extra fields; column 0 of each row is the label
	 * and column 1 is sent back alongside the typed value.
	 */
	String[][] adicionales = null;
	
	Spinner spinFP;
	
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState ){
		
		rootView = inflater.inflate(R.layout.fragment_bahia, container, false);
		unidad = getArguments().getString("unidad");
		operador = getArguments().getString("operador");
		
		ddonde =  getArguments().getInt("ddonde");
		
		// The helpers must exist before muestraComboEmpresas, because it queries mc.
		mc = new MainCore( ddonde );
		sw = new ServicioWeb( ddonde );
		am = new AuxMethods( ddonde );
		
		// The rest of the form is built only once a company is picked from this dialog.
		muestraComboEmpresas();
		
		return rootView;
	}

	
	public void creaPantalla(){
		
		// Loads the chosen company's extra fields; each row later becomes one labelled input.
		dsw.parsea( mc.adicionalesEmpresa( empresa ));
		
		Log.i( "BAHIA", "Empresa bahia:" + empresa );
		// Company id "128" hides the occupants row and every other id shows it; no is still read
		// from spBahiaNO in both cases.
		if( empresa.equals( "128" )){
			((LinearLayout)rootView.findViewById(R.id.lyBahiaNO)).setVisibility( View.GONE );
			Log.i( "BAHIA", "Ocultamos campos de ocupantes" );
		}else{
			((LinearLayout)rootView.findViewById(R.id.lyBahiaNO)).setVisibility( View.VISIBLE );
			Log.i( "BAHIA", "Visibles campos de ocupantes" );
		}
		
		if( dsw.ndatos > 0 ){
			// Taken before the payment query below reuses dsw.
			adicionales = dsw.datos;
			
			LinearLayout ly = ( LinearLayout )rootView.findViewById(R.id.lyBahia1);
			ly.setVisibility( View.VISIBLE );
			
			LayoutInflater layoutInflater = getActivity().getLayoutInflater();
	
			TextView tvBahiaX;
		
			// Index k of etBahiaX matches row k of adicionales, so the save loop can pair each
			// input with its row.
			etBahiaX = new EditText[ dsw.ndatos ];
		
			for( int k = 0; k < dsw.ndatos; k ++ ){
				// Each row is inflated without being attached, then added to ly explicitly.
				View view = layoutInflater.inflate( R.layout.fragment_bahia_adicional, ly, false );
			
				tvBahiaX = ( TextView )view.findViewById( R.id.tvBahiaX );
				etBahiaX[ k ] = ( EditText )view.findViewById( R.id.etBahiaX );
				tvBahiaX.setText( "" + dsw.datos[ k ][ 0 ] + ": ");
			
				ly.addView( view );
			}
		
		}	
		
		//FORMAS DE PAGO
		dsw.parsea( sw.select( "SELECT id, no FROM call_fp WHERE ac='1' " ));
		spinFP = ( Spinner )rootView.findViewById( R.id.spBahiaFormaPago );
		
		if( dsw.ndatos > 0 ){
			// Positions line up with the spinner: position k shows datos[k][1] and maps to the id
			// datos[k][0].
			idFps = new String[ dsw.ndatos ];
			ArrayList<String> fps = new ArrayList<String>();
			for( int k = 0; k < dsw.ndatos; k ++ ){
				idFps[ k ] = dsw.datos[ k ][ 0 ];
				fps.add( dsw.datos[ k ][ 1 ]);
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_dropdown_item,
	                   	fps );
			
			spinFP.setAdapter( adapter );
			spinFP.setSelection( 0 );
		}	
		
		spinFP.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			public void onItemSelected ( AdapterView<?> parent, View view, int pos, long id ){
				
				// Payment id "1" refreshes the ticket with obtenTK(0) and shows the ticket row;
				// any other id clears the ticket and hides the row.
				fp = idFps[ pos ];
				
				if( fp.equals( "1" )){
					obtenTK( 0 );
					rootView.findViewById( R.id.lyBahiaTicket ).setVisibility( View.VISIBLE );
				}else{
					etBahiaTicket.setText( "" );
					rootView.findViewById( R.id.lyBahiaTicket ).setVisibility( View.GONE );
				}
				
			}
			
			public void onNothingSelected ( AdapterView< ? > parent ){}
		});
		
		//FIN FP
		
		( ( LinearLayout )rootView.findViewById(R.id.lyBahia2)).setVisibility( View.VISIBLE );
		
		etBahiaTicket= ( EditText )rootView.findViewById( R.id.etBahiaTicket );
		etBahiaFechaT = ( EditText )rootView.findViewById( R.id.etBahiaFechaT );
		spBahiaNO = ( Spinner )rootView.findViewById( R.id.spBahiaNO );
		btnBahiaG = ( Button )rootView.findViewById( R.id.btnBahiaG );

		// TYPE_NULL keeps the keyboard away, so the date is set only by dialogoFecha. Both focus
		// and click open it, because the first tap only gives focus.
		etBahiaFechaT.setInputType( InputType.TYPE_NULL );
		etBahiaFechaT.setOnFocusChangeListener( new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange( View v, boolean hasFocus ){
				if( hasFocus )
					dialogoFecha();
			}
		});
	
		etBahiaFechaT.setOnClickListener( new View.OnClickListener(){
			public void onClick( View arg0 ){
				dialogoFecha();
			}
		});
		
		etBahiaFechaT.setVisibility( View.GONE );
		btnBahiaG.setVisibility( View.VISIBLE );
		
		btnBahiaG.setOnClickListener( new View.OnClickListener(){
			public void onClick( View v ){
				
				Conectividad checaConexion = new Conectividad( getActivity());
				
				// Either Wi-Fi or mobile data is enough; with neither, Dialogo sends the user home
				// once they accept.
				if( !( checaConexion.conectadoWifi() || checaConexion.conectadoRedMovil() ) ){
					
					Dialogo( "Conexión a Internet", "Debe estar conectado a internet para poder usar esta aplicación." );
					
				}else{				
					LocationManager manager = ( LocationManager )getActivity().getSystemService( Context.LOCATION_SERVICE );
						
					if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ){
						
						Dialogo( "GPS", "El GPS o servicios de localización deben estar activados para usar esta aplicación." );
							
					}else{
						
						String msg = "";
						//VALIDAR
						
						String[][] adis = null;
						
						// Each adis row holds the untrimmed typed value plus column 1 of the
						// matching row; a value that is blank after trimming sets msg.
						if( adicionales != null && adicionales.length > 0 ){					
							adis = new String[ adicionales.length ][ 2 ];
							for( int i = 0; i < adicionales.length; i ++ ){
								adis[ i ][ 0 ] = etBahiaX[ i ].getText().toString();
								adis[ i ][ 1 ] = adicionales[ i ][ 1 ];
								if( etBahiaX[ i ].getText().toString().trim().equals( "" ))
									msg = "Todos los campos son necesarios.";
							}
						}
						
						// valida 1 keeps whatever ticket is typed in when the query returns no
						// rows, rather than clearing it.
						obtenTK( 1 ); //Se vuelve a obtener el ticket antes de guardar.
						
						String tk = etBahiaTicket.getText().toString();
						String fe = etBahiaFechaT.getText().toString();
						// The selected id plus one, sent as text; for example, id 0 gives "1".
						String no = ( spBahiaNO.getSelectedItemId() + 1 ) + ""; 
						
						// The ticket is required only when the payment id is "1"; the extra fields
						// are always required.
						if( !msg.equals( "" ) || ( fp.equals( "1" ) && tk.equals( "" ) ))
							msg = "Todos los campos son necesarios.";
						else{
							
							LocalizadorHome localizador = new LocalizadorHome( getActivity() );
							// Takes the last known fix and stops the locator at once; with no fix,
							// the toast is shown and the save is abandoned.
							Location loc = localizador.getUltimaUbicacion();
							localizador.detener();
							if( loc == null ){
								Toast.makeText( getActivity(), "NO SE PUDO OBTENER LA UBICACIÓN ACTUAL, VERIFIQUE GPS, ESPERE O TRATE DESDE OTRO LUGAR.", Toast.LENGTH_LONG ).show();
								return;
							}
							
							// Up to five geocoder results, or null if the lookup threw; Direccion
							// is built from whatever came back.
							List<Address> adr = getDireccion( loc.getLatitude(), loc.getLongitude() );
							Direccion dir = new Direccion( adr );
							
							// The colonia id is looked up within the delegation id found first.
							String iDel = am.idDelegacion( dir.getDelegacion() );
							String iCol = am.idColonia( iDel, dir.getColonia());
							
							int res = mc.guardaBahia( unidad, loc.getLatitude() + "", loc.getLongitude()+ "",
													  empresa, tk, fe, iCol, iDel, dir.getColonia(),
													  dir.getDelegacion(), no, fp, adis );
							
							// A positive result means saved and goes home; -1 means the ticket
							// already exists, -2 means two services are already assigned, and any
							// other value is reported as an error.
							if( res > 0 ){
								msg = "Se guardó el servicio.";
								irAHome();
							}else if( res == -1 )
								msg = "El Ticket ya existe.";
							else if ( res == -2 )
								msg = "No se guardó. Ya tiene dos servicios asignados.";
							else
								msg = "Ocurrió un error al guardar el servicio."; 
								
						}
						
						
						// Only validation or save messages reach here; the missing-location case
						// has already returned.
						if( !msg.equals( "" )){
							Toast.makeText( getActivity(), msg, Toast.LENGTH_SHORT ).show();
						}
					}
				}
			}
		});

	}
	
	/**
	 * Copies the first row's ticket into the field and locks it, or unlocks it when that ticket is
	 * empty. With no rows, valida 0 clears and unlocks the field, while valida 1 leaves it as it
	 * is.
	 */
	private void obtenTK( int valida ){
		
		dsw.parsea( mc.getTicket( empresa ));
		
		if( dsw.ndatos > 0 ){
			etBahiaTicket.setText( dsw.datos[ 0 ][ 0 ] );
			if( dsw.datos[ 0 ][ 0 ].equals( "" ))
				etBahiaTicket.setEnabled( true );
			else
				etBahiaTicket.setEnabled( false );
		}else
			if( valida == 0 ){
				etBahiaTicket.setText( "" );
				etBahiaTicket.setEnabled( true );
			}
	}
	
	/**
	 * The dialog cannot be dismissed by tapping outside, so Cancel (which goes home) and the
	 * company list are the only ways out. With no companies, it shows only the title and Cancel.
	 */
	public void muestraComboEmpresas(){
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

		builder.setTitle( "Seleccione una empresa" )
		      .setCancelable( false )
		      .setNegativeButton( "Cancelar", new DialogInterface.OnClickListener(){
		           	public void onClick ( DialogInterface  dialog, int id ) {
		           		dialog.cancel();
		           		irAHome();  
		           	}					
		});
		
		dsw.parsea( mc.empresasBahia());
		
		if( dsw.ndatos > 0 ){
			empresasDes = new String[ dsw.ndatos ];
			empresasId = new int[ dsw.ndatos ];
			for( int i = 0; i < dsw.ndatos; i ++ ){
				// Company ids must be numeric, or parseInt throws.
				empresasId[ i ] = Integer.parseInt( dsw.datos[ i ][ 0 ] );
				empresasDes[ i ] = dsw.datos[ i ][ 1 ];
			}
			
			builder.setItems( empresasDes, new DialogInterface.OnClickListener(){
				public void onClick ( DialogInterface dialog, int which ){
					cualEmpresa = which;
					// Stored as text; for example, which 2 with empresasId[2] = 57 gives "57".
					empresa = empresasId[ cualEmpresa ] + "";

					creaPantalla();
				}
			});
		}
						
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Opens a date picker on today's date and writes the chosen date as year-MM-dd into
	 * etBahiaFechaT.
	 */
	public void dialogoFecha(){
		
		final Calendar c = Calendar.getInstance();
		int year = c.get( Calendar.YEAR );
		int month = c.get( Calendar.MONTH );
		int day = c.get( Calendar.DAY_OF_MONTH );
					
		DatePickerDialog dialog = new DatePickerDialog( getActivity(),
														0,
														new DatePickerDialog.OnDateSetListener(){
															
			@Override
			public void onDateSet( DatePicker view, int selectedYear,
							int selectedMonth, int selectedDay ){
				String m = "", d = "";
		
				// The picker's month is zero-based, so 1 is added before padding; month index 2
				// and day 5 give "-03-05" after the year.
				m = selectedMonth + 1 + "";
				d = selectedDay + "";
					
				if( selectedMonth + 1 < 10 )
					m = "0" + ( selectedMonth + 1 );
				if( selectedDay < 10 )
					d = "0" + selectedDay;
				etBahiaFechaT.setText( selectedYear + "-" + m + "-" + d );
			}
		
		}, year, month, day );
		
		dialog.show();		
	}
	
	/**
	 * Sends the same ddonde, unidad and operador to FragmentHome3. It removes this fragment and
	 * replaces content_frame in two separate commits; any exception is reported through cbxlog and
	 * printed, not rethrown.
	 */
	public void irAHome(){
		try{
			Bundle args = new Bundle();
			args.putInt( "ddonde", ddonde );
			args.putString( "unidad", unidad );
			args.putString( "operador", operador );
			
			Fragment fragment = new FragmentHome3();
			fragment.setArguments( args );
			
			FragmentManager fragmentManager2 = getActivity().getSupportFragmentManager();
			fragmentManager2.beginTransaction().remove( this ).commit();
			fragmentManager2.beginTransaction().replace( R.id.content_frame, fragment ).commit();
			
		}catch( Exception e ){
			cbxlog.reportaIncidencia( e, "FragmentBahia.java irAHome excepcion controlada" );
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Asks the geocoder for at most five addresses; returns null if the lookup throws IOException.
	 */
	public List<Address> getDireccion( double latitude, double longitude ){
		List<Address> addresses = null;
		try{
			Geocoder gc = new Geocoder( getActivity() );
	        addresses = gc.getFromLocation( latitude, longitude, 5 );
		}catch( IOException e ){
			e.printStackTrace();
		}
		return addresses;
	}
	
	/**
	 * A dialog that cannot be dismissed by tapping outside; its only button goes home, so every
	 * message shown through it ends the screen.
	 */
	public void Dialogo( String t, String m ){
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
		builder.setMessage( m )
		      .setTitle( t )
		      .setCancelable( false )
		      .setNeutralButton( "Aceptar", new DialogInterface.OnClickListener(){
		           	public void onClick ( DialogInterface dialog, int id ) {
		           		dialog.cancel();
		           		irAHome();
		           	}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
