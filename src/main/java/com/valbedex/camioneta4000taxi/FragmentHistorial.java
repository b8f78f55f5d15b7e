/*
 * Shows one of three lists picked by the fragment arguments: an order history, pending AMEX
 * services, or services waiting to be synchronized. Each list is built by fetching text through
 * MainCore, parsing it with DatosSW into rows of string columns, and inflating one row view per
 * entry into ly1. The layouts rlList1, rlList2 and rlWeb act as screens switched by visibility.
 * History rows open their services in ly2, and ticket icons or AMEX rows load a server ticket page
 * into the WebView. Pending rows ask for confirmation, then push locally stored coordinates and
 * end-of-service data to the server.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentHistorial extends Fragment 
{
	ServicioWeb sw;
	MainCore mc;
	OperadoresSQLite osq;
	AuxMethods am;
	/**
	 * Shared parser; a tap on a history row reparses into it, so its rows then hold that order's
	 * services instead of the orders.
	 */
	DatosSW dsw = new DatosSW();
	RelativeLayout rlList1,rlList2, rlWeb;
	LinearLayout ly1,ly2;
	int[][] items1,items2;
	View view,rootView;
	int ddonde;
	LayoutInflater layoutInflater;
	String[] idOrden, idServs, itemsSucursalId, itemsSucursalDes,servsMarcados;
	int opcion;
	String servicio,operador,unidad;
	ListView listaDesaforo;
	int itemSelected = -1;
	ArrayList<ItemDesaforo> arrDesaforo = new ArrayList<ItemDesaforo>();
	ImageView btnTicket;
	WebView web;
	
	String amex = "";
	/**
	 * Service id taken from the tag of the last tapped AMEX or pending row; the confirmation
	 * dialog reads it when the user answers.
	 */
	String idActual = "";
	String psincronizar="";
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	rootView = inflater.inflate(R.layout.fragment_historial, container, false);
    	
    	// getArguments() must be non-null; a missing "ddonde" gives 0 and missing string keys give
    	// null.
    	ddonde         	= this.getArguments().getInt("ddonde");
    	unidad         	= this.getArguments().getString("unidad");
    	operador       	= this.getArguments().getString("operador");
    	amex   		   	= this.getArguments().getString("AMEX");
    	psincronizar   	= this.getArguments().getString("psincronizar");
    	    	
    	// Both helpers are built from the same ddonde argument.
    	mc = new MainCore(ddonde);
    	sw = new ServicioWeb(ddonde);
    	
    	rlList1 = (RelativeLayout) rootView.findViewById(R.id.rlHistorialLista1);
    	rlList2 = (RelativeLayout) rootView.findViewById(R.id.rlHistorialLista2);
    	ly1 = (LinearLayout) rootView.findViewById(R.id.listPadreHistorial1);
    	ly2 = (LinearLayout) rootView.findViewById(R.id.listPadreHistorial2);
    	rlWeb = (RelativeLayout) rootView.findViewById(R.id.rlHistorialWeb);
    	
    	web = (WebView) rootView.findViewById(R.id.wvHistorialTicket);
    	// Lets scripts run in the ticket pages loaded by loadUrl below.
    	web.getSettings().setJavaScriptEnabled(true);
    	
    	layoutInflater = getActivity().getLayoutInflater();
    	
    	
    	// AMEX mode takes priority over sync mode; a null or any value other than "1" in both
    	// falls through to the ordinary history.
    	if("1".equals(amex)){
    		cargaAMEX();    		
    	}else if("1".equals(psincronizar)){
    		cargaPendientes();
    	}else{
    		cargaOrdinario();
    	}
    	
    	((Button) rootView.findViewById(R.id.btnHistoiralServiciosRegresa)).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View arg0) 
			{
				// Returns from an order's service list to the order list.
				rlList2.setVisibility(View.GONE);
				rlList1.setVisibility(View.VISIBLE);
			}
		});
    	
    	((Button) rootView.findViewById(R.id.btnHistoiralTicketRegresa)).setOnClickListener(new View.OnClickListener() 
    	{
			public void onClick(View arg0) 
			{
				// AMEX tickets open from rlList1, so back returns there; history tickets open from
				// rlList2.
				rlWeb.setVisibility(View.GONE);
				if("1".equals(amex)){
					rlList1.setVisibility(View.VISIBLE);
				}else{
					rlList2.setVisibility(View.VISIBLE);
				}				
			}
		});
    	
    	return rootView;
    }
    
    /**
     * Loads the history for operador and unidad; column 2 is the order folio (also kept in
     * idOrden), column 3 the date and column 1 the amount.
     */
    private void cargaOrdinario(){
    	String texto = mc.historico(operador, unidad);
    	dsw.parsea(texto);
    	if(dsw.ndatos>0)
    	{
    		items1 = new int[dsw.ndatos][1];
    		idOrden = new String[dsw.ndatos];

    		for (int i=0;i<dsw.ndatos;i++)
    		{
    			view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);

    			items1[i][0] = 0;
    			idOrden[i] = dsw.datos[i][2];
    			((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(dsw.datos[i][2]);
    			((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(dsw.datos[i][3]);                            	    							
    			((TextView) view.findViewById(R.id.tvHistorialMonto)).setText("$ "+dsw.datos[i][1]);
    			// The id encodes the row index so the click handler can recover it: the third row
    			// gets 1002 and maps back to idOrden[2].
    			view.setId(i + 1000);
    			ly1.addView(view);

    			view.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View v) 
    				{
    					// Clears the previous order's services first, otherwise repeated taps
    					// would stack rows in ly2.
    					ly2.removeAllViews();
    					rlList1.setVisibility(View.GONE);
    					rlList2.setVisibility(View.VISIBLE);

                        // Reading from idOrden rather than dsw matters because dsw is overwritten
                        // by the reparse just below.
                        int ior = v.getId() - 1000;

                        String texto = mc.serviciosOrden(idOrden[ior]);
                        dsw.parsea(texto);
                        
                        
                        // When the order has no services, ly2 stays empty but rlList2 is still
                        // shown.
                        if(dsw.ndatos>0)
        				{
        					items2 = new int[dsw.ndatos][1];
        					idServs = new String[dsw.ndatos];

        					for (int i=0;i<dsw.ndatos;i++)
        					{
        						view = layoutInflater.inflate(R.layout.item_historial_2, ly2, false);
        						
        						btnTicket = (ImageView) view.findViewById(R.id.ivHistorialTicket);

        						items2[i][0] = 0;
        						idServs[i] = dsw.datos[i][0];
        						// Column 8 is a status code; only rows with code 1, 3 or 6 are
        						// added, each with a ticket icon. Other codes produce no row.
        						if(dsw.datos[i][8].equals("1") || dsw.datos[i][8].equals("6") || dsw.datos[i][8].equals("3"))
        						{
        							String textoTicket = "";
        							// The last ticket line depends on the code: 6 appends "AMEX",
        							// 3 appends the card-payment note, and 1 appends column 6 as
        							// the ticket number.
        							if(dsw.datos[i][8].equals("6")){
        								textoTicket =  "CALL-"+dsw.datos[i][0]+"\n"+dsw.datos[i][2]+"\nFecha: "+dsw.datos[i][3]+" Hora: "+dsw.datos[i][4]+
        								"\n"+dsw.datos[i][1]+"\n"+"AMEX";
        							}else if(dsw.datos[i][8].equals("3")){
        								textoTicket =  "CALL-"+dsw.datos[i][0]+"\n"+dsw.datos[i][2]+"\nFecha: "+dsw.datos[i][3]+" Hora: "+dsw.datos[i][4]+
        								"\n"+dsw.datos[i][1]+"\n"+"Pagado con tarjeta";
        							}else{
        								textoTicket = "CALL-"+dsw.datos[i][0]+"\n"+dsw.datos[i][2]+"\nFecha: "+dsw.datos[i][3]+" Hora: "+dsw.datos[i][4]+
        								"\n"+dsw.datos[i][1]+"\n"+"Ticket: "+dsw.datos[i][6];
        							}
        							
        							((TextView) view.findViewById(R.id.tvHistorial2)).setText(textoTicket);
        							// Row ids use base 2000 and icon ids base 3000, keeping them
        							// apart from the 1000-based order rows; the icon of the second
        							// service gets 3001, which maps to idServs[1].
        							view.setId(i+2000);
        							btnTicket.setId(i+3000);
        							ly2.addView(view);    							
        							btnTicket.setOnClickListener(new View.OnClickListener() 
        							{
        								public void onClick(View view) {
        									int id = view.getId()-3000;
        									
        									// The ticket is fetched by service id from the server
        									// returned by ServicioWeb.servidor(); the list is
        									// hidden so only the web view shows.
        									web.loadUrl(ServicioWeb.servidor()+"/impresiones/ticket.php?id="+idServs[id]+"&tp=2&pdf=0&plt=android");
        									rlList2.setVisibility(View.GONE);
        									rlWeb.setVisibility(View.VISIBLE);
        								}
        							});


        						}else if(dsw.datos[i][8].equals("3")){
        							String texto2 =  "CALL-"+dsw.datos[i][0]+"\n"+dsw.datos[i][2]+"\nFecha: "+dsw.datos[i][3]+" Hora: "+dsw.datos[i][4]+
        							"\n"+dsw.datos[i][1]+"\n"+"Pagado con tarjeta";
        							((TextView) view.findViewById(R.id.tvHistorial2)).setText(texto2);
        							view.setId(i+2000);
        							RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.RelativeLayout1);
        							rl.removeView(view.findViewById(R.id.ivHistorialTicket));
        							ly2.addView(view);
        						}
        					}
        				}
                    }
    			});	
    		}
    	}
    	else
    	{
    		// An empty result replaces everything inside rlList1 with a centered message.
    		TextView tv = new TextView(getActivity());
    		tv.setText("NO HAY NADA EN EL HISTORIAL");
    		tv.setTextSize(25);
    		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		tv.setGravity(Gravity.CENTER);

    		rlList1.removeAllViews();
    		rlList1.setGravity(Gravity.CENTER);
    		rlList1.addView(tv);
    	}
    }
    
    /**
     * Same row layout as the history, but the labels are relabeled and column 2 is the service id,
     * 3 the date and 1 the status.
     */
    private void cargaAMEX(){    	    	
    	String texto = mc.pendientesAMEX(operador, unidad);    	
    	dsw.parsea(texto);
    	if(dsw.ndatos>0)
    	{
    		items1 = new int[dsw.ndatos][1];
    		idOrden = new String[dsw.ndatos];

    		for (int i=0;i<dsw.ndatos;i++)
    		{
    			view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);

    			items1[i][0] = 0;
    			idOrden[i] = dsw.datos[i][2];
    			((TextView) view.findViewById(R.id.tvHistorialFolioL)).setText("ID servicio");
                ((TextView) view.findViewById(R.id.tvHistorialFechaL)).setText("Fecha servicio");
                ((TextView) view.findViewById(R.id.tvHistorialMontoL)).setText("Estatus");
    			((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(dsw.datos[i][2]);
    			((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(dsw.datos[i][3]);                            	    							
    			((TextView) view.findViewById(R.id.tvHistorialMonto)).setText(" "+dsw.datos[i][1]);
    			view.setId(i + 1000);
    			ly1.addView(view);
    			// The tag holds column 0, the id sent to the ticket page, separate from the column
    			// 2 value that is displayed.
    			view.setTag(dsw.datos[i][0]);

    			view.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View view) {
    					idActual = (String) view.getTag();
    					// Opens the ticket straight from rlList1; the ticket back button returns
    					// here because amex is "1".
    					web.loadUrl(ServicioWeb.servidor()+"/impresiones/ticket.php?id="+idActual+"&tp=2&pdf=0&plt=android");
						rlList1.setVisibility(View.GONE);
						rlWeb.setVisibility(View.VISIBLE);
    				}
    			});
    			

    		}
    	}
    	else
    	{
    		TextView tv = new TextView(getActivity());
    		tv.setText("NO HAY SERVICIOS AMEX PENDIENTES");
    		tv.setTextSize(25);
    		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		tv.setGravity(Gravity.CENTER);

    		rlList1.removeAllViews();
    		rlList1.setGravity(Gravity.CENTER);
    		rlList1.addView(tv);
    	}
    }
    
    /**
     * Uses its own local DatosSW, so the shared dsw field is left untouched. Columns 1 to 3 are
     * shown and column 0 becomes the tag.
     */
    private void cargaPendientes(){
    	String texto = mc.pendientesSincronizar(operador, unidad);
    	DatosSW dsw = new DatosSW();
    	dsw.parsea(texto);
    	if(dsw.ndatos>0)
    	{
    		items1 = new int[dsw.ndatos][1];
    		idOrden = new String[dsw.ndatos];

    		for (int i=0;i<dsw.ndatos;i++)
    		{
    			view = layoutInflater.inflate(R.layout.item_historial_1, ly1, false);

    			items1[i][0] = 0;
    			idOrden[i] = dsw.datos[i][2];
    			((TextView) view.findViewById(R.id.tvHistorialFolioL)).setText("ID servicio");
    			((TextView) view.findViewById(R.id.tvHistorialFechaL)).setText("Fecha servicio");
    			((TextView) view.findViewById(R.id.tvHistorialMontoL)).setText("Estatus");
    			((TextView) view.findViewById(R.id.tvHistorialFolio)).setText(dsw.datos[i][1]);
    			((TextView) view.findViewById(R.id.tvHistorialFecha)).setText(dsw.datos[i][2]);
    			((TextView) view.findViewById(R.id.tvHistorialMonto)).setText(" "+dsw.datos[i][3]);
    			view.setId(i + 1000);
    			ly1.addView(view);
    			view.setTag(dsw.datos[i][0]);

    			view.setOnClickListener(new View.OnClickListener() 
    			{
    				public void onClick(View view) 
    		    	{
    		    		idActual = (String) view.getTag();
    		    		// Nothing is sent until the user confirms; "No" only dismisses the dialog.
    		    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		    		builder.setTitle("Sincronizar servicio")
    		    				.setMessage("\u00bfRealmente quiere sincronizar el servicio?")
    		    				.setCancelable(true)
    		    				.setPositiveButton("Si",
    		    						new DialogInterface.OnClickListener() 
    		    				{
    		    					public void onClick(DialogInterface dialog, int id) 
    		    					{
    		    						// A local helper, separate from the field osq, so that
    		    						// both the normal path and the catch block can close it.
    		    						OperadoresSQLite osq = null;
    		    						try{

    		    							int rs = 0;
    		    							osq = new OperadoresSQLite(getActivity());

    		    							// Each returned row is processed against idActual;
    		    							// columns 2 to 19 of a row carry the end-of-service
    		    							// data.
    		    							String[][] pendientes = osq.DameUnPendiente(idActual);

    		    							if(pendientes!=null)
    		    							{
    		    								for (int x = 0; x<pendientes.length; x++)
    		    								{
    		    									String servicio = idActual;

    		    									// SE COMUNICA AL SERVIDOR QUE SE INICIO LA SINCRONIZACION
    		    									// DEL SERVICIO CON ID 'servicio'
    		    									mc.notificaSincronizacion(servicio, "1");

    		    									// SE EXTRAEN LAS COORDENADAS DEL SERVICIO DE LA BASE DE
    		    									//	DATOS LOCAL, SE OBTIENE UNA MATRIZ CON LA LISTA DE COORDENADAS
    		    									//	CAPTURADAS DURANTE EL SERVICIO
    		    									String[][] dataGL = osq.dameCoordenadasServicio(servicio);		

    		    									//SE TRATAN DE SINCRONIZAR LAS COORDENADAS DEL SERVICIO
    		    									rs = mc.sincroniza(servicio, dataGL);			

    		    									// SI SE PUDIERON SINCRONIZAR LAS COORDENADAS, SE PROCEDE
    		    									// A CONFIRMAR EL FIN DEL SERVICIO
    		    									if(rs==1){

    		    										// Runs only after the coordinates were accepted; a
    		    										// result other than 1 keeps all local data so the
    		    										// service can be retried.
    		    										int res = mc.confirmaFin	(
    		    												servicio,
    		    												pendientes[x][2],
    		    												pendientes[x][3], pendientes[x][4],	pendientes[x][5], pendientes[x][6],	pendientes[x][7],
    		    												pendientes[x][8], pendientes[x][9],	pendientes[x][10], pendientes[x][11], pendientes[x][12],
    		    												pendientes[x][13], pendientes[x][14], pendientes[x][15], pendientes[x][16], pendientes[x][17],
    		    												pendientes[x][18],pendientes[x][19]
    		    												);	

    		    										// 	SI LA CONFIRMACION DEVUELVE 1 SE LIMPIAN LOS DATOS LOCALES DEL SERVICIO
    		    										if(res==1)
    		    										{	

    		    											// Local coordinates and cache are deleted only after
    		    											// the server confirms the end, so a failure midway
    		    											// loses nothing.
    		    											osq.eliminaCorrdenadasServicio(servicio);
    		    											osq.eliminacache(servicio);
    		    											osq.marcaAbordo(0, 0);

    		    											// SE COMUNICA AL SERVIDOR QUE SE FINALIZO LA SINCRONIZACION
    		    											// DEL SERVICIO CON ID 'servicio'	    						
    		    											mc.notificaSincronizacion(servicio, "2");   											
    		    										}

    		    									}

    		    								}
    		    							}
    		    							else
    		    							{
    		    								// With no local record for the service, status "3"
    		    								// is reported instead of starting a sync.
    		    								mc.notificaSincronizacion(idActual, "3");  								
    		    							}

    		    							// Any exception skips the remaining steps; the catch
    		    							// block only closes the database, and the user sees no
    		    							// message.
    		    							osq.cerrar();

    		    						}catch(Exception e){ if(osq!=null) osq.cerrar(); }
    		    					}
    		    						})
    		    						.setNegativeButton("No",
    		    								new DialogInterface.OnClickListener() 
    		    						{
    		    							public void onClick(DialogInterface dialog, int id) 
    		    							{
    		    								// Closes the dialog without touching local or server
    		    								// data.
    		    								dialog.cancel();
    		    							}
    		    						});
    		    		AlertDialog alert = builder.create();		
    		    		alert.show();

    		    	}
    			});

    		}
    	}
    	else
    	{
    		TextView tv = new TextView(getActivity());
    		tv.setText("NO HAY SERVICIOS PENDIENTES DE SINCRONIZACION");
    		tv.setTextSize(25);
    		tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		tv.setGravity(Gravity.CENTER);

    		rlList1.removeAllViews();
    		rlList1.setGravity(Gravity.CENTER);
    		rlList1.addView(tv);
    	}
    }

}
