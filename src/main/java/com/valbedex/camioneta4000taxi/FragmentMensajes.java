/*
 * Shows the unit's messages as a tappable list, then opens one of them in a detail panel whose
 * controls depend on its status code. Replies and service decisions go back through MainCore.
 * onCreateView fetches the messages and parses them into dsw. A tap stores the row in itemSelected
 * and calls creaPantallaMensaje, which sets st, central, especial and idServicioEspecial; the
 * button handlers read these later. Replies go through enviaRespuesta, and taking a service goes
 * through tomarServicio, confirmaServicio and irAServicio. Most exits end in recargar, which marks
 * the message read and swaps in a fresh instance of this fragment.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentMensajes extends Fragment {

    /**
     * Reports exceptions caught in recargar.
     */
    private LogApp cbxLog= new LogApp();
	ServicioWeb servicioWeb;
	LayoutInflater layoutInflater;
	View view, rootView;
    LinearLayout ly;
    RelativeLayout rlList;
    LinearLayout rlMsg;
    int ddonde;	String unidad;String operador;	MainCore mainCore;

    AuxMethods auxMethods;	int opcion;
    String servicio;

    OperadoresSQLite osq;
    DatosSW dsw= new DatosSW();

    String[] idMensajes;
    int[] items;
    /**
     * Stays -1 until a row is tapped; creaPantallaMensaje and recargar index dsw.datos with it, so
     * both need a tap first.
     */
    int itemSelected= -1;
    /**
     * Status code of the selected message, taken from column 5; enviaRespuesta and the button
     * handlers branch on it.
     */
    int st=-1;
    /**
     * central and especial are passed to chatea as strings. central becomes "1" for status 30;
     * especial becomes "1" (accept) or "2" (reject) for status 45; otherwise both stay "0".
     */
    String res=""; String central= "0"; String especial= "0";
    String titulo= "Mensaje recibido";
    String mensaje= "No hay mensaje";
    ArrayList<ItemDesaforo> arrDesaforo= new ArrayList<ItemDesaforo>();
    boolean ejecuta= false;

    /**
     * Column 7 of the selected row; confirmaServicio uses it both to fetch the service and to
     * request its assignment.
     */
    String idServicioEspecial= "0";
    /**
     * confirmaServicio replaces this with a new instance, while irAServicio parses into whatever
     * instance it holds.
     */
    DatosSW respuesta= new DatosSW();

	public FragmentMensajes() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// getArguments() returns null when no Bundle was set, so this fragment must be created
		// with ddonde, unidad and operador arguments.
		rootView = inflater.inflate(R.layout.fragment_mensajes, container, false);
		ddonde= getArguments().getInt("ddonde");
		unidad= getArguments().getString("unidad");		operador= getArguments().getString("operador");
		mainCore= new MainCore(ddonde);
		servicioWeb= new ServicioWeb(ddonde);

		rlList= (RelativeLayout) rootView.findViewById(R.id.rlMensajes1);
		rlMsg= (LinearLayout) rootView.findViewById(R.id.rlMensajes2);
		ly= (LinearLayout)rootView.findViewById(R.id.listPadreMensajes);
	    layoutInflater= getActivity().getLayoutInflater();

        // Raw text for the unit's messages; dsw.parsea splits it into rows of string columns,
        // counted by ndatos.
        String texto= mainCore.obtenMensajes(unidad);

        dsw.parsea(texto);
        if (dsw.ndatos>0){
        	items= new int[dsw.ndatos];
        	for(int i= 0; i<dsw.ndatos;++i){
        	    // Each row is inflated without attaching and then added explicitly to ly, so row
        	    // order follows dsw order.
        	    view = layoutInflater.inflate(R.layout.item_mensajes, ly, false);
        	    items[i]= 0;
        	  //*************  AQUI PUEDES HACER findViewById a los objetos del xml como en todo layout *************
        	    ((TextView)view.findViewById(R.id.tvMensajesFechaHora)).setText(dsw.datos[i][1] + " " + dsw.datos[i][2]);
        	    ((TextView)view.findViewById(R.id.tvMensaje)).setText(dsw.datos[i][6]);
        	    // The id encodes the row index so one kind of listener can find its row; row 3
        	    // gets id 1003, and a tap gives 1003 - 1000 = 3.
        	    view.setId(i + 1000);
        	    ly.addView(view);
				/**** DEFINE EL LISTENER ****/
                final View.OnClickListener toActionMessage = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemSelected = v.getId() - 1000;
                        // Hides the list and shows the detail panel before creaPantallaMensaje
                        // fills that panel.
                        rlList.setVisibility(View.GONE);
                        rlMsg.setVisibility(View.VISIBLE);

						creaPantallaMensaje();
                    }
                };
				view.setOnClickListener(toActionMessage);
        	}
        }else{
        	// With no rows, the list container's contents are replaced by a single centered label.
        	TextView tv= new TextView(getActivity());
        	tv.setText("NO TIENE MENSAJES");
        	tv.setTextSize(25);
        	tv.setLayoutParams(new ViewGroup.LayoutParams(  
        	        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  
        	tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        	rlList.removeAllViews();	rlList.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        	rlList.addView(tv);
        }
		return rootView;
	}

	public void creaPantallaMensaje(){
		 // Integer.parseInt throws if column 5 is not numeric. The detail panel shows column 4,
		 // while the list row showed column 6.
		 st= Integer.parseInt(dsw.datos[itemSelected][5]); mensaje= dsw.datos[itemSelected][4];
		 idServicioEspecial= dsw.datos[itemSelected][7];
		 // Status 0 (client) and 30 (central) show the reply field plus reply/cancel buttons.
		 // Status 45 reuses those buttons as accept/reject but hides the text field. Status 99
		 // shows a separate accept/cancel pair. Any other status shows only a close button.
		 if(st==0 || st==30){
			 titulo= "Chat con cliente";
			 rlMsg.findViewById(R.id.etChatRespuesta).setVisibility(View.VISIBLE);
			 rlMsg.findViewById(R.id.lyChatBtnsRC).setVisibility(View.VISIBLE);
			 if(st==30){ titulo= "Chat con central"; central= "1"; }
		 }else if(st==45){
			 titulo= "Servicio solicitado por cliente";
			 rlMsg.findViewById(R.id.lyChatBtnsRC).setVisibility(View.VISIBLE);
			 ((Button)rlMsg.findViewById(R.id.btnChatResponder)).setText("ACEPTAR");
			 ((Button)rlMsg.findViewById(R.id.btnChatCancelar)).setText("RECHAZAR");
		 }else if(st==99){
			 rlMsg.findViewById(R.id.lyChatDsEs).setVisibility(View.VISIBLE);
		 }else{
			 rlMsg.findViewById(R.id.btnChatAceptar).setVisibility(View.VISIBLE);
		 }
		 ((TextView)rlMsg.findViewById(R.id.tvChatTitulo)).setText(titulo);
		 ((TextView)rlMsg.findViewById(R.id.tvChatMensaje)).setText(mensaje);

		 /** ---------  LISTENERS DE BOTONES   ---------  **/
		 ((Button)rlMsg.findViewById(R.id.btnChatDsAceptar)).setOnClickListener(new View.OnClickListener(){  //Aceptar servicio
		 	   @Override
		 	   public void onClick(View arg0) {
				   // Marks this message read by the id in column 0 and clears the local
				   // notification flag before asking for confirmation.
				   servicioWeb.insert("UPDATE call_messop SET st=1 WHERE id=?", dsw.datos[itemSelected][0]);
				   osq = new OperadoresSQLite(getActivity());
				   osq.desmarcaNotificacion();
				   osq.cerrar();

		 		   tomarServicio();
		 	   }
		   });
		 ((Button)rlMsg.findViewById(R.id.btnChatDsCancelar)).setOnClickListener(new View.OnClickListener(){  //Cancela la operación y reeinicia la pantalla de mensajes
		 	   @Override
		 	   public void onClick(View arg0) {
		 		   recargar();
		 	   }
		    });
		 ((Button)rlMsg.findViewById(R.id.btnChatAceptar)).setOnClickListener(new View.OnClickListener(){
		 	   @Override
		 	   public void onClick(View arg0) {
		 		  recargar();
		 	   }
		 	});
		 ((Button)rlMsg.findViewById(R.id.btnChatResponder)).setOnClickListener(new View.OnClickListener(){
		 		@Override
		 		   public void onClick(View arg0) {  //SI ES ASIGNADO POR SERVIO ESPECIAL
		 			 // Only status 45 sends especial "1"; chat statuses keep "0".
		 			 if(st == 45) especial= "1";  //ACEPTAR SERVICIO
		 			enviaRespuesta();
		 		   }
		 	});
		 ((Button)rlMsg.findViewById(R.id.btnChatCancelar)).setOnClickListener(new View.OnClickListener(){  //SI ES ASIGNADO POR SERVICIO ESPECIAL
		 		@Override
		 		public void onClick(View arg0) {
		 			String title= "";
		 			// Status 45 asks before rejecting; confirming sets especial to "2" and sends.
		 			if(st == 45){
		 				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 				title = "Notificaciones"; 
		 				builder.setTitle(title)
		 				       .setMessage("¿Quiere rechazar el servicio solicitado por el cliente?")
		 				       .setCancelable(true)
		 				       .setPositiveButton("Si",new DialogInterface.OnClickListener(){
		 				           public void onClick(DialogInterface dialog, int id){
									   especial= "2";  //CANCELAR
		 				        	   dialog.cancel();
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
									   recargar();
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
	}
	
	/**
	 * First of two confirmations: this yes/no dialog, then the custom dialog in confirmaServicio.
	 * ejecuta is set true when the flow ends with a decline or a dismissal.
	 */
	private void tomarServicio() {
			 ejecuta= false;
			 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			 String title = "";
			 builder.setTitle(title)
			        .setMessage("¿Realmente quiere ver el detalle del servicio?")
			        .setCancelable(true)
			        .setPositiveButton("Si",new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int id){
		 	        	   ejecuta= false;
		 	        	   confirmaServicio();
						}
			        })
			        .setNegativeButton("No",new DialogInterface.OnClickListener(){
			            public void onClick(DialogInterface dialog, int id){
	 	        	    dialog.cancel(); ejecuta= true;
						}
			       });
			  AlertDialog alert = builder.create();
			  alert.show();
	}
	
	public void confirmaServicio(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_servicio_asignar);
        dialog.setTitle("Asignación de Servicio");

        Log.i("MSGespecial", "Obtenemos id: " + idServicioEspecial);

        // Fetches the special service by idServicioEspecial. If rows come back, row 0 columns 1
        // and 9 fill the address and time; otherwise those fields keep their layout text.
        String text= mainCore.dameServicioEspecial(idServicioEspecial);
        Log.i("MSGespecial", "resulta: " + text);
        respuesta= new DatosSW();
        respuesta.parsea(text);
        
        if(respuesta.ndatos>0){
        ((TextView) dialog.findViewById(R.id.textDir)).setText(respuesta.datos[0][1]+", ");
		((TextView) dialog.findViewById(R.id.textHora)).setText(respuesta.datos[0][9]);
        }
		
		Button noServicio = (Button)dialog.findViewById(R.id.btnNoServicio);
        // if button is clicked, close the custom dialog
		noServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			     ejecuta= true;
                 dialog.dismiss();
            }
        });
        Button okServicio = (Button)dialog.findViewById(R.id.btnOkServicio);     // if button is clicked, close the custom dialog
		okServicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
			     ejecuta= true;
                 dialog.dismiss();
                 int iAbuso= 0;
			    if(iAbuso== 0){
                       // Result codes: 1 means assigned, which calls reiniciaCSV and opens the
                       // service; 0 means already taken by another operator; -2 means another
                       // assigned service is less than an hour apart; -3 means reserved more than
                       // 60 days ahead. Codes 0, -2 and -3 call reduceCSV, and any other code
                       // keeps the generic error text.
                       int res= mainCore.asignaServicio(unidad, operador, idServicioEspecial);
                       String msg;
                       if(res==1){ msg= "Servicio asignado correctamente.";
                               OperadoresSQLite osq= new OperadoresSQLite(getActivity());
                               osq.reiniciaCSV();
                               osq.cerrar();
                               irAServicio();
                       }else{
                               msg= "Error. No se asignó el servicio.";
                               if(res==0){
                                      OperadoresSQLite osq= new OperadoresSQLite(getActivity());
                                      osq.reduceCSV();
                                      osq.cerrar();
                                      msg= "NO SE PUDO ASIGNAR EL SERVICIO PORQUE YA SE ASIGNÓ A OTRO OPERADOR.";
                               }else if(res==-2){
                                      OperadoresSQLite osq= new OperadoresSQLite(getActivity());
                                      osq.reduceCSV();
                                      osq.cerrar();
                                      msg= "No se te puede asignar este servicio debido a que tienes un servicio asignado con menos de una hora de diferencia.";
                               }
                               if(res==-3){
                                      OperadoresSQLite osq= new OperadoresSQLite(getActivity());
                                      osq.reduceCSV();
                                      osq.cerrar();
                                      msg= "Este servicio esta reservado con mas de 60 dias aun no puede asignarse.";
                               }
                       }
                       // The outcome dialog is shown in every case, including success, where
                       // irAServicio has already committed the fragment switch.
                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                       String title = "Asignación de Servicio";
                       builder.setTitle(title)
                              .setMessage(msg)
                              .setCancelable(true)
                              .setNeutralButton("Aceptar",new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface dialog, int id){
                                       dialog.cancel();
                                  }
                              });
                       AlertDialog alert = builder.create();
                       alert.show();
                }else{
                       OperadoresSQLite ope= new OperadoresSQLite(getActivity());
                       ope.logout();
                       ope.cerrar();
                       getActivity().stopService(new Intent(getActivity(), SrvPositioning.class));
                       Intent act = new Intent(getActivity(), MainActivity.class );
                       startActivity(act);
                }

            }
        });
        dialog.show();
	}
	
	/**
	 * Opens the first of the unit's assigned services (opcion 0) in the fragment that matches its
	 * type; if none come back, nothing changes.
	 */
	public void irAServicio(){
		int opcion= 0;
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde); args.putString("unidad", unidad);
		args.putString("operador", operador);
		args.putInt("opcion", opcion);
		
		String texto= mainCore.misAsignados(unidad);
        respuesta.parsea(texto);
        if(respuesta.ndatos>0){

                ((ActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(respuesta.datos[opcion][0]);

                Fragment fragment; String tagFragment;
                // Column 15 "11" or "21" leads to a service screen: column 16 above 0 opens
                // FragmentDesaforo, otherwise FragmentEnServicio, with tServicio "pickups" when
                // column 17 is "1". Any other column 15 value opens FragmentMapaServicio. Example:
                // 15="21", 16="0", 17="1" opens FragmentEnServicio with pickups.
                if(respuesta.datos[opcion][15].equals("11") || respuesta.datos[opcion][15].equals("21")){
                        args.putString("servicio", respuesta.datos[opcion][0]);
                        if(Integer.parseInt(respuesta.datos[opcion][16])>0){
                               fragment= new FragmentDesaforo();
                               tagFragment= "FragmentDesaforo";
                        }else{
                               if(respuesta.datos[opcion][17].equals("1")) {
                                      args.putString("tServicio", "pickups");
                               }
                               fragment = new FragmentEnServicio();
                               tagFragment= "FragmentEnServicio";
                        }
                }else{
                        fragment = new FragmentMapaServicio();
                        tagFragment= "FragmentMapaServicio";
                }
                fragment.setArguments(args);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, tagFragment).commit();

		}
	}

	/**
	 * Unlike recargar, this returns to FragmentHome3 without marking the selected message read.
	 */
	public void irAHome(){
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde); args.putString("unidad", unidad);
		args.putString("operador", operador);
		
		Fragment fragment = new FragmentHome3();	fragment.setArguments(args);

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		// Removal and replacement are committed as separate transactions.
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	
	public void enviaRespuesta(){
		res= ((EditText) rlMsg.findViewById(R.id.etChatRespuesta)).getText().toString();
		String msg= "";
		// An empty reply is refused except for status 45, where the decision travels in especial
		// and the text may be empty.
		if(st!=45 && res.equals("")){ msg= "No puede enviar un mensaje vacio.";
		}else{
			int r= mainCore.chatea(unidad, res, central, especial);
			msg= "Error al enviar el mensaje. " + r;
			// Only r from 1 to 4 counts as sent; for example r = 0 shows "Error al enviar el
			// mensaje. 0". For status 45, the success text depends on whether especial is "1".
			if(r>=1 && r<=4){ msg= "Mensaje enviado correctamente."; 
				if(st==45){
					msg= "Rechazó el servicio asignado por el cliente.";
					if(especial.equals("1")) msg= "Aceptó el servio asignado por el cliente.";
				}
			}
            // Reloads after every send attempt, successful or not; only the empty-text case keeps
            // the detail panel open.
            recargar();
		}
		if(!msg.equals("")) Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	
	public void recargar(){
        try {
            // Needs a valid itemSelected. Any exception, including an out-of-range index, is
            // reported through cbxLog and the current screen stays as it is.
            servicioWeb.insert("UPDATE call_messop SET st=1 WHERE id=?", dsw.datos[itemSelected][0]);

            osq = new OperadoresSQLite(getActivity());
            osq.desmarcaNotificacion();
            osq.cerrar();

            Bundle args = new Bundle();
            args.putInt("ddonde", ddonde);
            args.putString("unidad", unidad);
            args.putString("operador", operador);

            // A fresh instance runs onCreateView again, so it refetches the list and resets
            // itemSelected, st, central and especial to their defaults.
            Fragment fragment = new FragmentMensajes();
            fragment.setArguments(args);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            fragmentManager.beginTransaction().remove(this).commit();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }catch(Exception e) {
            cbxLog.reportaIncidencia(e, "Funcion de recargar mensajes");
            e.printStackTrace();
        }
	}
}
