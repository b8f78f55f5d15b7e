/*
 * Turns a server reply into a string table in datos with ndatos rows and ncampos columns. parsea
 * accepts JSON, which parseaJson reads as an array of objects keyed d0, d1 and so on. It also
 * accepts a text format "rows,cols_cells" whose cells are separated by } and written as
 * "row,col=value". Each parse replaces the previous table, and failed text checks leave the counts
 * at zero, datos null and a reason in mensajeError.
 */
package com.valbedex.camioneta4000taxi;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatosSW {

	public String[][] datos;
	public int  ndatos=0,
				ncampos=0;

	public String mensajeError = "";

	/**
	 * StringTokenizer skips empty pieces between repeated separators; a null cadena is caught and
	 * logged, and the method returns null.
	 */
	private String[] extrae(String cadena,String caracter){
		String[] regreso = null;
		
		try{
			regreso = null;
			StringTokenizer tokens = new StringTokenizer(cadena,caracter);
			regreso=new String[tokens.countTokens()];
			int indice=0;
						
			while(tokens.hasMoreTokens()){
				regreso[indice]=tokens.nextToken();
				indice++;
			}
		}
		catch(Exception e){
			Log.i("Extractor", "Ocurrio un error A=:"+cadena+" B="+caracter );
		}
		
		return regreso;
	}
	/**
	 * True for text that parses as a JSON object or array; an object passes here but then fails in
	 * parseaJson, which needs an array.
	 */
	public boolean isJSONValid(String test) {
		try {
			new JSONObject(test);
		} catch (JSONException ex) {
			try {
				new JSONArray(test);
			} catch (JSONException ex1) {
				return false;
			}
		}
		return true;
	}
	public void parseaJson(String cadena){
		ndatos=0;
		ncampos=0;
		datos=null;
		try {
			// An empty array fails at getJSONObject(0), leaving ndatos 0 and datos null.
			JSONArray ja =new JSONArray(cadena);
			JSONObject jo=ja.getJSONObject(0);
			ndatos=ja.length();
			// Width is the first object's key count, and each row is read by keys d0 up to that
			// width. A row missing a key throws and leaves the table partly filled, with ndatos
			// already set.
			ncampos=jo.names().length();
			int[] dimensiones = {ndatos, ncampos};

			datos = (String[][]) Array.newInstance(String.class, dimensiones);
			Log.i("PARSER", "json="+cadena);
			Log.i("PARSER", "json alto="+ndatos+" json ancho="+ncampos);
			for(int fila=0;fila<ndatos;fila++){
				jo=ja.getJSONObject(fila);
				for (int columna=0;columna<ncampos;columna++){

					String indice="d"+columna;
					datos[fila][columna]=jo.getString(indice);

				}
			}


		}catch (Exception e){
			Log.i("PARSER", "ERROR no recuperable en json!!!"+e.getMessage());
			e.printStackTrace();
		}
	}

	//Este metodo performara la división de este objeto a una matriz
	public void parsea(String cadena){

            if( isJSONValid(cadena)) {
				Log.i("PARSER", "Se ha detectado un json se cambia la funcion");



				parseaJson(cadena);
				return;
			}


            String[] paso1 = extrae(cadena, "_");

			// For example, "1,2_0,0=5}0,1=abc" splits into "1,2" and "0,0=5}0,1=abc", giving one
			// row {"5", "abc"}. A value containing _ makes more than two pieces and ends in
			// Error#1.
			if(paso1.length == 2){
				//Error si no tiene dos casillas

				Log.i("PARSER", "Inicia pasa 1 correcto "+paso1[0]);
				String []aux = null;
				try {
					 aux = extrae(paso1[0], ",");
				}catch (Exception e){
					ndatos=0;ncampos=0;datos = null;
					mensajeError="Error#4:Se partio mal la cadena";
					Log.i("PARSER", "Parser falla en paso 1 codigoC:"+paso1[0]);
				}

				if(aux.length == 2){
					try {
						// If either count fails to parse, ndatos is reset to 0, so the flow ends
						// in the "No hay datos" branch.
						ndatos = Integer.parseInt(aux[0]);
					}catch(Exception e){
						ndatos=0;ncampos=0;datos = null;
						mensajeError="Error#3:El servidor arrojo un valor anomalo la cadena no se pudo decodificar";
						Log.i("PARSER", "Parser falla en paso 1 codigoA:"+paso1[0]);
					}
					try {
						ncampos = Integer.parseInt(aux[1]);
					}catch(Exception e){
						ndatos=0;ncampos=0;datos = null;
						mensajeError="Error#3:El servidor arrojo un valor anomalo la cadena no se pudo decodificar";
						Log.i("PARSER", "Parser falla en paso 1 codigoB:"+paso1[0]);
					}

					if(ndatos > 0){
						int [] dimensiones = {ndatos,ncampos};
						datos = (String[][]) Array.newInstance(String.class, dimensiones);
						aux = null;
						
						String paso2[] = extrae(paso1[1], "}");
						
						String celda = "";
						
						for(int x = 0; x < ndatos;x++){
							for(int y = 0; y < ncampos; y++){
								celda = x+","+y;
								
								// Every piece is scanned for each cell, so the cost grows as rows
								// × columns × pieces.
								for(int z = 0; z < paso2.length ;z++){

									// The piece that starts with "x,y=" is taken. Cells with no
									// matching piece stay null.
									if(paso2[z].startsWith(celda+"=")){

										try{
											String[] partes = extrae(paso2[z], "=");
											// An empty value such as "0,1=" yields one token, and
											// a value containing = yields more than two; both
											// store an empty string.
											if(partes.length ==2){
												datos[x][y]=partes[1];
											}else{
												datos[x][y]="";
											}
											break;
										}
										catch(Exception e){
											Log.i("PARSER", "Parser falla en paso 2 codigoA:"+paso2[z]);
										}
										
									}
								}
							}
						}
					}else{
						ndatos=0;ncampos=0;datos = null;	
						mensajeError="No hay datos";
					}
				}else{
					ndatos=0;ncampos=0;datos = null;
					mensajeError="Error#2:El servidor arrojo un valor anomalo la cadena no se pudo decodificar";
				}
			}else{
				ndatos=0;ncampos=0;datos = null;
				mensajeError="Error#1:El servidor arrojo un valor anomalo la cadena no se pudo decodificar "+paso1.length;
				Log.i("PARSER", "Paso 1 falla tragicamente codigo:"+paso1.length);
			}

	}
}
