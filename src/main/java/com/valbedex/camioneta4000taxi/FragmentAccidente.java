/*
 * Accident-report screen that reads ddonde, unidad and operador from its arguments. Pressing the
 * button opens a yes/no dialog. On "Si" with a non-empty comment, it takes the last known
 * location, stops the locator, and sends unit, comment and coordinates through MainCore.AA. A
 * result of 1 shows a success toast and returns to FragmentHome3; any other result shows a retry
 * message.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class FragmentAccidente extends Fragment{
	
	View rootView;
	String unidad, operador;
	int ddonde;
	EditText etA;
	
	public FragmentAccidente() {
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_accidente, container, false);
		
		// getArguments() must have been set by the caller with these three keys.
		ddonde = this.getArguments().getInt("ddonde");
    	unidad = this.getArguments().getString("unidad");
    	operador = this.getArguments().getString("operador");    	
    	
    	//buscamos los elementos
		etA = (EditText) rootView.findViewById(R.id.etAccidente);
		Button btAlarma = (Button) rootView.findViewById(R.id.btnAccidente);
		btAlarma.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//abrimos confirmacion y seguimos aquí si se confirma
				AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
		        builder1.setTitle("Confirma accidente")
		        		.setMessage("\u00bfRealmente quiere registrar una notificacion de accidente?")
		           		.setCancelable(true)
		        		.setPositiveButton("Si",
		        			new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int id) {
		        				String msj = "";
		        				// Only an exactly empty comment is refused; whitespace alone
		        				// counts as text.
		        				if (!etA.getText().toString().equalsIgnoreCase("")) {
		        				MainCore mc = new MainCore(ddonde);
		        				LocalizadorHome localizador = new LocalizadorHome(getActivity());
		        				// The location is read once and the locator is stopped right
		        				// after, so no further updates are taken for this report.
		        				Location loc = localizador.getUltimaUbicacion();
		        				localizador.detener();
		        				// With no location, resultado is 0 and AA is not called; 0 then
		        				// leads to the retry message below.
		        				int resultado = loc == null ? 0 : mc.AA(unidad, etA.getText().toString(), Double.toString(loc.getLatitude()), Double.toString(loc.getLongitude()));
		        				if (resultado != 0) {
		        					if (resultado == 1) {
		        						msj = "Se envi\u00f3 la notificaci\u00f3n";
		        						irAHome();
		        					}
		        				} 
		        				// Any value other than 1 (0 or any other code from AA) sets the
		        				// retry message; only 1 keeps the success text and navigates home.
		        				if (resultado != 1) {
		        					msj = "No se envi\u00f3 la notificaci\u00f3n. Intenta nuevamente.";
		        				}
		        				} else {
		        					msj = "No se envi\u00f3 la notificaci\u00f3n. Necesitas capturar un comentario.";
		        				}
		        				if (!msj.equals("")) {
		        					Toast toast = Toast.makeText(getActivity(), msj, Toast.LENGTH_SHORT);
		        					toast.show();
		        				}
		        					// The dialog is closed on every path, including both failure
		        					// messages.
		        					dialog.cancel(); } })
		        		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        		           public void onClick(DialogInterface dialog, int id) {
		        		                dialog.cancel();
		        		           }
		        		       });
		        AlertDialog alert11 = builder1.create();
		        alert11.show();
			}
		});
		return rootView;
	}
	
	/**
	 * Passes the same three arguments on so FragmentHome3 keeps the unit and operator. This
	 * fragment is removed in its own transaction before content_frame is replaced.
	 */
	public void irAHome() {
		Bundle data = new Bundle();
		data.putInt("ddonde", ddonde);
    	data.putString("unidad", unidad);
    	data.putString("operador", operador);
    	Fragment fragment = new FragmentHome3();
    	fragment.setArguments(data);
    	FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    	fragmentManager.beginTransaction().remove(this).commit();
    	fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
}
