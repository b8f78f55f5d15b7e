/*
 * Shows a grid of home buttons and routes every tap to one handler that gathers the unit's
 * arguments. onCreateView sets the action bar title and then registers this fragment as the
 * listener of each direct child of layout_btns whose class name contains Button.
 */
package com.valbedex.camioneta4000taxi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentHome2 extends Fragment implements View.OnClickListener {

	View rootView;
	int ddonde;
	String unidad, operador;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//inflate the layout file for this fragment
		rootView = inflater.inflate(R.layout.fragment_home2, container, false);

		ddonde = getArguments().getInt("ddonde");
		unidad = getArguments().getString("unidad");
		operador = getArguments().getString("operador");
		((ActionBarActivity) this.getActivity()).getSupportActionBar().setTitle(
				"Inicio");
		((ActionBarActivity) this.getActivity()).getSupportActionBar()
				.setSubtitle(null); // Cambia el titulo
		ViewGroup ll = (ViewGroup) rootView
				.findViewById(R.id.layout_btns);
		for (int n = 0; n < ll.getChildCount(); n++) {
			View cuadro = ll.getChildAt(n);
			// This matches any class whose fully qualified name contains Button, such as
			// android.widget.Button; other child views get no listener.
			if (cuadro.getClass().getName().contains("Button")) {
				cuadro.setOnClickListener(this);
			}
		}
		return rootView;
	}

	@Override
	public void onClick(View view) {
		// Each tap builds a fresh Bundle with ddonde, unidad and operador; btnHome1 and btnHome2
		// also add tipo as "1" or "2".
		Bundle args = new Bundle();
		args.putInt("ddonde", ddonde);
		args.putString("unidad", unidad);
		args.putString("operador", operador);

		switch (view.getId()) {
		case R.id.btnHome1:
			args.putString("tipo", "1");
			break;
		case R.id.btnHome2:
			args.putString("tipo", "2");
			break;
		case R.id.btnHome3:
			break;
		case R.id.btnHome4: // Multidisparo
			break;
		case R.id.btnHome5: // Historial
			new FragmentHistorial();
			break;
		case R.id.btnHome6: // Bahia
			new FragmentBahia();
			break;
		case R.id.btnHome7: // En base

			break;
		case R.id.btnHome8:
			new FragmentAccidente();
			break;
		default:
			new FragmentDefault();
			break;
		}
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();

	}
}
