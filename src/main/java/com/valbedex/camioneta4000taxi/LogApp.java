/*
 * Collects an exception's message and its stack frames, joined with no separator, plus a caller
 * comment, then posts them as a "guardaLog" request with version "0" through a ServicioWeb built
 * with selector 1.
 */
package com.valbedex.camioneta4000taxi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogApp {
	private String mensaje="Sin detalle";
	private String delprogramador="";
	private String stack="";
	private String version="0";
	private ServicioWeb sw;
	
	
	LogApp(){
		sw=new ServicioWeb(1);
	}
	
	/**
	 * Returns true only when ejecutaProceso yields a positive count. Any exception raised while
	 * building or sending the report is printed and leaves the result false.
	 */
	public boolean reportaIncidencia(Exception ex, String comentarioProgramador){
		boolean regreso=false;
		try {
			this.delprogramador=comentarioProgramador;
			mensaje=ex.getMessage();
			for (int i=0; i < ex.getStackTrace().length; i++){
				stack=stack+ex.getStackTrace()[i].toString();
			}
			int rst=guardaLog();
			if(rst>0){
				regreso=true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regreso;
	}
	
	private int guardaLog(){
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("proceso", "guardaLog"));
		params.add(new BasicNameValuePair("mensaje", mensaje));
		params.add(new BasicNameValuePair("programador", delprogramador));
		params.add(new BasicNameValuePair("stack", stack));
		params.add(new BasicNameValuePair("version", version));
		
		int rst=sw.ejecutaProceso(params);
		return rst;
	}
}
