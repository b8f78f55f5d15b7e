/*
 * Shows only the first message fetched for the unit as a single notification screen, where the
 * operator can reply, accept or reject a client request, or close it. onCreateView parses the
 * messages into dsw, takes st and mensaje from row 0 and configures the controls, setting central
 * for status 30. The button handlers set especial and call enviaRespuesta. Every exit goes through
 * irAHome, which marks row 0 read and replaces this fragment with FragmentHome3.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentNotificaciones extends Fragment {
	
	ServicioWeb servicioWeb;
	View rootView;
    int ddonde;	String unidad;String operador;	MainCore mainCore;    AuxMethods auxMethods;
	int opcion;    String servicio;
    
    /**
     * central and especial are passed to chatea: central becomes "1" for status 30, and especial
     * becomes "1" (accept) or "2" (reject) for status 45.
     */
    String res=""; String central= "0"; String especial= "0";
    String titulo= "Mensaje recibido";
    String mensaje= "No hay mensaje";
    
    
    DatosSW dsw= new DatosSW();
    int st=-1;	OperadoresSQLite osq;
    
	public FragmentNotificaciones() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() returns null when no Bundle was set, so the caller must supply ddonde,
		// unidad and operador.
		ddonde= getArguments().getInt("ddonde");
		unidad= getArguments().getString("unidad");		operador= getArguments().getString("operador");
		
		mainCore= new MainCore(ddonde); servicioWeb= new ServicioWeb(ddonde);
		rootView = inflater.inflate(R.layout.fragment_notificaciones, container, false);
		
		//Obtiene mensajes
		String texto= mainCore.obtenMensajes(unidad); dsw.parsea(texto);
		// Only row 0 is used. With no messages, st stays -1 and mensaje keeps its default, which
		// falls into the close-only branch below.
		if (dsw.ndatos>0){
			st= Integer.parseInt(dsw.datos[0][5]); mensaje= dsw.datos[0][4];
		}

		// Same status mapping as the message list, except there is no 99 case, so status 99 also
		// gets only the close button.
		if(st==0 || st==30){
			titulo= "Chat con cliente";
			rootView.findViewById(R.id.etChatRespuesta).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.lyChatBtnsRC).setVisibility(View.VISIBLE);
			if(st==30){ titulo= "Chat con central"; central= "1";}
		}else if(st==45){
			titulo= "Servicio solicitado por cliente";
			rootView.findViewById(R.id.lyChatBtnsRC).setVisibility(View.VISIBLE);
			((Button)rootView.findViewById(R.id.btnChatResponder)).setText("ACEPTAR");
			((Button)rootView.findViewById(R.id.btnChatCancelar)).setText("RECHAZAR");
		}else{ rootView.findViewById(R.id.btnChatAceptar).setVisibility(View.VISIBLE); }
		((TextView)rootView.findViewById(R.id.tvChatTitulo)).setText(titulo);
		((TextView)rootView.findViewById(R.id.tvChatMensaje)).setText(mensaje);
		/********* LISTENERS ****************/
		((Button)rootView.findViewById(R.id.btnChatAceptar)).setOnClickListener(new View.OnClickListener(){
		 	   @Override
		 	   public void onClick(View arg0) {
		 		   irAHome();
		 	   }
		 	});
		 ((Button)rootView.findViewById(R.id.btnChatResponder)).setOnClickListener(new View.OnClickListener(){
		 		@Override
		 		   public void onClick(View arg0) {  //SI ES ASIGNADO POR SERVIO ESPECIAL
		 			 // Accepting a status 45 request sends especial "1"; chat statuses keep "0".
		 			 if(st == 45) especial= "1";
		 			enviaRespuesta();
		 		   }
		 	});
		 ((Button)rootView.findViewById(R.id.btnChatCancelar)).setOnClickListener(new View.OnClickListener(){  //SI ES ASIGNADO POR SERVIO ESPECIAL
		 		@Override
		 		public void onClick(View arg0) {
		 			String title= "";
		 			// Rejecting a status 45 request needs confirmation; confirming sets especial
		 			// to "2" and sends.
		 			if(st == 45){
		 				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 				title = "Notificaciones"; 
		 				builder.setTitle(title)
		 				       .setMessage("¿Quiere rechazar el servicio solicitado por el cliente?")
		 				       .setCancelable(true)
		 				       .setPositiveButton("Si",new DialogInterface.OnClickListener(){
		 				           public void onClick(DialogInterface dialog, int id){
		 				        	   dialog.cancel();
		 				        	   especial= "2";  //CANCELAR
		 				        	   enviaRespuesta();
		 				           }
		 				       }).setNegativeButton("No",new DialogInterface.OnClickListener(){
		 				           public void onClick(DialogInterface dialog, int id){
		 				                dialog.cancel();
		 				           }
		 				       });
		 				 AlertDialog alert = builder.create();
		 				 alert.show();
		 				 
		 			}else{ //Otros mensajes informativos
		 				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 				title = "Notificaciones"; 
		 				builder.setTitle(title)
		 				       .setMessage("¿Quiere cerrrar el mensaje sin enviar respuesta?")
		 				       .setCancelable(true)
		 				       .setPositiveButton("Si",new DialogInterface.OnClickListener(){
		 				           public void onClick(DialogInterface dialog, int id){
		 				        	   dialog.cancel();
		 				        	   irAHome();
		 				           }
		 				       }).setNegativeButton("No",new DialogInterface.OnClickListener(){
		 				           public void onClick(DialogInterface dialog, int id){
		 				                dialog.cancel();
		 				           }
		 				       });
		 				 AlertDialog alert = builder.create();
		 				 alert.show();
		 			}		
		 		   }
		 	   });
		return rootView;
	}
	
	public void enviaRespuesta(){
		res= ((EditText) rootView.findViewById(R.id.etChatRespuesta)).getText().toString();
		String msg= "";
		// Empty text is refused except for status 45, whose decision travels in especial.
		if(st!=45 && res.equals("")){ msg= "No puede enviar un mensaje vacio.";
		}else{
			int r= mainCore.chatea(unidad, res, central, especial);
			msg= "Error al enviar el mensaje. " + r;
			// Only r from 1 to 4 counts as sent; for example r = 0 shows "Error al enviar el
			// mensaje. 0".
			if(r>=1 && r<=4){ msg= "Mensaje enviado correctamente."; 
				if(st==45){
					msg= "Rechazó el servicio asignado por el cliente.";
					if(especial.equals("1")) msg= "Aceptó el servio asignado por el cliente.";
				}
			}
			// Leaves the screen after every send attempt, whether it succeeded or not.
			irAHome();
		}
		if(!msg.equals("")) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	public void irAHome(){
		// The notification flag below is cleared even when there were no messages to mark.
		if(dsw.ndatos>0) servicioWeb.insert("UPDATE call_messop SET st=1 WHERE id=?", dsw.datos[0][0]); //Llamada para actualizar el mensaje y solo se lee la primera linea
		
		osq= new OperadoresSQLite(getActivity());	osq.desmarcaNotificacion();		osq.cerrar();

		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde); args.putString("unidad", unidad);
		args.putString("operador", operador);
		
		Fragment fragment = new FragmentHome3();	fragment.setArguments(args);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Removal and replacement are committed as separate transactions.
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	
}
