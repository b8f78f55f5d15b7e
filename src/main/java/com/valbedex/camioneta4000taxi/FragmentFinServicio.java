/*
 * Runs the end-of-trip screen for one service. It reads the service's fare settings from the
 * server, builds the form one section at a time (stops, per-hour, meter, AMEX, payment form,
 * ticket) and then closes the service. The main confirm button checks the input on the UI thread
 * and runs ConfirmaElFin on a worker thread. That thread may charge a stored card, sync the
 * coordinates kept in local SQLite and ask the server to close the service. Changing the payment
 * form saves it on the server and rebuilds the fragment with the same arguments. Many fields
 * (respuesta, msg, cantidad, fp, refId, respuestaBP) are shared between these steps, so the order
 * of the calls matters.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments Bundle must carry ddonde, unidad, operador and servicio. onCreateView reads all
 * four, and every reload or navigation passes them on again.
 */
public class FragmentFinServicio extends Fragment {

	/**
	 * Passed to the MainCore, ServicioWeb and AuxMethods constructors and forwarded unchanged when
	 * the fragment is rebuilt or when going home.
	 */
	int ddonde;
	String unidad, operador, servicio;
	View rootView;
	MainCore funciones;
	/**
	 * nt is the ticket text and fp is the id of the selected payment form. The etCard fields first
	 * hold the raw card input; pagarConTarjeta() then overwrites them with their encrypted hex
	 * form.
	 */
	String nt, fp, ntar, etCardNom, etCardNum, etCardMM, etCardAA, etCardCVV,
			etCardMail;
	String[] datos;

	/**
	 * Number of stop rows built in onCreateView. It bounds the loops that later read the parking
	 * and toll fields by the computed ids 9981+ix and 9991+ix.
	 */
	int nEscalas;
	/**
	 * respuesta is reused by almost every server call. Each parsea replaces the earlier result, so
	 * its datos must be copied out (as krData and dServicio are) before the next call.
	 */
	DatosSW respuesta = new DatosSW(), respuesta2 = new DatosSW();
	ServicioWeb sw;
	private Conectividad checaConexion;
	/**
	 * Row 0 of the call_ds query: column 0 is the payment form id, 1 the stored ticket, 4 the
	 * amount shown when muestramonto is set.
	 */
	String[][] dServicio;
	/**
	 * amex2, amexkm and amext are read from the AMEX inputs just before closing and sent with the
	 * close. amex1 keeps its empty initial value.
	 */
	protected String amex1 = "", amex2 = "",  amexkm = "", amext = "";
	/**
	 * Created on each confirm click. It is dismissed either by the click handler when a check
	 * fails or by ConfirmaElFin once it finishes.
	 */
	ProgressDialog barProgressDialog = null;
	/**
	 * Kept as a field so the UI-thread Runnable in ConfirmaElFin can read the count of synced
	 * coordinates.
	 */
	int totals = 0;
	/**
	 * Shared by validacionesServicio, ConfirmaElFin and the Runnable that toasts it, so
	 * ConfirmaElFin relies on the value left by validacionesServicio being empty.
	 */
	private String msg = "";
	/**
	 * Counts failed attempts in the card button handler. ConfirmaElFin overwrites it with the
	 * event count stored in SQLite.
	 */
	private int reintentos = 0;
	AuxMethods am;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_fin_servicio, container,
				false);

		Bundle bundle = this.getArguments();
		// getArguments() must not be null here, because the fragment is always expected to be
		// created with its Bundle.
		ddonde = bundle.getInt("ddonde");
		unidad = bundle.getString("unidad");
		operador = bundle.getString("operador");
		servicio = bundle.getString("servicio");

		funciones = new MainCore(ddonde);
		sw = new ServicioWeb(ddonde);
		am = new AuxMethods(ddonde);
		// Reset so that stop rows built in this pass never show client data from an earlier
		// instance's state.
		krData = null;

		checaConexion = new Conectividad(getActivity());
		// With no connection, a toast is shown and only the bare layout is returned. No section is
		// built and no button gets a listener.
		if (!checaConexion.verificaConexion()) {
			Toast.makeText(
					getActivity(),
					"No se pudo establecer la conexion"
							+ " con el servidor intenta mas tarde",
					Toast.LENGTH_LONG).show();
			return rootView;
		} else {

			// Encontrar la configuracion del servicio.
			respuesta.parsea(funciones.configServEm(servicio));
			// If the server returns no row, every flag keeps its default of false and the screen
			// is built as a plain service.
			if (respuesta.ndatos > 0) {

				if (respuesta.datos[0][0].equals("1")) {
					porHora = true;
				} else {
					porHora = false;
				}
				if (respuesta.datos[0][1].equals("1")) {
					taximet = true;
				} else {
					taximet = false;
				}
				if (respuesta.datos[0][2].equals("1")) {
					pickups = true;
				} else {
					pickups = false;
				}
				if (respuesta.datos[0][3].equals("1")) {
					desaforo = true;
				} else {
					desaforo = false;
				}
				if (respuesta.datos[0][4].equals("1")) {
					amex = true;
					// amexfin can only become true when column 4 is also "1". Otherwise it keeps
					// its default false.
					if (respuesta.datos[0][6].equals("1")){
						amexfin= true;
					}
				} else {
					amex = false;
				}
				if (respuesta.datos[0][5].equals("1")) {
					esportal= true;
				} else {
					esportal = false;
				}
				if (respuesta.datos[0][7].equals("1")) {
					bloqueafp = true;
				} else {
					bloqueafp = false;
				}
				if (respuesta.datos[0][8].equals("1")) {
					muestramonto = true;
				} else {
					muestramonto = false;
				}
			}

			LinearLayout ly = (LinearLayout) rootView
					.findViewById(R.id.layoutFinServicio1);
			LayoutInflater li = getActivity().getLayoutInflater();

			// AMEX final-key mode replaces the whole form. It shows only the key entry and its
			// button, hides the normal confirm button and the payment form picker, and returns
			// before any stop or payment section is built.
			if (amexfin){
				View view = li.inflate(
						R.layout.fragmentamexfinal, ly, false);
				final LinearLayout nly2 = (LinearLayout) view.findViewById(R.id.layoutamexfinal);
				
				LinearLayout lyAmexfinal = (LinearLayout) nly2.findViewById(R.id.lyAmexfinal);
				lyAmexfinal.setVisibility(View.VISIBLE);
				Button btnAmex =  (Button) rootView.findViewById(R.id.btnfinamex);
				btnAmex.setVisibility(View.VISIBLE);
				Button btn =  (Button) rootView.findViewById(R.id.btnConfirmaFinServicio);
				btn.setVisibility(View.GONE);
				TextView tvfp = (TextView) rootView.findViewById(R.id.tvfp);
				tvfp.setVisibility(View.GONE);
				Spinner spinner = (Spinner) rootView.findViewById(R.id.spinnerFormaPago);
				spinner.setVisibility(View.GONE);
				btnAmex.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// The connection is checked again at click time, because the state seen in
						// onCreateView may have changed since.
						Conectividad checaConexion;
						checaConexion = new Conectividad(getActivity());
						if (!checaConexion.verificaConexion()) {
							Dialogo("Conexión a Internet",
									"Debe estar conectado a internet para poder usar esta aplicación.");
						} else { // Si hay conexion
							String erm = "";
							String clave= ((EditText) nly2.findViewById(R.id.etclave)).getText().toString();
							if (!clave.equals("")) {
								// confimaClaveAmex returns 1 when the key closes the service, -1
								// when the key does not match, and any other value for a failure.
								// Each case sets its own message.
								int res = funciones.confimaClaveAmex(servicio,clave);
								erm = "Ocurrió un error al cerrar el servicio. " + res;
								if (res == 1) {
									erm = "El servicio se ha cerrado correctamente.";
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setTitle("Cierre de servicio")
                                            .setMessage(erm)
                                            .setCancelable(true)
                                            .setNeutralButton(
                                                    "Aceptar", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    // erm is cleared after the dialog is built so that the toast
                                    // below is skipped on success.
                                    erm = "";
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    // The home fragment replaces this one right after the dialog
                                    // is shown.
                                    irAHome();
									
								} else if (res == -1) {
									erm ="La clave que proporcionaste no coincide verificala.";
								} else {
									erm ="Ocurrio un error con al clave proporcionada intentalo nuevamente.";
								}
							}else {
								erm ="Debes capturar la clave proporcionada por central.";
							}
							if (!erm.equals("")) {
								Toast.makeText(getActivity(), erm, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
				ly.addView(nly2);
				// Returning here skips the stop rows, payment form and confirm listeners built
				// below.
				return rootView;

			}
			
			// krData is filled by desaforo, then pickups, then portal. If several flags are set,
			// the last call that returns rows wins.
			String nc = "";
			// Encontrar los kronos u ordenados del servicio.
			// KronosOrdenados
			if (desaforo) {
				nc = funciones.obtenKronosOrdenados(servicio);
				respuesta.parsea(nc);
				if (respuesta.ndatos > 0) {
					krData = respuesta.datos;
				}
			}
			// KronosPickus
			if (pickups) {
				nc = funciones.obtenKronosPickups(servicio);
				respuesta.parsea(nc);
				if (respuesta.ndatos > 0) {
					krData = respuesta.datos;
				}
			}
			
			// Servicios portal
			if (esportal) {
				nc = funciones.obtenClientesPortal(servicio);
				respuesta.parsea(nc);
				if (respuesta.ndatos > 0) {
					krData = respuesta.datos;
				}
			}


			// Buscar escalas la info de eso
			View view;
			LinearLayout nly;
			// Each stop row fills a new copy of the stop layout. Columns 0 and 2 are joined for
			// the origin, 1 and 3 for the destination, and 4 is the distance.
			nc = funciones.misescalas(servicio);
			respuesta.parsea(nc);
			if (respuesta.ndatos > 0) {
				String descala[][] = respuesta.datos;
				nEscalas = descala.length;
				// Row ix is paired with krData[ix], so the client data must come back in the same
				// order and count as the stops. A shorter krData lands in the catch blocks.
				for (int ix = 0; ix < descala.length; ix++) {
					li = getActivity().getLayoutInflater();
					view = li.inflate(
							R.layout.fragment_fin_servicio_escala, ly,
							false);
					nly = (LinearLayout) view
							.findViewById(R.id.layoutFinServicioEscala);
					((TextView) nly.findViewById(R.id.tvEscala))
							.setText("Escala " + (ix + 1));
					((TextView) nly.findViewById(R.id.tvOrigen))
							.setText(descala[ix][0] + ", "
									+ descala[ix][2]);
					((TextView) nly.findViewById(R.id.tvDestino))
							.setText(descala[ix][1] + ", "
									+ descala[ix][3]);
					((TextView) nly.findViewById(R.id.tvKm)).setText(descala[ix][4]);

                    // Portal services show krData column 1 as the client name. Any lookup error is
                    // logged and replaced by a fixed placeholder text.
                    if (esportal) { // Si es servicio proveniente del portal
                        try{
                            LinearLayout lynk = (LinearLayout) nly
                                    .findViewById(R.id.lyNombreKronos);
                            lynk.setVisibility(View.VISIBLE);
                            ((TextView) nly.findViewById(R.id.tvNombreKronos))
                                    .setText(krData[ix][1]); // nombre del cliente
                        }catch (Exception e){
                            cbxlog.reportaIncidencia(e,"FragmentFinServicio.java Error al cargar datos de servicio proveniente del portal la incidencia esta blindada");
                            e.printStackTrace();
                            LinearLayout lynk = (LinearLayout) nly
                                    .findViewById(R.id.lyNombreKronos);
                            lynk.setVisibility(View.VISIBLE);
                            ((TextView) nly.findViewById(R.id.tvNombreKronos))
                                    .setText("Cliente no disponible"); // nombre del cliente
                        }
                    }

                    try{
                        // Column 8 chooses the display. "1" shows column 7 as minutes under
                        // "Duracion:", anything else shows column 5 under "Tarifa:". A missing
                        // column shows a retry message instead.
                        if(descala[ix][8].equals("1")){
                            ((TextView) nly.findViewById(R.id.tvFijoTarifa))
                                    .setText("Duracion:");
                            ((TextView) nly.findViewById(R.id.tvTarifa))
                                    .setText(descala[ix][7]+" min."); // duracion del servicio
                        }else {
                            ((TextView) nly.findViewById(R.id.tvFijoTarifa))
                                    .setText("Tarifa:");
                            ((TextView) nly.findViewById(R.id.tvTarifa))
                                    .setText(descala[ix][5]); // tarifa del cliente
                        }
                    }catch (Exception e){
                        cbxlog.reportaIncidencia(e,"FragmentFinServicio.java Error al cargar tarifa de servicio esta blindada");
                        e.printStackTrace();
                        ((TextView) nly.findViewById(R.id.tvFijoTarifa))
                                .setText("No se pudo obtener");
                        ((TextView) nly.findViewById(R.id.tvTarifa))
                                .setText(" el dato vuelve a intentarlo.");
                    }
                    try{
                        // Non-portal services with client data show column 0 as the name. The
                        // second field shows column 1 when desaforo is set, otherwise column 3.
                        if (krData != null && esportal == false) {
                            LinearLayout lynk = (LinearLayout) nly
                                    .findViewById(R.id.lyNombreKronos);
                            lynk.setVisibility(View.VISIBLE);
                            ((TextView) nly.findViewById(R.id.tvNombreKronos))
                                    .setText(krData[ix][0]); // nombre del cliente
                            LinearLayout lynkron = (LinearLayout) nly
                                    .findViewById(R.id.lyKronos);
                            lynkron.setVisibility(View.VISIBLE);
                            if (desaforo == true) {
                                ((TextView) nly.findViewById(R.id.tvKronos))
                                        .setText(krData[ix][1]); // NK
                            }else {
                                ((TextView) nly.findViewById(R.id.tvKronos))
                                        .setText(krData[ix][3]); // folio
                            }
                        }
                    }catch (Exception e){
                        cbxlog.reportaIncidencia(e,"FragmentFinServicio.java Error al cargar datos de servicio no portal esta blindada");
                        e.printStackTrace();
                    }
					

					// The query depends only on servicio, so every stop row gets the same parking
					// and toll visibility. Column 0 "1" shows parking and column 1 "1" shows
					// tolls.
					String query = "SELECT ef.esta, ef.peaje FROM cbx_ef ef, call_ds ds WHERE ef.idx=ds.em and ds.id='"+ servicio +"'";
					respuesta.parsea(sw.select(query ));
					if (respuesta.ndatos > 0) {
						if(respuesta.datos[0][0].equals("1")){
							LinearLayout lyEst = (LinearLayout) nly
									.findViewById(R.id.lyEst);
							lyEst.setVisibility(View.VISIBLE);
						}
						if(respuesta.datos[0][1].equals("1")){
							LinearLayout lyPeaje = (LinearLayout) nly
									.findViewById(R.id.lyPeaje);
							lyPeaje.setVisibility(View.VISIBLE);
						}
					}

					// The layout ids are replaced by computed ones so each row's fields can be
					// found later. Stop 0 gets 9981/9991 and stop 2 gets 9983/9993.
					nly.findViewById(R.id.etEstacionamiento).setId(
							9981 + ix);
					nly.findViewById(R.id.etPeaje).setId(9991 + ix);

					ly.addView(nly);
				}

			}
			// xHora

			if (porHora) {
				li = getActivity().getLayoutInflater();
				view = li.inflate(
						R.layout.fragment_fin_servicio_xhora, ly,
						false);
				nly = (LinearLayout) view
						.findViewById(R.id.layoutFinServicioXhora);
				((TextView) nly.findViewById(R.id.tvXhora))
						.setText("Servicio por hora");
				LinearLayout lyx = (LinearLayout) nly
						.findViewById(R.id.lyXhora);
				lyx.setVisibility(View.VISIBLE);

				String query = "SELECT ef.esta, ef.peaje FROM cbx_ef ef, call_ds ds WHERE ef.idx=ds.em and ds.id='"+ servicio +"'";
				respuesta.parsea(sw.select(query ));
				if (respuesta.ndatos > 0) {
					if(respuesta.datos[0][0].equals("1")){
						LinearLayout lyEst = (LinearLayout) nly
								.findViewById(R.id.lyEst);
						lyEst.setVisibility(View.VISIBLE);
					}
					if(respuesta.datos[0][1].equals("1")){
						LinearLayout lyPeaje = (LinearLayout) nly
								.findViewById(R.id.lyPeaje);
						lyPeaje.setVisibility(View.VISIBLE);
					}
				}

				nly.findViewById(R.id.etEstacionamiento).setId(9981);
				nly.findViewById(R.id.etPeaje).setId(9991);

				ly.addView(nly);
			}

			// Taximetro

			if (taximet) {
				li = getActivity()
						.getLayoutInflater();
				view = li
						.inflate(
								R.layout.fragment_fin_servicio_taximetro,
								ly, false);
				nly = (LinearLayout) view
						.findViewById(R.id.layoutFinServicioTaximetro);
				((TextView) nly.findViewById(R.id.tvTaximetro))
						.setText("Servicio por taximetro");
				LinearLayout lyx = (LinearLayout) nly
						.findViewById(R.id.lyTaximetro);
				lyx.setVisibility(View.VISIBLE);
				ly.addView(nly);

			}
			
			// Amex
			if (amex) {
				
				if (amexfin){
					li = getActivity().getLayoutInflater();
					view = li.inflate(
							R.layout.fragmentamexfinal, ly, false);
					nly = (LinearLayout) view.findViewById(R.id.layoutamexfinal);
					LinearLayout nly2 = (LinearLayout) nly.findViewById(R.id.lyAmexfinal);
					nly2.setVisibility(View.VISIBLE);
					ly.addView(nly);
					return rootView;
				}else{
							
				li = getActivity()
						.getLayoutInflater();
				view = li
						.inflate(R.layout.fragment_fin_amex, ly, false);
				nly = (LinearLayout) view
						.findViewById(R.id.layoutFinServicioAmex);
				((TextView) nly.findViewById(R.id.tvAmex))
						.setText("Servicio AMEX");
				LinearLayout lyx = (LinearLayout) nly
						.findViewById(R.id.lyAmex);
				lyx.setVisibility(View.VISIBLE);
				ly.addView(nly);
				}
			}

			// FORMA DE PAGO
			String nnc = sw.select("SELECT fp, nt,cfp,sip,ita FROM call_ds WHERE id='" + servicio + "'");
			respuesta.parsea(nnc);
			if (respuesta.ndatos > 0) {
				dServicio = respuesta.datos;
				Log.i("Ticket", "" + respuesta.datos[0][0]);
			}
			//MOSTRAR MONTO ESPECIAL
			if(muestramonto){
				Log.i("montoEs","********Entro al monto especial");
				LinearLayout nly3 = (LinearLayout) rootView.findViewById(R.id.layoutFinServicio6);
				((TextView) nly3.findViewById(R.id.tvmontoes)).setText("Monto a cobrar: $" + dServicio[0][4]);
				Log.i("montoEs","********Monto: $" + dServicio[0][4]);
				LinearLayout lymto = (LinearLayout) rootView.findViewById(R.id.layoutFinServicio6);
				lymto.setVisibility(View.VISIBLE);
				Log.i("montoEs","********Lo hace visible");
			}

			// Fills the payment form spinner. idFps keeps the ids in the same order as the labels,
			// so a spinner position maps straight to an id.
			nc = funciones.loadFPS(servicio, "0");
			respuesta.parsea(nc);
			if (respuesta.ndatos > 0) {
				idFps = new String[respuesta.ndatos];
				ArrayList<String> fps = new ArrayList<String>();
				for (int ix = 0; ix < respuesta.ndatos; ix++) {
					idFps[ix] = respuesta.datos[ix][0];
					fps.add(respuesta.datos[ix][1]);
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						getActivity(),
						android.R.layout.simple_spinner_dropdown_item, fps);
				Spinner spinFP = (Spinner) rootView
						.findViewById(R.id.spinnerFormaPago);
				spinFP.setAdapter(adapter);
				// The spinner starts on the service's current form. spinnerItemSelected records
				// that position so the listener can tell a real change from the initial selection.
				spinnerItemSelected = Arrays.asList(idFps).indexOf(
						dServicio[0][0]);
				spinFP.setSelection(spinnerItemSelected);
				final Spinner spinaux = spinFP;
				spinFP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// A selection event at the current position does nothing. A different
						// position asks for confirmation first.
						if (arg2 != spinnerItemSelected) {
							final int choose = arg2;
							AlertDialog.Builder builderX = new AlertDialog.Builder(
									getActivity());
							builderX.setTitle("Cambiar forma de pago")
									.setMessage(
											"¿Realmente quieres cambiar la forma de pago?")
									.setCancelable(false)
									.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													if (!checaConexion
															.verificaConexion()) {
														Toast.makeText(
																getActivity(),
																"No se pudo establecer la conexion con el servidor intenta mas tarde",
																Toast.LENGTH_LONG)
																.show();
														return;
													} else {
														// On "Si", the new form id is saved on the server
														// and the fragment is rebuilt, which re-reads the
														// form from call_ds.
														recargaFragment(idFps[choose]);
													}
												}
											})
									.setNegativeButton(
											"No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// On "No", the spinner goes back to the saved
													// position. That position equals
													// spinnerItemSelected, so the event this fires is
													// ignored.
													spinaux.setSelection(spinnerItemSelected);
												}
											});
							AlertDialog alertX = builderX.create();
							alertX.show();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
			}
			// TERMINA FP
			if (dServicio[0][0].equals("3") || dServicio[0][0].equals("4")
					|| dServicio[0][0].equals("6") || bloqueafp) {
				Spinner spinFP = (Spinner) rootView
						.findViewById(R.id.spinnerFormaPago);
				spinFP.setEnabled(false);
			}
			// Forms 1 and 4 need a ticket. The section is shown and prefilled from dameTicket, and
			// it is read-only when call_ds already has a ticket.
			if (dServicio[0][0].equals("1") || dServicio[0][0].equals("4")) {
				LinearLayout nly3 = (LinearLayout) rootView.findViewById(R.id.layoutFinServicio3);
				nly3.setVisibility(View.VISIBLE);
				respuesta.parsea(funciones.dameTicket(servicio));
				((EditText) rootView.findViewById(R.id.editTextTicket)).setText(respuesta.datos[0][0]);
				if (!dServicio[0][1].equals("")) {
					((EditText) rootView.findViewById(R.id.editTextTicket)).setEnabled(false);
				}
			}

			((Button) rootView.findViewById(R.id.btnConfirmaFinServicio))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The progress dialog is shown before the checks so the user cannot
							// press again. Each failed check dismisses it here.
							barProgressDialog = new ProgressDialog(
									getActivity());
							barProgressDialog.setTitle("Procesando espere...");
							barProgressDialog
									.setMessage("Finalizando servicio ...");
							barProgressDialog
									.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							barProgressDialog.setProgress(10);
							barProgressDialog.setMax(100);
							barProgressDialog.setCancelable(false);
							barProgressDialog.show();

							if (validacionesPrevias()) {
								if (validacionesServicio()) {
									// ConfirmaElFin does network and SQLite work, so it runs on
									// its own thread and posts every UI change back with
									// runOnUiThread.
									new Thread(new Runnable() {
										public void run() {
											ConfirmaElFin();
										}
									}).start();
								} else {
									barProgressDialog.dismiss();
								}
							} else {
								barProgressDialog.dismiss();
							}
						}
					});

			// The form is captured once while the screen is built. The card button below uses this
			// value, while validacionesServicio reads the spinner again.
			int sip = ((Spinner) rootView.findViewById(R.id.spinnerFormaPago)).getSelectedItemPosition();
			fp = "" + idFps[sip];

			((Button) rootView.findViewById(R.id.btnConfirmaFinServicioTarjeta))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							String erm = "";
							Conectividad checaConexion = new Conectividad(getActivity());
							if (!checaConexion.verificaConexion()) {
								Dialogo("Conexión a Internet",
										"Debe estar conectado a internet para poder usar esta aplicación.");
							} else { // Si hay conexion
								// The amount is rebuilt from zero on each click: hours cost or
								// meter amount first, then parking and tolls from the stop rows.
								cantidad = 0.0;

								nt = ((EditText) rootView.findViewById(R.id.editTextTicket)).getText().toString();

								if (porHora) {
									horas = ((EditText) rootView.findViewById(R.id.etHoras)).getText().toString();
									// An empty or "0" hours value is rejected. Otherwise costoHora
									// prices the hours and column 1 of its row is added.
									if (!horas.equals("") && !horas.equals("0")) {
										respuesta.parsea(funciones.costoHora(servicio, horas));
										if (respuesta.ndatos > 0) {
											cantidad += Double.parseDouble(respuesta.datos[0][1]);
										}
									} else {
										erm = "Ingres el número de horas correcto.";
									}
								} else if (taximet) {
									taximetro = ((EditText) rootView.findViewById(R.id.etTaximetro)).getText().toString();
									if (!taximetro.equals("") && !taximetro.equals("0")) {
										cantidad += Double.parseDouble(taximetro);
									} else {
										erm = "Ingrese el monto del taximetro.";
									}
								}

								// Later checks overwrite erm, so when several fail only the last
								// message is shown.
								if (fp.equals("1") || fp.equals("4")) {
									if (nt.equals("")) {
										erm = "Debe ingresar el ticket.";
									} else if (funciones.existeVale(servicio, nt) == 1) {
										erm = "El número de ticket ya existe. ";
									}
								}
								
								if (amex){
									amex2 = ((EditText) rootView.findViewById(R.id.etAmex2)).getText().toString();
									if (amex2.equals("") ) {
										erm = "Debes capturar el # operacion";
									}
								}

								// There are five slots for parking and five for tolls, each
								// defaulting to "0" so blank or absent stops send zero. Only the
								// first four of each are passed on.
								String[] esta = new String[5];
								esta[0] = "0";
								esta[1] = "0";
								esta[2] = "0";
								esta[3] = "0";
								esta[4] = "0";
								String[] peaj = new String[5];
								peaj[0] = "0";
								peaj[1] = "0";
								peaj[2] = "0";
								peaj[3] = "0";
								peaj[4] = "0";

								for (int ix = 0; ix < nEscalas; ix++) {
									esta[ix] = ((EditText) rootView.findViewById(9981 + ix)).getText().toString();
									if (esta[ix].equals("")) {
										esta[ix] = "0";
									}
									peaj[ix] = ((EditText) rootView.findViewById(9991 + ix)).getText().toString();
									if (peaj[ix].equals("")) {
										peaj[ix] = "0";
									}
									cantidad += Double.parseDouble(esta[ix])
											+ Double.parseDouble(peaj[ix]);
								}

								if (erm.equals("")) {
									// The close is registered as pending card payment, using the
									// refId and respuestaBP fields left by any earlier card call.
									int res = funciones.confirmaPendiente(servicio,
														nt, refId, fp, esta[0], esta[1],
														esta[2], esta[3], peaj[0], peaj[1], 
														peaj[2],peaj[3],horas, taximetro, 
														respuestaBP,amex1 ,amex2);
										erm = "Ocurrió un error al cerrar el servicio. "
												+ res;
										if (res == 1) {
											
											OperadoresSQLite osq = new OperadoresSQLite(
													getActivity());
											
											String gl[][] = osq.dameCoordenadasServicio(servicio);
											
											
											int rs = -1;
											// A sync exception only counts as a failure. rs stays
											// -1 and the flow goes on.
											try{
												rs = funciones.sincroniza(servicio,gl);
											}catch(Exception e){
												reintentos ++;
											}
											
													
											// Local coordinates are deleted and the on-board mark
											// is cleared whatever the sync result was.
											osq.eliminaCorrdenadasServicio(servicio);
											osq.marcaAbordo(0, 0);											
											osq.cerrar();
											
											if (rs==1){
												Log.i("Cierre Servicio", "Se sincronizaron las coordenadas");
											}else if (rs == 2){
												Log.i("Cierre Servicio", "No fue necesario sincronizar las coordenadas");
											}else{
												Log.i("Cierre Servicio", "Error en la sincronizacion de coordenadas: "+rs);
											}
											
											
											erm = "El servicio esta pendiente de pago con tarjeta por el cliente espera confirmacion."
													+ msgExtra;
											
											AlertDialog.Builder builder = new AlertDialog.Builder(
													getActivity());
											builder.setTitle("Cierre de servicio")
													.setMessage(erm)
													.setCancelable(true)
													.setNeutralButton(
															"Aceptar",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.cancel();
																}
															});
											erm = "";
											AlertDialog alert = builder.create();
											alert.show();
											irAHome();
										}
																				
									
								} else {
									// Any failed check or server error message counts as one more
									// attempt.
									reintentos++;
								}

								if (!erm.equals("")) {
									Toast.makeText(getActivity(), erm,
											Toast.LENGTH_LONG).show();
								}

								// After three or more failures in this fragment instance, a longer
								// notice is toasted after the error.
								if (reintentos >= 3) {
									erm = "Ha fallado en 3 o mas ocaciones la finalizacion del servicio, pondremos en pendiente este servicio para liberarte.";
									Toast.makeText(getActivity(), erm,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					});
		}

		return rootView;
	}

	/**
	 * Same spinner fill as in onCreateView, but it starts at position 0. Any other selection
	 * rebuilds the fragment right away, with no confirmation dialog.
	 */
	private void loadFPS(String servicio, String hora) {
		String nc = funciones.loadFPS(servicio, hora);
		respuesta.parsea(nc);
		if (respuesta.ndatos > 0) {
			idFps = new String[respuesta.ndatos];
			ArrayList<String> fps = new ArrayList<String>();
			for (int ix = 0; ix < respuesta.ndatos; ix++) {
				idFps[ix] = respuesta.datos[ix][0];
				fps.add(respuesta.datos[ix][1]);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_spinner_dropdown_item, fps);
			Spinner spinFP = (Spinner) rootView
					.findViewById(R.id.spinnerFormaPago);
			spinFP.setAdapter(adapter);
			spinnerItemSelected = 0;
			spinFP.setSelection(spinnerItemSelected);
			spinFP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (arg2 != spinnerItemSelected) {
						recargaFragment(idFps[arg2]);
					}						
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});

		}

	}

	/**
	 * Service state read while building the screen and while closing. krData holds the client rows
	 * for the stops, and the flags come from the config row.
	 */
	LogApp cbxlog = new LogApp();
	String correo = "";
	String[][] krData = null;
	/**
	 * Both default to "0" so that confirmaFin gets a value even when neither the per-hour nor the
	 * meter section is used.
	 */
	String horas = "0", taximetro = "0";
	boolean desaforo, porHora = false, taximet = false, amex = false,pickups = false, esportal = false, amexfin = false, bloqueafp = false;
	String msgExtra = "";
	private boolean muestramonto = false;
	
	/**
	 * Returns true only when there is a connection. Otherwise it shows a blocking dialog and
	 * returns false.
	 */
	public boolean validacionesPrevias(){
		boolean r=false;
		Conectividad checaConexion = new Conectividad(getActivity());
		if (!checaConexion.verificaConexion()){
			Dialogo("Conexión a Internet","Debe estar conectado a internet para poder usar esta aplicación.");
			r = false;
		}else{ // Si hay conexion
			r = true;
		}
		return r;
	}
	String[] idFps;
	int spinnerItemSelected;
	/**
	 * Returns false and toasts the message when the hours, meter or ticket checks fail. As a side
	 * effect it resets cantidad and sets nt, fp, horas and taximetro for ConfirmaElFin.
	 */
	private boolean validacionesServicio(){
		boolean r = true;
		
		cantidad = 0.0;
		
		nt = ((EditText) rootView.findViewById(R.id.editTextTicket)).getText().toString();
		// The id is read from the current spinner position through the parallel idFps array.
		fp = "" + idFps[((Spinner) rootView.findViewById(R.id.spinnerFormaPago)).getSelectedItemPosition()];
		msg = "";
			
		
		if (porHora){
			horas = ((EditText)rootView.findViewById(R.id.etHoras)).getText().toString();
    		if (!horas.equals("")&&!horas.equals("0")){
    			respuesta.parsea(funciones.costoHora(servicio, horas));
               	if (respuesta.ndatos>0){
               		cantidad += Double.parseDouble(respuesta.datos[0][1]);
               	}
    		}else{
    			msg = "Ingres el número de horas correcto.";
    		}
		}else if(taximet) {
			taximetro = ((EditText)rootView.findViewById(R.id.etTaximetro)).getText().toString(); 
			if (!taximetro.equals("")&&!taximetro.equals("0")){
	   			cantidad+=Double.parseDouble(taximetro);
	   		}else{
	   			msg = "Ingrese el monto del taximetro.";
	   		}
		}
		
		// For forms 1 and 4 the ticket must be present and unused. ticketValido runs last and its
		// message takes priority: an empty ticket passes ticketValido, so only the first message
		// remains.
		if (fp.equals("1")||fp.equals("4")){
	       	if (nt.equals("")){
	       		msg = "Debe ingresar el ticket.";
	       	}else if(funciones.existeVale(servicio, nt)==1){
	       		msg = "El número de ticket ya existe. ";
	       	}
			if (!ticketValido(nt)){
				msg = "El ticket no es valido, solo se permiten numeros letras y guion no escribas espacios en blanco 'enters' etc.";
			}
		}
		
		// Every message set above is a string literal and msg was reset to the literal "" at the
		// start, so this check is true only when a message was set.
		if (msg!=""){
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			r = false;
		}
		
		return r;
	}
	
	/**
	 * Runs on a worker thread after validacionesServicio. It adds parking and tolls to the amount,
	 * may charge the card, syncs coordinates, then closes the service on the server or keeps the
	 * close locally after repeated sync failures.
	 */
	public void ConfirmaElFin(){
		boolean falloT = false;
		if (amex){
			amex2 = ((EditText) rootView.findViewById(R.id.etAmex2)).getText().toString();
			amexkm = ((EditText) rootView.findViewById(R.id.etAmexKM)).getText().toString();
			amext = ((EditText) rootView.findViewById(R.id.etAmexTiempo)).getText().toString();
		}
		
		String[] esta = new String[5];esta[0]="0";esta[1]="0";esta[2]="0";esta[3]="0";esta[4]="0";
		String[] peaj = new String[5];peaj[0]="0";peaj[1]="0";peaj[2]="0";peaj[3]="0";peaj[4]="0";
		int ix = 0;
		// Adds each stop's parking and toll amounts to cantidad. Blank fields count as "0".
		for ( ix=0;ix<nEscalas;ix++){
			esta[ix] = ((EditText)rootView.findViewById(9981+ix)).getText().toString();
			if (esta[ix].equals("")){esta[ix]="0";}
			peaj[ix] = ((EditText)rootView.findViewById(9991+ix)).getText().toString();
			if (peaj[ix].equals("")){peaj[ix]="0";}
			cantidad += Double.parseDouble(esta[ix])+Double.parseDouble(peaj[ix]);
		}

		
		// For form 3 the service cost is added, then the sum is multiplied by 1.05 and 1.16 and
		// rounded to cents. For example, 100 gives 105 and then 121.8.
		if (fp.equals("3")){
			cantidad += Double.parseDouble(funciones.costoServicio(servicio));
			cantidad *= 1.05;
			cantidad *= 1.16;
			cantidad = Math.round(cantidad*100.0)/100.0;
			Log.i("BILL POCKET",""+cantidad);
			// An incidence ("2","1") is logged before charging. After the charge, ("2","2") is
			// logged on success or ("2","0") on failure.
			funciones.guardaIncidencia(servicio, "2", "1");
			msg = pagarConTarjeta(servicio, cantidad);
			if (msg.equals("")){
				funciones.guardaIncidencia(servicio, "2", "2");
			}else{
				funciones.guardaIncidencia(servicio, "2", "0");
			}
		}
		// Syncing and closing happen only if there was no card charge or the charge succeeded,
		// which leaves msg empty.
		if (msg.equals("")){
									
			getActivity().runOnUiThread(new Runnable() {public void run() {
				Toast.makeText(getActivity(), "Comenzando sincronizacion de coordenadas", Toast.LENGTH_SHORT).show();
			}});
			
			OperadoresSQLite osq = new OperadoresSQLite(getActivity());
			String gl[][] = osq.dameCoordenadasServicio(servicio);
			
			int rs = funciones.sincroniza(servicio,gl);
			
			totals = 0;
			
			// Any result other than 1 counts as a sync failure. The attempt is stored as an event
			// in SQLite and the stored count becomes reintentos.
			if (rs!=1){
				getActivity().runOnUiThread(new Runnable() {public void run() {
					Toast.makeText(getActivity(), "No se pudieron sincronizar tus coordenadas vuelva a intentarlo", Toast.LENGTH_SHORT).show();
				}});
				osq.setEvento(servicio);
				reintentos = osq.getEvento(servicio);
				if (reintentos>=3){
					getActivity().runOnUiThread(new Runnable() {public void run() {
						Toast.makeText(getActivity(), "Por problemas de conexion quedara pendiente de sincronizar", Toast.LENGTH_SHORT).show();
					}});
					// At three or more events the close is saved locally with all its data, and
					// the server is told the service is pending. Errors from that call are
					// ignored.
					osq.estaProximo(false);
					osq.confirmaFin(servicio, nt, refId, fp, esta[0], esta[1],esta[2],esta[3],peaj[0],peaj[1],peaj[2],peaj[3],horas,taximetro, respuestaBP,amex1,amex2,amexkm,amext);
					try{
						funciones.servicioPendiente(servicio);
					}catch (Exception e) {}
				}
				osq.cerrar();
				barProgressDialog.dismiss();
				// The early return ends the worker on sync failure, after closing SQLite and
				// dismissing the progress dialog.
				return;
			}else{
				if (gl!=null){totals=gl.length;}else{totals=0;}
				getActivity().runOnUiThread(new Runnable() {public void run() {
					Toast.makeText(getActivity(), "Se sincronizaron "+totals+" coordenadas", Toast.LENGTH_SHORT).show();
				}});
				// Logs incidence ("1","1") before confirmaFin sends the same close data that would
				// have been saved locally.
				funciones.guardaIncidencia(servicio, "1", "1");
				int res = funciones.confirmaFin(servicio, nt, refId, fp, 
						esta[0], esta[1],esta[2],esta[3],peaj[0],peaj[1],peaj[2],peaj[3],
						horas, taximetro,  respuestaBP, amex1 ,amex2,amexkm,amext);

					msg = "Ocurrió un error al cerrar el servicio. "
							+ res;
					// Only result 1 clears local data and goes home. Any other result leaves msg
					// holding the error with its code, which the block below toasts.
					if (res == 1) {

						osq.eliminaCorrdenadasServicio(servicio);
						osq.marcaAbordo(0, 0);										
						osq.cerrar();
						
						// For AMEX, the message shows the recomputed service cost (times 1.05 and
						// 1.16, rounded) together with the server's km and minutes.
						if (amex){
							cantidad = Double.parseDouble(funciones.costoServicio(servicio));
							cantidad *= 1.05;
							cantidad *= 1.16;
							cantidad = Math.round(cantidad*100.0)/100.0;
							String kms = funciones.kmServicio(servicio);
							String mins = funciones.tiempoServicio(servicio);
							msg = "El servicio se ha cerrado correctamente" +
									"\nPor un monto de $ "+cantidad+
									"\nKM:"+kms + " Tiempo: "+mins +" min."+
									"\nEste servicio podra ser consultado " +
									"en el menu historial en " +
									"el apartado de penientes de cerrar AMEX" +
									"\npuede continuar laborando";
						}else{
							msg = "El servicio se cerró correctamente."
									+ msgExtra 
									+" Se sincrinizaron "
									+totals+" coordenadas."; 
						}
						// The message is copied to a final local because the Runnable runs later,
						// on the UI thread.
						final String mensaje = msg;
						getActivity().runOnUiThread(new Runnable() {public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Cierre de servicio")
									.setMessage(mensaje)
									.setCancelable(true)
									.setNeutralButton(
											"Aceptar",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											}
									);
							AlertDialog alert = builder.create();
							alert.show();
							if (amex) {
								barProgressDialog.dismiss();
								irAHome();
							} else {
								barProgressDialog.dismiss();
								irAHome();
							}
						}});
						// Clearing msg stops the error toast and the form-3 fallback below.
						msg="";
					} else {
						osq.cerrar();
					}
			}
		}
		
		if(!msg.equals("")){
			getActivity().runOnUiThread(new Runnable() {public void run() {
				Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
			}});			
			// If a form-3 close fails, the server row is updated with the recomputed amount and
			// flags, and the fragment is rebuilt with payment form "2".
			if (fp.equals("3")){
				cantidad = Double.parseDouble(funciones.costoServicio(servicio));
				cantidad *= 1.05;
				cantidad *= 1.16;
				cantidad = Math.round(cantidad*100.0)/100.0;
				sw.insert("UPDATE call_ds SET ita='"+cantidad+"',fta='1',cfp='1' WHERE id='"+servicio+"'");
				falloT=true;
			}
		}
		barProgressDialog.dismiss();
		if (falloT){
			getActivity().runOnUiThread(new Runnable() {public void run() {
				recargaFragment("2");
			}});
		}
	}
	
	/**
	 * Returns true when each character is an ASCII letter, digit or hyphen. "AB-12" passes, while
	 * "AB 12" fails at the space. An empty string returns true.
	 */
	private boolean ticketValido(String TK){
		boolean r = true;
		
		String cadenavalida = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-";
		boolean cvalido = false;
		
		// For each character the inner loop stops at the first match. If no character of the
		// allowed set matches, the outer loop stops and the result is false.
		for (int i = 0; i<TK.length();i++){
			for (int j = 0; j<cadenavalida.length();j++){
				if (TK.toCharArray()[i]==cadenavalida.toCharArray()[j]){
					cvalido = true;
					break;
				}else{
					cvalido=false;
				}
			}
			if (!cvalido){
				r = false;
				break;
			}
		}
		
		
		return r;
	}
	/**
	 * Obtiene los datos bancarios del cliente y realiza el pago con tarjeta.
	 * 
	 * @param idservicio
	 *            idServicio
	 **/

	public static String pagarConTarjetaForaneo(String idservicio,
			double cantidad, Context quienPide) {
		// Static version that needs no fragment. It charges the client's stored card through Firma
		// and returns "" on approval or an error message otherwise.
		String c = "", msg = "";
		String cliente = "", tarjeta = "";

		// The helpers are built with the fixed value 1 in place of the fragment's ddonde.
		MainCore funcionesLocal = new MainCore(1);
		DatosSW respuestaLocal = new DatosSW();
		ServicioWeb swLocal = new ServicioWeb();
		String nc = funcionesLocal.informacionBancaria(idservicio);
		respuestaLocal.parsea(nc);
		// Row 0 of the bank data gives the client in column 0 and the card in column 3. If either
		// is empty, no charge is tried.
		if (respuestaLocal.ndatos > 0) {
			cliente = respuestaLocal.datos[0][0];
			tarjeta = respuestaLocal.datos[0][3];

		}

		if (cliente.equals("") || tarjeta.equals("")) {
			msg = "No se han podido obtener datos bancarios de el cliente";
		} else {
			c = "se enviara a billpocket cliente=" + cliente + " tarjeta="
					+ tarjeta;
		}

		if (msg == "") {
			Firma f = new Firma(quienPide);
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss",
					Locale.getDefault());
			// The reference is the service id followed by the time as HHmmss. Service "512" at
			// 14:03:09 gives "512140309".
			String refId = idservicio + sdfTime.format(new Date());
			String textualRef = "Pago del servicio APS-" + idservicio;

			String respuestaFirma = f.performCustomerPayment(refId,
					textualRef, cliente, tarjeta, cantidad);

			// The raw payment response is stored Base64-encoded in the cb64 column.
			String respuestaBP = new String(Base64.encode(
					respuestaFirma.getBytes(), Base64.DEFAULT));
			String q = "UPDATE call_ds SET cb64='" + respuestaBP
					+ "' WHERE id='" + idservicio + "'";
			swLocal.insert(q);

			int idResultado = 0;
			try {
				// The JSON "id" field gives the result. Unparsable JSON or a missing field leaves
				// 0, which counts as not approved.
				idResultado = new JSONObject(respuestaFirma).getInt("id");
			} catch (Exception e) {
			}
			// The result code is stored in stpt whether or not the payment was approved.
			q = "UPDATE call_ds SET stpt='" + idResultado + "' WHERE id='"
					+ idservicio + "'";
			swLocal.insert(q);
			try {

				if (idResultado == 1) {
					msg = "";
				} else {
					msg = "NO SE APROBÓ EL PAGO CON TARJETA.";
				}

			} catch (Exception e) {
				msg = "Ocurrio un error al procesar el pago.";
				e.printStackTrace();
			}

		}
		return msg;
	}

	
	/**
	 * Running total charged or shown at close. It is reset by validacionesServicio and the card
	 * button, then added to step by step.
	 */
	double cantidad = 0.00;
	String cantidadString = "0.00";
	/**
	 * refId and respuestaBP are set by the card calls and later sent to confirmaFin or
	 * confirmaPendiente. Until a card call runs, respuestaBP stays "" and refId null.
	 */
	String refId, textualRef, checkSum, respuestaBP = "";
	int id = 0, userId = 9;

	/**
	 * Instance version of the stored-card charge. It also sets refId, textualRef and respuestaBP
	 * for the later close, and posts UI changes because it is called from the worker thread.
	 */
	public String pagarConTarjeta(String idservicio, double cantidad) {

		String c = "";
		String cliente, tarjeta;
		cliente = "";
		tarjeta = "";
		String nc = funciones.informacionBancaria(idservicio);
		respuesta.parsea(nc);
		if (respuesta.ndatos > 0) {
			cliente = respuesta.datos[0][0];
			tarjeta = respuesta.datos[0][3];

		}
		String msg = "";
		if (!cliente.equals("") && !tarjeta.equals("")) {
			c = "se enviara a billpocket cliente=" + cliente + " tarjeta="
					+ tarjeta;
		} else {
			msg = "No se han podido obtener datos bancarios de el cliente";
			// If there are no bank details, the payment form spinner is re-enabled so the driver
			// can pick another form.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					((Spinner) rootView.findViewById(R.id.spinnerFormaPago))
							.setEnabled(true);
				}
			});
		}
		if (msg == "") {
			Firma f = new Firma(getActivity());
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss",
					Locale.getDefault());
			// This reference uses the fragment's servicio field, not the idservicio argument.
			refId = servicio + sdfTime.format(new Date());
			textualRef = "Pago del servicio APS-" + idservicio;

			String respuestaFirma = f.performCustomerPayment(refId, textualRef,
					cliente, tarjeta, cantidad);

			// Kept in respuestaBP so that confirmaFin sends the encoded response with the close.
			respuestaBP = new String(Base64.encode(respuestaFirma.getBytes(),
					Base64.DEFAULT));
			String q = "UPDATE call_ds SET cb64='" + respuestaBP
					+ "' WHERE id='" + idservicio + "'";
			sw.insert(q);

			int idResultado = 0;
			try {
				idResultado = new JSONObject(respuestaFirma).getInt("id");
			} catch (Exception e) {
			}
			q = "UPDATE call_ds SET stpt='" + idResultado + "' WHERE id='"
					+ idservicio + "'";
			sw.insert(q);

			try {

				// A result of 1 returns "" and toasts approval. Anything else returns the
				// rejection message and re-enables the spinner.
				if (idResultado == 1) {
					msg = "";
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "PAGO APROBADO",
									Toast.LENGTH_LONG).show();
						}
					});
				} else {
					msg = "NO SE APROBÓ EL PAGO CON TARJETA.";
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							((Spinner) rootView
									.findViewById(R.id.spinnerFormaPago))
									.setEnabled(true);
						}
					});
				}

			} catch (Exception e) {
				msg = "Ocurrio un error al procesar el pago.";
				e.printStackTrace();
			}

		}
		return msg;
	}

	
	/**
	 * Charges a card typed into the form. It signs the amount and card data, encrypts each card
	 * field, posts the JSON through sw.ejecutaConexionBP and returns "" only when the response id
	 * is 1.
	 */
	public String pagarConTarjeta() {

		String msg = "";
		etCardNom = ((EditText) rootView.findViewById(R.id.etCardNombre))
				.getText().toString();
		etCardNum = ((EditText) rootView.findViewById(R.id.etCardNumero))
				.getText().toString();
		etCardMM = ((EditText) rootView.findViewById(R.id.etCardMM)).getText()
				.toString();
		etCardAA = ((EditText) rootView.findViewById(R.id.etCardAA)).getText()
				.toString();
		etCardCVV = ((EditText) rootView.findViewById(R.id.etCardCVV))
				.getText().toString();
		etCardMail = ((EditText) rootView.findViewById(R.id.etCardMail))
				.getText().toString();

		// Any empty card field or email stops here with one message, and nothing is sent.
		if (etCardNom.equals("") || etCardNum.equals("") || etCardMM.equals("")
				|| etCardAA.equals("") || etCardCVV.equals("")
				|| etCardMail.equals("")) {
			msg = "Todos los datos de la tarjeta y el correo son obligatorios";
		} else {

			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss",
					Locale.getDefault());
			refId = servicio + sdfTime.format(new Date());
			textualRef = "Servicio " + servicio;
			// The signed text is the amount truncated to an int, then name, number, CVV, month and
			// year. For example, 121.8 with the rest joined becomes "121" plus those fields.
			checkSum = RSASign((int) cantidad + etCardNom + etCardNum
					+ etCardCVV + etCardMM + etCardAA);
			Log.i("BILL POCKET", refId);
			etCardNom = RSAEncrypt(etCardNom);
			etCardNum = RSAEncrypt(etCardNum);
			// Month and year are joined and encrypted as one expiration value.
			etCardMM = RSAEncrypt(etCardMM + etCardAA);
			etCardCVV = RSAEncrypt(etCardCVV);

			// Enviar Json
			JSONObject jo1 = new JSONObject();
			// The encrypted card fields go in a nested paySysCustomerCard object. Amount,
			// checksum, reference and ids go at the top level.
			JSONObject jo = new JSONObject();
			try {
				jo1.put("cardNumber", etCardNum);
				jo1.put("expirationDate", etCardMM);
				jo1.put("cvv2", etCardCVV);
				jo1.put("cardHolderName", etCardNom);
				jo.put("paySysCustomerCard", jo1);

				jo.put("id", id);
				jo.put("amount", cantidad);
				jo.put("checkSum", checkSum);
				jo.put("paymentReferenceId", refId);
				jo.put("userId", userId);
				jo.put("paymentTextualReference", textualRef);

				// The raw response is kept Base64-encoded in respuestaBP for the later close.
				String rbp = sw.ejecutaConexionBP(jo.toString());
				respuestaBP = new String(Base64.encode(rbp.getBytes(),
						Base64.DEFAULT));
				Log.i("BILL POCKET", rbp);

				int idBPRes = new JSONObject(rbp).getInt("id");
				msg = "Error. No se aprobó el pago con tarjeta.";
				// On approval the receipt is emailed to the given address. Otherwise the raw
				// response is stored in cb64 and the spinner is re-enabled.
				if (idBPRes == 1) {
					// Enviar el Correo
					msg = "";
					int r = funciones.enviaCorreo(servicio, etCardMail);
					Log.i("CORREO", servicio + "-" + etCardMail + "-" + r);
					Toast.makeText(getActivity(), "PAGO APROBADO",
							Toast.LENGTH_LONG).show();
				} else {
					String q = "UPDATE call_ds SET cb64='" + rbp
							+ "' WHERE id='" + servicio + "'";
					sw.insert(q);

					Spinner spinFP = (Spinner) rootView
							.findViewById(R.id.spinnerFormaPago);
					spinFP.setEnabled(true);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msg;
	}

	
	
	/**
	 * Downloads the PEM text from the server on each call, strips the header and footer lines,
	 * Base64-decodes the rest and builds a PKCS#8 RSA private key with the "BC" provider.
	 */
	public java.security.PrivateKey ReadPrivateKey() throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
		String url = ServicioWeb.servidor()+"/sw/bpk/1.pem";
		URL website;
		website = new URL(url);
		URLConnection urlConnection = website.openConnection();
		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		ByteArrayOutputStream leidos = new ByteArrayOutputStream();
		try {
			for (int b = in.read(); b != -1; b = in.read())
				leidos.write(b);
		} finally {
			in.close();
		}
		byte [] keyBytes = leidos.toByteArray();
		
		// The pattern removes the BEGIN and END lines together with their line breaks, so only the
		// Base64 body is decoded.
		keyBytes = Base64.decode(
	            new String(keyBytes, "UTF-8")
	                    .replaceAll("(-+BEGIN RSA PRIVATE KEY-+\\r?\\n|-+END RSA PRIVATE KEY-+\\r?\\n?)", ""),
	            Base64.DEFAULT);

		KeyFactory keyFactory = null;
		try {

			keyFactory = KeyFactory.getInstance("RSA", "BC");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

		PKCS8EncodedKeySpec privSpec = new PKCS8EncodedKeySpec(keyBytes);

		java.security.PrivateKey privKey = keyFactory.generatePrivate(privSpec);
		Log.i("PRIVATE KEY","Key format: " +privKey.getFormat()+", algorithm: " +privKey.getAlgorithm());

		return privKey;
	}

	/**
	 * Downloads a second PEM from the server on each call, strips its PUBLIC KEY header and footer
	 * and decodes the X.509 body into an RSA public key.
	 */
	public PublicKey ReadPublicKey() throws IOException,
			InvalidKeySpecException, NoSuchAlgorithmException,
			InvalidKeyException {

		// READ Key
		String url = ServicioWeb.servidor()+"/sw/bpk/2.pem";
		URL website;
		website = new URL(url);
		URLConnection urlConnection = website.openConnection();
		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
		ByteArrayOutputStream leidos = new ByteArrayOutputStream();
		try {
			for (int b = in.read(); b != -1; b = in.read())
				leidos.write(b);
		} finally {
			in.close();
		}
		byte [] keyBytes = leidos.toByteArray();
		String pubKey = new String(keyBytes, "UTF-8");
		Log.i("PUBLIC KEY",pubKey);
		keyBytes = Base64.decode(pubKey.replaceAll("(-+BEGIN PUBLIC KEY-+\\r?\\n|-+END PUBLIC KEY-+\\r?\\n?)", ""),
	            Base64.DEFAULT);

		 X509EncodedKeySpec spec =
			       new X509EncodedKeySpec(keyBytes);
			   KeyFactory kf = KeyFactory.getInstance("RSA");
			   java.security.PublicKey publicKey;
			   // translateKey returns the key as an object of the same factory's provider.
			   publicKey = (PublicKey) kf.translateKey(kf.generatePublic(spec));

		return publicKey;
	}

	/**
	 * Encrypts the platform-default bytes of plain with RSA and PKCS#1 v1.5 padding and returns
	 * lowercase hex. It downloads the public key on every call, so one card payment downloads it
	 * four times. Any listed exception gives "".
	 */
	public String RSAEncrypt(String plain) {

		String encodedString = "";

		try {
			PublicKey publicKey;
			publicKey = ReadPublicKey();
			Cipher cipher;

			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedBytes = cipher.doFinal(plain.getBytes());
			encodedString = new String(Hex.encodeHex(encryptedBytes));
		} catch (InvalidKeySpecException | NoSuchAlgorithmException
				| IOException | NoSuchPaddingException | InvalidKeyException
				| IllegalBlockSizeException | BadPaddingException e) {
			e.printStackTrace();
		}

		return encodedString;
	}

	/**
	 * Signs the UTF-8 bytes of text with SHA1withRSA using the downloaded private key and returns
	 * the signature as hex, or "" on any listed exception.
	 */
	public String RSASign(String text) {

		String res = "";
		try {
			java.security.PrivateKey privKey = ReadPrivateKey();

			byte[] data = text.getBytes("UTF8");

			Signature sig = Signature.getInstance("SHA1WithRSA");
			sig.initSign(privKey);
			sig.update(data);

			byte[] signatureBytes = sig.sign();

			res = new String(Hex.encodeHex(signatureBytes));

		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| IOException | InvalidKeyException | SignatureException e) {
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Logs incidence ("3","1") and saves the new payment form on the server, then swaps in a new
	 * instance with the same arguments so the screen is rebuilt from the saved data.
	 */
	public void recargaFragment(String fPago){
		// Registra la incidencia y cambia la forma de pago en el servidor.
		
		funciones.guardaIncidencia(servicio, "3", "1");
		funciones.cambiaFormaPago(servicio, fPago);
		
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		args.putString("servicio", servicio);
		Fragment fragment = new FragmentFinServicio();
		fragment.setArguments(args);
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		// This fragment is removed in one transaction and the new one placed in content_frame in a
		// second.
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commit();

	}
	/**
	 * Rebuilds the screen with the same arguments, without changing anything on the server.
	 */
	public void recargaFragment() {
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		args.putString("servicio", servicio);
		Fragment fragment = new FragmentFinServicio();
		fragment.setArguments(args);
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment)
				.commit();

	}

	/**
	 * Shows a dialog that cannot be dismissed by back or outside taps, only by its single
	 * "Aceptar" button.
	 */
	public void Dialogo(String t, String m) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(m)
				.setTitle(t)
				.setCancelable(false)
				.setNeutralButton("Aceptar",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Replaces this fragment with FragmentHome3 under that tag. It passes ddonde, unidad and
	 * operador, but not servicio.
	 */
	public void irAHome() {
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);
		Fragment fragment = new FragmentHome3();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		fragmentManager.beginTransaction().remove(this).commit();
		fragmentManager
				.beginTransaction()
				.replace(R.id.content_frame, fragment, "FragmentHome3").commit();
	}

}
