/*
 * Lists the kronos of one service and lets the operator mark each one as aboard, then opens
 * FragmentEnServicio. onCreateView reads the arguments and, when Conectividad reports a
 * connection, calls inicializa. inicializa fetches the kronos rows through MainCore.obtenKronos
 * and asks ServicioWeb for each row's confirmado flag in tele_ruta. The item listener and the
 * continue button each fetch the rows again and rebuild the shared items, conVale and cerrado
 * fields before acting, so their decisions follow the server rather than the icons on screen.
 */
package com.valbedex.camioneta4000taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FragmentDesaforo extends Fragment{
	MainCore funciones;
	ServicioWeb sw;
	DesaforoCustomAdapter adapter;
	AuxMethods am;
	String[] datos;
	String unidad,operador,servicio;
	ListView listaDesaforo;
	private Conectividad checaConexion;
	/**
	 * Holds the latest parsed kronos rows, shared by inicializa, the button and the item listener.
	 * Column 0 is the list text, 1 the kronos value shown in the dialog and written to call_ds, 2
	 * the tele_ruta id, 3 the value summed into conVale, 4 the status where 2 means closed, and 5
	 * the route shown in the header.
	 */
	DatosSW respuesta=new DatosSW();
	/**
	 * Reused for every per-row confirmado query, so it only holds the answer for the row just
	 * checked.
	 */
	DatosSW respuestaConfirmado=new DatosSW();
	/**
	 * Backs the adapter; the item listener changes an entry's image here so that rows inflated
	 * again keep the check icon.
	 */
	ArrayList<ItemDesaforo> arrDesaforo= new ArrayList<ItemDesaforo>();
	int opcion, ddonde;
	TextView tvd;
	View rootView;
	/**
	 * items[i] is 1 when row i's tele_ruta confirmado is "1", otherwise 0; conVale[i] is column 3
	 * parsed as an int. Every fetch replaces both arrays.
	 */
	int []items,conVale;
	/**
	 * Overwritten for each row, so after a loop it reflects only the last row's status.
	 */
	public boolean cerrado=false;
	private View viewaux;
	/**
	 * Empty for the first row, otherwise the one-based row number appended to the call_ds column
	 * name t9.
	 */
	private String sufijoKronos="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		// The arguments must carry these keys; ddonde is handed to MainCore and ServicioWeb.
		ddonde=getArguments().getInt("ddonde");
		unidad=getArguments().getString("unidad");
		operador=getArguments().getString("operador");
		servicio=getArguments().getString("servicio");
		funciones = new MainCore(ddonde);
		sw=new ServicioWeb(ddonde);
		checaConexion=new Conectividad(getActivity());
		rootView = inflater.inflate(R.layout.fragment_desaforo, container,	false);
		listaDesaforo=(ListView) rootView.findViewById(R.id.listDesaforo);
		tvd=(TextView)rootView.findViewById(R.id.textView1Desaforo);
		tvd.setText("Debes seleccionar los kronos que abordan a tu unidad");
		// Without a connection inicializa never runs, so the list stays empty and the continue
		// button gets no listener.
		if(checaConexion.verificaConexion())
			inicializa();
		else
			Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde",Toast.LENGTH_LONG).show();
		listaDesaforo.setOnItemClickListener(new ListaItemClickListener());
		return rootView;
	}
	private void inicializa(){
		String texto=funciones.obtenKronos(servicio);
		respuesta.parsea(texto);  
		if (respuesta.ndatos>0) {
			items=new int[respuesta.ndatos];
			conVale=new int[respuesta.ndatos];
			// cnt counts rows already confirmed when the screen opens; GranTotal is the row count
			// compared against the conVale sum below.
			int cnt=0,GranTotal=respuesta.ndatos;
			for (int i = 0; i < respuesta.ndatos; i++) {	
				// Rewritten on every iteration, so the header ends up showing the last row's
				// route.
				tvd.setText("Debes seleccionar los kronos que abordan a tu unidad RUTA:"+respuesta.datos[i][5]);
				items[i]=0;
				// Integer.parseInt throws on a non-numeric column 3 or 4.
				conVale[i]=Integer.parseInt(respuesta.datos[i][3]);
				cerrado=(Integer.parseInt(respuesta.datos[i][4])==2)?true:false;
				int img=R.drawable.ic_kronos;
				String tx=sw.select("SELECT confirmado FROM tele_ruta WHERE id=?", respuesta.datos[i][2]);
				respuestaConfirmado.parsea(tx);
				if(respuestaConfirmado.ndatos>0){
					if(respuestaConfirmado.datos[0][0].equals("1")){
						img=R.drawable.ic_ok;
						items[i]=1;
						cnt++;
					}
				}
				arrDesaforo.add(new ItemDesaforo(img, respuesta.datos[i][0]));
			}
			adapter = new DesaforoCustomAdapter(getActivity(), R.layout.item_desaforo, arrDesaforo);
			listaDesaforo.setAdapter(adapter);
			rootView.findViewById(R.id.btnContinuarDesaforo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					String Mensaje="";
					int cuantos=0,total,confirmado=0;
					if(checaConexion.verificaConexion()){
						// Fetches again so the decision uses the server state at the moment of the
						// click, not the state from when the screen opened.
						String texto=funciones.obtenKronos(servicio);
						respuesta.parsea(texto);  
						if (respuesta.ndatos > 0 ) {
							items=new int[respuesta.ndatos];
							conVale = new int[respuesta.ndatos];
							for (int i = 0; i < respuesta.ndatos; i++) {
								tvd.setText("Debes seleccionar los kronos que abordan a tu unidad RUTA:"+respuesta.datos[i][5]);
								items[i]=0;
								conVale[i] = Integer.parseInt(respuesta.datos[i][3]);
								cerrado=(Integer.parseInt(respuesta.datos[i][4])==2)?true:false;
								String tx=sw.select("SELECT confirmado FROM tele_ruta WHERE id=?", respuesta.datos[i][2]);
								respuestaConfirmado.parsea(tx);
								if(respuestaConfirmado.ndatos>0){
									if(respuestaConfirmado.datos[0][0].equals("1"))
										items[i]=1;
								}
							}
						}
						// If the new fetch returned no rows, the arrays from the previous fetch
						// are counted instead.
						total=items.length;
						for(int i=0; i<items.length;i++)
							cuantos+=items[i];
						for(int i=0; i<conVale.length;i++)
							confirmado+=conVale[i];
						// cuantos counts rows confirmed in tele_ruta and confirmado sums conVale.
						// Example: three rows with conVale 1,1,0 and one row confirmed give
						// cuantos 1 and confirmado 2, which is less than 3, so unless the service
						// is closed only the wait message appears.
						if (cuantos>0 ) {
							if(confirmado<total && !cerrado){
								Mensaje="Solo han confirmado. "+confirmado+" abordo espera a que todos esten confirmados";
								Bundle args = new Bundle();
								args.putInt("ddonde", ddonde);
								args.putString("unidad", unidad);
								args.putString("operador", operador);
								getActivity().getSupportFragmentManager();
							}else{
								// Navigation passes nKronos as the number of confirmed rows and
								// marks the service type as desaforo.
								Mensaje="Ok. "+cuantos+" abordo";
								Bundle args = new Bundle();
								args.putInt("ddonde", ddonde);
								args.putString("unidad", unidad);
								args.putString("operador", operador);
								args.putString("servicio", servicio);
								args.putInt("nKronos", cuantos);
								args.putString("tServicio", "desaforo");
								Fragment fragment = new FragmentEnServicio();
								fragment.setArguments(args);
								FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
								fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
							}
						}else{
							Mensaje="No ha seleccionado ning\u00fan kronos";
						}
						Toast.makeText(getActivity(), Mensaje,Toast.LENGTH_SHORT).show();
					}else
						Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde",Toast.LENGTH_LONG).show();
				}
			});
			// Continue automatically once every kronos is confirmed or the service is closed
			if(cnt>0 || cerrado){
				// Example: three rows with conVale 1,1,1 sum to 3, which reaches GranTotal, so the
				// button is clicked automatically. A closed service skips the count check
				// entirely.
				int confirmado=0;
				for(int i=0; i<conVale.length;i++)
					confirmado+=conVale[i];
				if(confirmado>=GranTotal || cerrado)
					rootView.findViewById(R.id.btnContinuarDesaforo).performClick();
			}
		}else{
			// With no rows, the list's parent layout is emptied and replaced by a centred message.
			TextView tv = new TextView(getActivity());
			tv.setText("ESTE SERVICIO NO TIENE KRONOS.");
			tv.setTextSize(25);
			tv.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			tv.setGravity(Gravity.CENTER);
			LinearLayout ly=(LinearLayout)rootView.findViewById(R.id.listPadreDesaforo);
			ly.setOrientation(LinearLayout.VERTICAL);
			ly.removeAllViews();
			ly.setGravity(Gravity.CENTER);
			ly.addView(tv);
		}
	}
	private class ListaItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, final View view,final int op, long id) {
			// Stored in fields because the dialog's Yes handler runs later and reads opcion and
			// viewaux, not the parameters.
			opcion=op;
			opcion=op;
			viewaux=view;
			sufijoKronos="";
			String texto;
			if(checaConexion.verificaConexion()){
				texto=funciones.obtenKronos(servicio);
				respuesta.parsea(texto);  
				if (respuesta.ndatos > 0 ) {
					items=new int[respuesta.ndatos];
					conVale = new int[respuesta.ndatos];
					for (int i = 0; i < respuesta.ndatos; i++) {
						tvd.setText("Debes seleccionar los kronos que abordan a tu unidad RUTA:"+respuesta.datos[i][5]);
						items[i]=0;
						conVale[i] = Integer.parseInt(respuesta.datos[i][3]);
						cerrado=(Integer.parseInt(respuesta.datos[i][4])==2)?true:false;
						String tx=sw.select("SELECT confirmado FROM tele_ruta WHERE id=?", respuesta.datos[i][2]);
						respuestaConfirmado.parsea(tx);
						if(respuestaConfirmado.ndatos>0){
							if(respuestaConfirmado.datos[0][0].equals("1"))
								items[i]=1;
						}
					}
				}
				// op indexes the freshly rebuilt conVale; a zero there blocks confirmation with a
				// message instead of the dialog.
				if(conVale[op]==0){
					Toast.makeText(getActivity(), "No puedes dar abordo a este kronos porque aun no lo confirman en portal.",Toast.LENGTH_LONG).show();
				}else{
					AlertDialog.Builder builderX = new AlertDialog.Builder(getActivity());
					builderX.setTitle("Confirmar kronos").setMessage("\u00bfRealmente quiere confirmar al kronos "+respuesta.datos[opcion][1]+"?").setCancelable(false)
					.setPositiveButton("Si", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int id) {
							// Skips rows already confirmed, so confirming the same kronos twice
							// sends no second pair of updates.
							if(items[opcion]==0){
								ImageView imageAux = (ImageView) viewaux.findViewById(R.id.imageDesaforo);
								imageAux.setImageResource(R.drawable.ic_ok);
								arrDesaforo.get(opcion).image=R.drawable.ic_ok;
								items[opcion]=1;
								// Example: the third row (opcion 2) gives suffix "3", so the
								// kronos value goes to column t93; the first row writes plain t9.
								if(opcion>0)
									sufijoKronos=""+(opcion+1);
								// Marks the row confirmed in tele_ruta, then stores the kronos
								// value in the service's call_ds row, whose id is servicio.
								sw.insert("UPDATE tele_ruta SET confirmado='1',fcu=NOW(),hcu=NOW() WHERE id=?", respuesta.datos[opcion][2]);
								sw.insert("UPDATE call_ds SET t9"+sufijoKronos+"=? WHERE id=?", respuesta.datos[opcion][1], servicio);
							}
						}
					})
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {	}
					});
					AlertDialog alertX = builderX.create();
					alertX.show();
				}
			}else
				Toast.makeText(getActivity(), "No se pudo establecer la conexion con el servidor intenta mas tarde",Toast.LENGTH_LONG).show();
		}
	}
	private class DesaforoCustomAdapter extends ArrayAdapter<ItemDesaforo> {
		Context context; 
		int layoutResourceId;   
		ArrayList<ItemDesaforo> data=new ArrayList<ItemDesaforo>();
		LinearLayout linearMain;
		public DesaforoCustomAdapter(Context context, int layoutResourceId, ArrayList<ItemDesaforo> data) {
			super(context, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			View row = inflater.inflate(layoutResourceId, parent, false);
			ItemDesaforo item = data.get(position);
			if(item.image>0){
				ImageView image = (ImageView) row.findViewById(R.id.imageDesaforo);
				int outImage=item.image;
				image.setImageResource(outImage);
			}
			TextView tv1 = (TextView)row.findViewById(R.id.tvKronos);
			tv1.setText(item.linea1);
			return row; 
		}
	}
}
