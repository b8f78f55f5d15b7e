/*
 * Shows the main home menu for a unit and operator and decides, on each tap, whether a screen may
 * open. On creation it asks the server through MainCore whether the unit has pending services and
 * stores the count in pendientes. It then calls estaProximo on an OperadoresSQLite, with no
 * argument or with false depending on that result, and wires six image buttons to onClick. onClick
 * first requires a Wi-Fi or mobile connection, then picks a fragment for the button, checking the
 * operator's enHome status for some buttons. It replaces content_frame only when no services are
 * pending or the button is marked as an exception.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

public class FragmentHome3 extends Fragment implements View.OnClickListener {

    View rootView;
    MainCore mainCore;
    int ddonde;
    String unidad, operador;
    DatosSW dsw = new DatosSW();
    /**
     * Pending-service count from tienePendientes, with a -1 result stored as 0; onClick compares
     * it with 0 to decide whether navigation is allowed.
     */
    int pendientes = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate the layout file for this fragment
        rootView = inflater.inflate(R.layout.fragment_home3, container, false);

        ddonde = getArguments().getInt("ddonde");
        unidad = getArguments().getString("unidad");
        operador = getArguments().getString("operador");
        mainCore = new MainCore(ddonde);

        OperadoresSQLite ope = null;

        // A -1 result is folded into 0, so later checks treat it like zero pending services; any
        // other value is kept as is.
        pendientes = mainCore.tienePendientes(unidad);
        if (pendientes == -1) {
            // Como no tiene servicios en el host, entonces puede agregar la unidad al pool como disponible.
            pendientes = 0;
            // The helper is closed on both the normal and the failing path. If the constructor
            // throws, ope stays null and the catch skips cerrar; a failure here is caught and not
            // reported, so view creation continues.
            try {
                ope = new OperadoresSQLite(getActivity());
                ope.estaProximo();
                ope.cerrar();
            } catch (Exception e) {
                if (ope != null)
                    ope.cerrar();
            }
        } else {
			/*
			 * Si tiene servicios pendientes o por enviar, entonces que no se
			 * agregue la unidad al pool como disponible.
			 */
            try {
                ope = new OperadoresSQLite(getActivity());
                // Same open, call and close pattern as above, but estaProximo is given false.
                ope.estaProximo(false);
                ope.cerrar();
            } catch (Exception e) {
                if (ope != null)
                    ope.cerrar();
            }
        }


        ((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(
                "Inicio");
        ((ActionBarActivity) this.getActivity()).getSupportActionBar()
                .setSubtitle(null); // Cambia el titulo

        ((ImageView) rootView.findViewById(R.id.btnHome32)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.btnHome33)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.btnHome36)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.btnHome35)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.btnHome37)).setOnClickListener(this);
        ((ImageView) rootView.findViewById(R.id.btnHome38)).setOnClickListener(this);

        return rootView;

    }

    @Override
    public void onClick(View view) {
        // Every tap first needs Wi-Fi or mobile data as reported by Conectividad; otherwise no
        // case below runs and only the Dialogo notice appears.
        Conectividad checaConexion = new Conectividad(getActivity());
        if (checaConexion.conectadoWifi() || checaConexion.conectadoRedMovil()) {
            String fragmentTag = "";

            Fragment fragment = null;
            // ejecutafuera decides whether the shared navigation step at the end runs (1) or the
            // case has handled the tap itself (0); setting excepcion to 1 lets a case navigate
            // even with pending services.
            int ejecutafuera = 1;
            int excepcion = 0;

            Bundle args = new Bundle();
            args.putInt("ddonde", ddonde);
            args.putString("unidad", unidad);
            args.putString("operador", operador);

            switch (view.getId()) {
                case R.id.btnHome1: // Servicio inmediato
                    // The operator store is opened, checked with enHome and closed on each tap;
                    // when enHome is false the tap ends with the inactive toast.
                    OperadoresSQLite osq = new OperadoresSQLite(getActivity());
                    if (osq.enHome()) {
                        args.putString("tipo", "1");
                    } else {
                        ejecutafuera = 0;
                        Toast.makeText(getActivity(), "Estas inactivo.",
                                Toast.LENGTH_LONG).show();
                    }
                    osq.cerrar();
                    break;
                case R.id.btnHome37: // Enlace
                    break;
                case R.id.btnHome4:
                    break;
                case R.id.btnHome32:
                    OperadoresSQLite osq2 = new OperadoresSQLite(getActivity());
                    if (osq2.enHome()) {
                        args.putString("tipo", "3");
                    } else {
                        ejecutafuera = 0;
                        Toast.makeText(getActivity(), "Estas inactivo.",
                                Toast.LENGTH_LONG).show();
                    }
                    osq2.cerrar();
                    break;
                case R.id.btnHome33:
                    excepcion = 1;
                    break;
                case R.id.btnHome35: // Historial
                    // The history case handles its own navigation in most paths, so the shared
                    // step stays off unless sitio turns out nonzero below.
                    ejecutafuera = 0;
                    if (pendientes == 0) {
                        // A buscaSitio result of 0 leads to the four-option menu; any other value
                        // opens FragmentHistorial directly through the shared step.
                        int sitio = mainCore.buscaSitio(unidad, operador);
                        if (sitio == 0)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // Because setCancelable is false, only Cancelar or picking an option
                            // closes this menu; a back press does not.
                            builder.setTitle("Seleccione una opcion")
                                    .setCancelable(false)
                                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // The order of these labels fixes the which values checked below, from
                            // 0 for the first label to 3 for the last.
                            String[] opcionesDes = {"Pendientes", "Historial", "Pendientes AMEX", "Pendientes sincronizar"};

                            builder.setItems(opcionesDes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Fragment fragmentHistorial;
                                    String fragmentTag;

                                    int cualOpcion = which;
                                    // This callback runs after the menu choice, not during the
                                    // tap, so it builds its own Bundle of unit arguments for the
                                    // chosen screen.
                                    Bundle args = new Bundle();
                                    args.putInt("ddonde", ddonde);
                                    args.putString("unidad", unidad);
                                    args.putString("operador", operador);

                                    if (cualOpcion == 0) // Pendientes: no hace nada
                                    {
                                    } else if (cualOpcion == 1) // Historial
                                    {
                                        fragmentHistorial = new FragmentHistorial();
                                        fragmentTag = "FragmentHistorial";
                                        fragmentHistorial.setArguments(args);
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentHistorial, fragmentTag).commit();
                                    } else if (cualOpcion == 2) // AMEX
                                    {
                                        // Options 1 to 3 all open FragmentHistorial in
                                        // content_frame under the same tag and differ only in
                                        // their arguments: option 2 adds AMEX="1" and option 3
                                        // adds psincronizar="1".
                                        fragmentHistorial = new FragmentHistorial();
                                        fragmentTag = "FragmentHistorial";
                                        args.putString("AMEX", "1");
                                        fragmentHistorial.setArguments(args);
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentHistorial, fragmentTag).commit();

                                    } else {
                                        fragmentHistorial = new FragmentHistorial();
                                        fragmentTag = "FragmentHistorial";
                                        args.putString("psincronizar", "1");
                                        fragmentHistorial.setArguments(args);
                                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragmentHistorial, fragmentTag).commit();

                                    }
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else
                        {
                            fragment = new FragmentHistorial();
                            fragmentTag = "FragmentHistorial";
                            ejecutafuera = 1;
                        }
                    } else {
                        // This toast appears for any nonzero count, since -1 was already turned
                        // into 0 in onCreateView.
                        Toast.makeText(getActivity(),
                                "Tienes servicios sin concluir, finalizalos antes.",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.btnHome36: // Bahia
                    OperadoresSQLite osq4 = new OperadoresSQLite(getActivity());
                    // Bahia opens only when enHome is true, and even then it still goes through
                    // the pending check in the shared step.
                    if (osq4.enHome()) {
                        fragment = new FragmentBahia();
                        fragmentTag = "FragmentBahia";
                    } else {
                        ejecutafuera = 0;
                        Toast.makeText(getActivity(), "Estas inactivo.",
                                Toast.LENGTH_LONG).show();
                    }
                    osq4.cerrar();
                    break;

                case R.id.btnHome38: // Accidente
                    // Setting excepcion lets the accident screen open even while services are
                    // pending.
                    fragment = new FragmentAccidente();
                    fragmentTag = "FragmentAccidente";
                    excepcion = 1;
                    break;
                default:
                    // Any id without its own case falls back to FragmentDefault.
                    fragment = new FragmentDefault();
                    fragmentTag = "FragmentDefault";
                    break;
            }

            // Example: with pendientes 2, a tap on Bahia with enHome true gives ejecutafuera 1,
            // excepcion 0 and a fragment, so the first test fails and the toast shows. In the same
            // state, tapping Accidente opens FragmentAccidente because excepcion is 1.
            if (ejecutafuera == 1) {
                // A null fragment skips navigation even when the pending rule allows it. A
                // negative pendientes other than -1 fails both tests, so that tap neither
                // navigates nor shows the toast.
                if ((pendientes == 0 || excepcion == 1) && fragment != null) {
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getActivity()
                            .getSupportFragmentManager();
                    // replace removes the fragment currently in content_frame, this one included,
                    // and registers the new one under fragmentTag; with no addToBackStack, the
                    // back button does not return here.
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment, fragmentTag)
                            .commit();
                } else if (pendientes > 0 && excepcion == 0) {
                    Toast.makeText(getActivity(),
                            "Tienes servicios sin concluir, finalizalos antes.",
                            Toast.LENGTH_LONG).show();
                }
            }
        } else // No conectado a internet
        {
            Dialogo("Conexión a Internet",
                    "Debe estar conectado a internet para poder usar esta aplicación.");
        }

    }

    /**
     * Builds a one-button notice that is not cancelable, so back presses and outside taps do not
     * dismiss it; only Aceptar closes it.
     */
    public void Dialogo(String t, String m) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setMessage(m).setTitle(t).setCancelable(false)
                .setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
