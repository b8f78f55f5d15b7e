/*
 * Shows the home button panel for one unit and keeps it in step with that unit's shift state on
 * the server. onCreateView reads the unit and the ddonde value from the fragment arguments, builds
 * a MainCore from ddonde, wires the click listeners, then calls actualizaBotones. actualizaBotones
 * hides every button and shows the set that matches the current TL, TD, T3 and EB state, starting
 * or stopping SrvPositioning along the way. Each action listener calls one MainCore method under a
 * progress dialog and shows a toast for known result codes. Unless the result is 0, it then calls
 * actualizaBotones again so the panel reflects the new state.
 */
package com.valbedex.camioneta4000taxi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FragmentHome extends Fragment {

    /**
     * Inflated layout that every findViewById in this class goes through, so it must be set before
     * onClickBotones or actualizaBotones run.
     */
    View rootView;
    /**
     * Server helper built from ddonde; every state query and action below goes through it, always
     * with unidad as the unit.
     */
    MainCore funciones;
    /**
     * Read from the arguments and only passed on, to MainCore here and to ServicioWeb in the EB
     * list query.
     */
    int ddonde;
    String unidad;
    /**
     * State flags cached by the last actualizaBotones call; each is true only when its query
     * returned exactly 2.
     */
    boolean hasTL, hasTD, hasT3, inBase;
    /**
     * Location source handed in through the arguments; the AAb action reads its last position from
     * it.
     */
    LocalizadorHome localizador;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //inflate the layout file for this fragment
        ddonde = getArguments().getInt("ddonde");
        unidad = getArguments().getString("unidad");
        funciones = new MainCore(ddonde);

        // Read with getSerializable and cast, so the caller must store a LocalizadorHome under the
        // localizador key or the cast throws ClassCastException.
        localizador = (LocalizadorHome) getArguments().getSerializable("localizador");

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Listeners are attached once per created view, and actualizaBotones only changes
        // visibility, so the same listeners stay valid across every refresh.
        onClickBotones();
        actualizaBotones();
        return rootView;
    }

    /* oculta todos los botones y muestra los que debe mostrar */
    public void actualizaBotones() {
        // oculta todos los botones que mostraban su precensia
        ocultaBotones();

        // Each query counts as true only on a result of 2, so 0, 1 or any other code leaves its
        // flag false and the branches below treat that step as not done.
        int resultado;

// verifica si esta en turno
        resultado = funciones.buscaTL(unidad);
        hasTL = (resultado == 2);

        resultado = funciones.buscaT3(unidad);
        hasT3 = (resultado == 2);

        resultado = funciones.buscaTD(unidad);
        hasTD = (resultado == 2);

        resultado = funciones.tieneEB(unidad);
        inBase = (resultado == 2);


        // Precedence is TL first, then TD, then EB, then T3, so with TL and no TD, being in base
        // wins over having T3. Example: buscaTL 2, buscaTD 1, tieneEB 2 and buscaT3 2 make inBase
        // true, so TDa, SB and T3a appear alongside AAb, and the positioning service is neither
        // started nor stopped.
        if (hasTL) // si tiene TL
        {
            if (hasTD) // revisa si tiene TD
            {
                // stopService on a service that is not running has no effect, so calling it on
                // every refresh in this state is harmless.
                getActivity().stopService(new Intent(getActivity(),
                        SrvPositioning.class));
                rootView.findViewById(R.id.btn_home_TDa).setVisibility(
                        View.VISIBLE);
                rootView.findViewById(R.id.btn_home_EBa).setVisibility(
                        View.VISIBLE);
                rootView.findViewById(R.id.btn_home_T3a).setVisibility(
                        View.VISIBLE);
                rootView.findViewById(R.id.btn_home_AAa).setVisibility(
                        View.VISIBLE);
            } else // no tiene TD
            {
                // AAb is shown in every state that has TL but not TD, whatever the base or T3
                // state.
                rootView.findViewById(R.id.btn_home_AAb).setVisibility(
                        View.VISIBLE);
                if (inBase) // si esta en base
                {
                    rootView.findViewById(R.id.btn_home_TDa).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_SB).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_T3a).setVisibility(
                            View.VISIBLE);
                } else if (hasT3) // Si tiene T3
                {
                    // SrvPositioning is started only in the last branch below and stopped in every
                    // other branch except the in-base one, which leaves it as it was.
                    getActivity().stopService(new Intent(getActivity(),
                            SrvPositioning.class));
                    rootView.findViewById(R.id.btn_home_TDa).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_EBa).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_RT3).setVisibility(
                            View.VISIBLE);
                } else // no esta en base ni tiene T3
                {
                    // startService on a service that is already running does not create a second
                    // instance, so repeated refreshes in this state keep a single running service.
                    getActivity().startService(new Intent(getActivity(),
                            SrvPositioning.class));
                    rootView.findViewById(R.id.btn_home_TDb).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_EBb).setVisibility(
                            View.VISIBLE);
                    rootView.findViewById(R.id.btn_home_T3b).setVisibility(
                            View.VISIBLE);
                }
            }
        } else // si no tiene TL
        {
            getActivity().stopService(new Intent(getActivity(),
                    SrvPositioning.class));
            // onClickBotones attaches listeners only to TLa, TDb, T3b, RT3, AAb, EBb and SB; the
            // TDa, EBa, T3a and AAa buttons shown here and in other branches get no listener from
            // this class.
            rootView.findViewById(R.id.btn_home_TLa).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_home_EBa).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_home_T3a).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_home_AAa).setVisibility(View.VISIBLE);
        }
    }

    public void ocultaBotones() {
        // Only direct children of layout_btns are touched, and only VISIBLE ones are set to GONE.
        // Children that are INVISIBLE or already GONE keep their state, and buttons nested in
        // inner layouts are left as they are.
        LinearLayout ll = (LinearLayout) rootView
                .findViewById(R.id.layout_btns);
        int numHijos = ll.getChildCount();
        for (int n = 0; n < numHijos; n++) {
            View cuadro = ll.getChildAt(n);
            if (cuadro.getVisibility() == View.VISIBLE)
                cuadro.setVisibility(View.GONE);
        }
    }

    public void onClickBotones() {
        // For the TL action, 0 means a server-side error and leaves the panel untouched. Codes 1
        // and 2 each get a toast, and any nonzero code, including ones with no message, triggers
        // actualizaBotones.
        rootView.findViewById(R.id.btn_home_TLa).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msg = "";
                        int resultado;

                        // The progress dialog is shown and cancelled within this same click
                        // callback, around a hazTL call that returns its code directly, so the
                        // handler waits for the server's answer before continuing.
                        final ProgressDialog ringProgressDialog = ProgressDialog
                                .show(getActivity(), "", "Espere...", true);

                        resultado = funciones.hazTL(unidad);

                        if (resultado == 0) {
                            msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad "
                                    + unidad;
                        } else {
                            if (resultado == 1)
                                msg = "Esta unidad ya tiene TL";
                            else if (resultado == 2)
                                msg = "TL realizado correctamente";
                            actualizaBotones();
                        }
                        // msg stays empty for unknown nonzero codes, and this check then skips the
                        // toast; every handler below follows the same pattern.
                        if (!msg.equals(""))
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                    .show();
                        ringProgressDialog.cancel();
                    }
                });

        // TD is taken only after confirmation; the No button or a back press (the dialog is
        // cancelable) just closes the dialog without calling the server.
        rootView.findViewById(R.id.btn_home_TDb).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("FIN DE LABORES")
                                .setMessage("¿Realmente desea terminar labores?")
                                .setCancelable(true)
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String msg = "";
                                        int resultado;
                                        // The confirmation dialog is closed before the progress
                                        // dialog opens, so the two are never shown together.
                                        dialog.cancel();
                                        final ProgressDialog ringProgressDialog = ProgressDialog
                                                .show(getActivity(), "", "Espere...", true);

                                        // The codes differ from hazTL: here 1 means TD was done
                                        // and 2 means the unit already had it.
                                        resultado = funciones.hazTD(unidad);

                                        if (resultado == 0) {
                                            msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad";
                                        } else {
                                            if (resultado == 1)
                                                msg = "TD realizado correctamente";
                                            else if (resultado == 2)
                                                msg = "Esta unidad ya tiene TD";
                                            actualizaBotones();
                                        }
                                        if (!msg.equals(""))
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                        ringProgressDialog.cancel();
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

        // For the T3 action, 1 means the unit already has T3, 2 means done and 3 means not
        // allowed; every nonzero code refreshes the panel.
        rootView.findViewById(R.id.btn_home_T3b).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msg = "";
                        int resultado;

                        final ProgressDialog ringProgressDialog = ProgressDialog
                                .show(getActivity(), "", "Espere...", true);

                        resultado = funciones.hazT3(unidad);

                        if (resultado == 0) {
                            msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad";
                        } else {
                            if (resultado == 1)
                                msg = "Esta unidad ya tiene T3";
                            else if (resultado == 2)
                                msg = "T3 realizado correctamente";
                            else if (resultado == 3)
                                msg = "No puede realizar T3";

                            actualizaBotones();
                        }
                        if (!msg.equals(""))
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                    .show();
                        ringProgressDialog.cancel();
                    }
                });

        rootView.findViewById(R.id.btn_home_RT3).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msg = "";
                        int resultado;

                        final ProgressDialog ringProgressDialog = ProgressDialog
                                .show(getActivity(), "", "Espere...", true);

                        // For hazRT3, 1 is a successful return to work, 2 means the unit has no T3
                        // and 3 means RT3 is not allowed.
                        resultado = funciones.hazRT3(unidad);

                        if (resultado == 0) {
                            msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad";
                        } else {
                            if (resultado == 1)
                                msg = "Regreso a labores correcto";
                            else if (resultado == 2)
                                msg = "Esta unidad no tiene T3";
                            else if (resultado == 3)
                                msg = "No puede realizar RT3";

                            actualizaBotones();
                        }

                        if (!msg.equals(""))
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                    .show();
                        ringProgressDialog.cancel();
                    }
                });

        rootView.findViewById(R.id.btn_home_AAb).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A new EditText is built on each click and placed in the dialog with
                        // setView after create; the Enviar handler reads it through the final
                        // input reference.
                        final EditText input = new EditText(getActivity());
                        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        // setMargins takes raw pixel values, not dp, so the 200 top margin pushes
                        // the field down by a different physical amount on each screen density.
                        lps.setMargins(5, 200, 5, 5);
                        input.setLayoutParams(lps);
                        input.setHint("Escriba un comentario");
                        input.setFocusable(true);
                        input.requestFocus();

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ACCIDENTE")
                                .setCancelable(true)
                                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String msg = "", coment;
                                        int resultado;
                                        dialog.cancel();

                                        coment = input.getText().toString();

                                        // Only a fully empty comment is refused, and it is refused
                                        // without a server call or a progress dialog; a comment
                                        // made only of spaces passes this check.
                                        if (coment.equalsIgnoreCase("")) {
                                            msg = "No se envió la notificación. Necesitas capturar un comentario.";
                                        } else {
                                            final ProgressDialog ringProgressDialog = ProgressDialog
                                                    .show(getActivity(), "", "Espere...", true);

                                            // getUltimaUbicacion must return a Location here,
                                            // because its latitude and longitude are read
                                            // directly; both are sent as decimal strings from
                                            // Double.toString.
                                            Location ubicacion = localizador.getUltimaUbicacion();
                                            resultado = funciones.AA(unidad, coment,
                                                    Double.toString(ubicacion.getLatitude()),
                                                    Double.toString(ubicacion.getLongitude()));

                                            // A 0 result neither refreshes the panel nor sets a
                                            // message, so no toast appears; 1 gives the sent toast
                                            // and other nonzero codes refresh silently.
                                            if (resultado != 0) {
                                                if (resultado == 1)
                                                    msg = "Se envió la notificación";

                                                actualizaBotones();
                                            }

                                            // The progress dialog exists only in this branch, so
                                            // it is cancelled here rather than after the toast.
                                            ringProgressDialog.cancel();
                                        }

                                        if (!msg.equals(""))
                                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.setView(input);
                        alert.show();
                    }
                });

        // The EB action builds its base list from a live query on each tap, so the dialog lists
        // the bases that are active at that moment.
        rootView.findViewById(R.id.btn_home_EBb).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("ENTRADA A BASE\nSelecione la base")
                                .setCancelable(true)
                                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        ServicioWeb https = new ServicioWeb(ddonde);
                        DatosSW ds = new DatosSW();
                        String consulta;
                        // Only rows with ac=1 are listed, sorted by des; column 0 is the id and
                        // column 1 the label, which matches the loop below.
                        consulta = "SELECT id, des FROM call_sit WHERE call_sit.ac=1 ORDER BY des";
                        ds.parsea(https.select(consulta));
                        // With no rows the dialog is still shown, holding only its title and the
                        // Cancelar button.
                        if (ds.ndatos > 0) {
                            final String[] itemsDes = new String[ds.ndatos];
                            final int[] itemsId = new int[ds.ndatos];
                            for (int n = 0; n < ds.ndatos; n++) {
                                // Integer.parseInt throws NumberFormatException if an id is not a
                                // decimal integer, which ends this click before the dialog is
                                // shown.
                                itemsId[n] = Integer.parseInt(ds.datos[n][0]);
                                itemsDes[n] = ds.datos[n][1];
                            }

                            // The index which maps straight to the parallel arrays, so picking the
                            // third label sends itemsId[2].
                            builder.setItems(itemsDes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String msg = "";
                                    int resultado;

                                    final ProgressDialog ringProgressDialog = ProgressDialog
                                            .show(getActivity(), "", "Espere...", true);

                                    // The id is turned into a string by concatenation, so id 7 is
                                    // sent as "7".
                                    resultado = funciones.hazEB(unidad, itemsId[which] + "");

                                    if (resultado == 0) {
                                        msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad";
                                    } else {
                                        // Any nonzero code other than -1 counts as success, so
                                        // every positive code from hazEB shows the entry message.
                                        if (resultado == -1)
                                            msg = "La unidad ya está un una base";
                                        else
                                            msg = "Se registró la entrada a base ";

                                        actualizaBotones();
                                    }

                                    if (!msg.equals(""))
                                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                                    ringProgressDialog.cancel();
                                }
                            });
                        }

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

        // For the SB action, 1 shows the exit toast, other nonzero codes refresh silently, and 0
        // shows the error without refreshing.
        rootView.findViewById(R.id.btn_home_SB).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String msg = "";
                        int resultado;

                        final ProgressDialog ringProgressDialog = ProgressDialog
                                .show(getActivity(), "", "Espere...", true);

                        resultado = funciones.hazSB(unidad);

                        if (resultado == 0) {
                            msg = "Error de la funcion en el servidor, en este caso no se envio el id de la unidad";
                        } else {
                            if (resultado == 1)
                                msg = "Salida de base correcto";
                            actualizaBotones();
                        }

                        if (!msg.equals(""))
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                                    .show();
                        ringProgressDialog.cancel();
                    }
                });
    }

}
