/*
 * Keeps one local SQLite database for a taxi app. It holds a single settings row, a throttled log
 * of GPS points for each service folio, a queue of closed folios, retry counts and cached
 * end-of-service forms. The constructor opens the database through the helper and puts it in the
 * shared db field, and every database method checks that field for null before reading or writing.
 * Folios pass through puedoInsertarCoordenada and insertaCoordenadasServicio into sys_cds, through
 * dejaDeGuardar, atendiendo and dsPendiente in APPCerrados, and through setEvento, confirmaFin,
 * DamePendientes and eliminacache in confi and cache. Every APPData query targets the row with
 * id=1.
 */
package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class OperadoresSQLite {
	
	/**
	 * Built once in the constructor; db below is obtained from it and shared by every query method
	 * until cerrar closes it.
	 */
	OperadoresSQLiteHelper usdbh;
	SQLiteDatabase db;
	
	
	public OperadoresSQLite(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences(
        		MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		// The default Integer.MIN_VALUE covers a missing key, and any zero or negative value is
		// replaced with 1, so the helper always receives a positive version.
		int version=preferences.getInt("appVersion", Integer.MIN_VALUE);
		if(version<=0) version=1;
		usdbh = new OperadoresSQLiteHelper(context, "DBCamioneta4000", null, version);
		db = usdbh.getReadableDatabase();
		
	}
	
	/** 
	 * 
	 * Argumentos para las consultas parametrizadas; un null se guarda como el texto "null"
	 * 
	 * */
	private static String[] argumentos(String... valores){
		String[] r = new String[valores.length];
		for(int i=0;i<valores.length;i++){
			// For example, argumentos("15", null) yields {"15", "null"}, which is then bound
			// positionally in place of each ? in the statement.
			r[i] = String.valueOf(valores[i]);
		}
		return r;
	}
	
	/** 
	 * 
	 * Regresa si puede o no ver el servicio
	 * 
	 * */
	public boolean puedeVerServicio(){
		
		// Defaults to true, so a null database or a missing APPData row lets the service be seen
		// without touching the counter.
		boolean res = true;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT csv FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){
								
				c.moveToFirst();
				int csv = c.getInt(0);
				// Three views are allowed: csv values 0, 1 and 2 are raised to 1, 2 and 3 and
				// return true; once csv is 3 or more the call returns false and leaves the counter
				// unchanged.
				if(csv<3){
					csv++;
					//updateamos valores local
					db.execSQL("UPDATE APPData SET csv='"+csv+"' WHERE id=1");
				}else{
					res = false;
				}				
								
			}
			
			c.close();
			
		}
		
		return res;
		
	}
	
	
	/** 
	 * 
	 * Resta uno al contador de servicio
	 * 
	 * */
	public void reduceCSV(){
		
		if(db!=null){			
			Cursor c = db.rawQuery("SELECT csv FROM APPData WHERE id=1", null);
			if(c.getCount()>0){								
				c.moveToFirst();
				int csv = c.getInt(0);
				// Floor at zero: a counter of 0 stays 0, so repeated calls cannot push it
				// negative.
				if(csv>0){
					csv--;
					//updateamos valores local
					db.execSQL("UPDATE APPData SET csv='"+csv+"' WHERE id=1");
				}													
			}
			c.close();
		}		
	}
	
	
	/** 
	 * 
	 * Reinicia el contador a ceros
	 * 
	 * */
	public void reiniciaCSV(){
		
		// Writes zero without reading, so afterwards puedeVerServicio again returns true three
		// times before returning false.
		if(db!=null){
			//updateamos valores local
			db.execSQL("UPDATE APPData SET csv=0 WHERE id=1");
		}
		
	}
	
	
	/** 
	 * 
	 * Para registrar localmente las coordenadas del servicio mientras hay servicio.
	 * 
	 * */
	public void insertaCoordenadasServicio(String datos[]){
		
		if(db!=null){			
			try{				
				// datos needs at least six entries, in the order ds, lat, lon, fr, hr, es. Folios
				// already in APPCerrados are skipped, so after dejaDeGuardar runs for a folio no
				// more points are stored for it. Any exception, a shorter array included, is
				// caught and only logged.
				if(!dsBetado(datos[0]))
				{				
					db.execSQL("INSERT INTO sys_cds (id, ds, lat, lon, fr, hr,es) VALUES (NULL, ?,?,?,?,?,?)", argumentos(datos[0],datos[1],datos[2],datos[3],datos[4],datos[5]));
					Log.i("GCoordenada", "Servicio con ID:"+datos[0]+" no presenta problemas se almacenan coordenadas localmente ("+datos[1]+","+datos[2]+") ");
				}else{				
					Log.i("GCoordenada", "Servicio con ID:"+datos[0]+" no presenta problemas pero ya esta amrcado como cerrado no se almacenan mas coordenadas");
				}
			}catch(Exception e){
				Log.i("GCoordenada", "Ocurrio un error al guardar coordenadas locales"+e.getMessage());
			}
		}
		
	}
	
	/** 
	 * 
	 * Regresa TRUE si el DS (folio) del servicio ya esta marcado como cerrado
	 * 
	 * */
	public boolean dsBetado(String ds){
		// Any APPCerrados row with that ds counts as closed; a failed query leaves the result
		// false, so the folio is treated as still open.
		boolean r = false;
		Cursor c = null;
		if(db!=null){			
			try{
				c = db.rawQuery("SELECT id FROM APPCerrados WHERE ds=? ", argumentos(ds));
				if(c.getCount()>0){
					r = true;
				}
				c.close();				
			}catch(Exception e){
				if(c!=null) if(!c.isClosed()) c.close();
			}
		}		
		return r;		
	}
	
	
	/** 
	 * 
	 * Regresa el DS (folio) de la siguiente orden pendiente a cerrar
	 * 
	 * */
	public String dsPendiente(){
		// "0" stands for no pending folio. It is returned when the database is null, when no row
		// has atendiendo=0, or when the query throws.
		String r = "0";
		Cursor c = null;
		if(db!=null){			
			try{
				// Oldest first by id, and only rows not yet flagged, so after atendiendo(ds) runs
				// the next call moves on to the following folio.
				c = db.rawQuery("SELECT ds FROM APPCerrados WHERE atendiendo=0 ORDER BY id ASC LIMIT 1 ", null);
				if(c!=null && c.getCount()>0){
					c.moveToFirst();
					r = c.getString(0);
					c.close();	
				}else{
					if(c!=null) if(!c.isClosed()) c.close();
					Log.i("GCoordenada", "Error en el query no arrojo valores cursor=null");
				}					
			}catch(Exception e){
				Log.i("GCoordenada", "Error al intentar buscar servicio: "+e.getMessage());
				if(c!=null) if(!c.isClosed()) c.close();
			}
		}		
		return r;		
	}
	
	
	/** 
	 * 
	 * Busca el DS (folio) indicado entre los servicios cerrados
	 * 
	 * */
	public String dsPendiente(String busca){
		// Acts as an existence check. It returns the stored ds that matches busca, whatever its
		// atendiendo flag, and "0" when there is none or the query fails.
		String r = "0";
		Cursor c = null;
		if(db!=null){
			try{
				c = db.rawQuery("SELECT ds FROM APPCerrados WHERE ds=? ORDER BY id ASC LIMIT 1 ", argumentos(busca));
				if(c.getCount()>0){
					c.moveToFirst();
					r = c.getString(0);
				}
				c.close();
			}catch(Exception e){
				if(c!=null) if(!c.isClosed()) c.close();
			}
		}		
		return r;		
	}
	
	
	
	/** 
	 * 
	 * Tratamos de marcar en la cola de servicios pendientes que el primero ya empezo a obtenerse
	 * 
	 * */
	public void atendiendo(String despacho){
		if(db!=null){
			try{				
				// Flags every row with that folio. Errors are logged and otherwise ignored.
				db.execSQL("UPDATE appCerrados SET atendiendo=1 WHERE ds=? ", argumentos(despacho));
			}catch(Exception e){
				Log.i("CERRADOS", "Ocurrio un error al SETEAR cerrados locales"+e.getMessage());
			}
		}		
	}	
	
	
	/**
	 * 
	 *  
	 * Marcamos el servicio como cerrado para dejar de guardar sus coordenadas,
	 * eliminado registros previos...
	 * 
	 * 
	 * */
	public void dejaDeGuardar(String[] datos){
		if(db!=null){			
			try{				
				// Deleting and then inserting keeps a single APPCerrados row per folio and resets
				// atendiendo to 0. A folio that is closed again therefore re-enters the
				// dsPendiente queue with a new id, at its end.
				db.execSQL("DELETE FROM appCerrados WHERE ds=? ", argumentos(datos[0]));
				// datos needs ds, lat and lon at indexes 0 to 2. Both fr and hr receive the full
				// datetime('now') text, which SQLite gives in UTC.
				db.execSQL("INSERT INTO APPCerrados (id, ds, lat, lon, fr, hr,atendiendo) VALUES (NULL, ?,?,?,datetime('now'),datetime('now'),0)", argumentos(datos[0],datos[1],datos[2]));				
			}catch(Exception e){
				Log.i("CERRADOS", "Ocurrio un error al guardar cerrados locales"+e.getMessage());
			}
		}		
	}
	
	
	/** *
	 * Marcamos un nuevo evento de finalizar servicio
	 * 
	 * */
	public void setEvento(String servicio){
		
		Cursor c = null;
		
		if(db!=null){
			try{				
				// Upsert done by hand. The first call for a folio inserts intentos=1 and sta=1,
				// and each later call adds one, so three calls leave intentos at 3, which
				// getEvento then reports.
				c = db.rawQuery("SELECT id FROM confi WHERE ds=? ", argumentos(servicio));
				if(c.getCount()>0){
					db.execSQL("UPDATE confi SET intentos=intentos+1 WHERE ds=? ", argumentos(servicio));
				}else{
					db.execSQL("INSERT INTO confi(ds,intentos,sta) VALUES(?,'1','1') ", argumentos(servicio));
				}	
				c.close();	
			}catch(Exception e){
				if(c!=null) if(!c.isClosed()) c.close();
			}			
		}		
	}
	
	
	/** *
	 * Obtenemos cuantas veces se ha intentado finalizar el servicio
	 * 
	 * */
	public int getEvento(String servicio){
		// 0 means no confi row exists yet for the folio, or the query failed.
		int r=0;		
		Cursor c = null;		
		if(db!=null){
			try{				
				c = db.rawQuery("SELECT intentos FROM confi WHERE ds=? LIMIT 1 ", argumentos(servicio));
				if(c.getCount()>0){
					//si existe, obtenemos el resultado...
					c.moveToFirst();
					r = c.getInt(0);
				}
				c.close();
			}catch(Exception e){
				if(c!=null) if(!c.isClosed()) c.close();
			}
		}	
		return r;		
	}
	
	/** *
	 * 
	 * Agregamos el procedimiento para confirmar
	 * 
	 * 
	 * */	
	public int confirmaFin(String servicio,String nt,String ntar,String fp,String esta1,String esta2,String esta3,String esta4,String peaj1,String peaj2,String peaj3,String peaj4,String horas,String importeTaximetro,String b64,String iamex,String namex,String kmamex,String tamex){		
		
		int r=0;		
		if(db!=null){
			
			// Result codes: 0 when the database is null, -1 when the delete or insert throws, and
			// 1 only after the row has been written.
			r = -1;
			
			//ahora si procedemos a insertar el servicio...
			try{
				db.execSQL("DELETE FROM cache WHERE ds=? ", argumentos(servicio)); //limpiamos en caso de que existiera anterior
				// The 19 values bind positionally in the same order as the column list. Because
				// the earlier delete runs first, a resubmitted form replaces the previous one for
				// that folio.
				db.execSQL("INSERT INTO cache(ds,nt,ntar,fp,esta1,esta2,esta3,esta4,peaj1,peaj2,peaj3,peaj4,horas,importeTaximetro,b64,iamex,namex,kmamex,tamex) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						argumentos(servicio,nt,ntar,fp,esta1,esta2,esta3,esta4,peaj1,peaj2,peaj3,peaj4,horas,importeTaximetro,b64,iamex,namex,kmamex,tamex));
				//si esta funcion regresa 1 es porque se logro registrar
				r=1;
			}catch(Exception e){}
		}		
		return r;
	}
	
	
	/** *
	 * 
	 * Obtenemos si existe algun servicio pendiente que obtener
	 * 
	 * */
	public boolean pendientes(){
		
		// True when cache holds any row for any folio; false as well when the query fails.
		boolean r = false;		
		Cursor c = null;
		if(db!=null){
			try{				
				c = db.rawQuery("SELECT id FROM cache ", null);
				if(c.getCount()>0){
					//si hay datos retornamos true
					r = true;					
				}
				c.close();					
			}catch(Exception e){
				if(c!=null) if(!c.isClosed()) c.close();			}
		}		
		return r;		
	}
	
	
	/** *
	 * 
	 * Generamos una lista con los servicios pendientes que hay completos...
	 * 
	 * */
	public String[][] DamePendientes(){
		
		// null, not an empty array, signals no rows or a failed query.
		String r[][] = null;		
		Cursor c = null;
		if(db!=null){
			try {			
				c = db.rawQuery("SELECT * FROM cache ", null);
				if(c.getCount()>0){
					
					// Rows are sized by the cursor count and columns by every column of cache, id
					// included, so callers index entries by the table's own column order.
					int [] dimensiones = new int[] {c.getCount(),c.getColumnCount()};
					r = (String[][])Array.newInstance(String.class,dimensiones);
					c.moveToFirst();
					int ct = 0;
					while(!c.isAfterLast()){						
						for(int i=0;i<c.getColumnCount();i++){
							// getString returns each column as text whatever its stored type.
							r[ct][i]=c.getString(i);
						}						
						ct++;
						c.moveToNext();
					}				
				}			
				c.close();						
			} catch (Exception e) {				
				if(c!=null) if(!c.isClosed()) c.close();
			}			
		}			
		return r;
	}
	
	
	
	/** *
	 * 
	 * Generamos una lista con unicamente el servicio requerido...
	 * 
	 * */
	public String[][] DameUnPendiente(String servicio){		
		// Same layout as DamePendientes but filtered by folio. confirmaFin keeps one row per
		// folio, so rows written by it yield a single-row array.
		String r[][] = null;	
		Cursor c = null;
		if(db!=null){
			try {
			
				c = db.rawQuery("SELECT * FROM cache WHERE ds=? ", argumentos(servicio));
				if(c.getCount()>0){					
					int [] dimensiones = new int[] {c.getCount(),c.getColumnCount()};
					r = (String[][])Array.newInstance(String.class,dimensiones);
					c.moveToFirst();
					int ct = 0;
					while(!c.isAfterLast()){						
						for(int i=0;i<c.getColumnCount();i++){
							r[ct][i]=c.getString(i);
						}						
						ct++;
						c.moveToNext();
					}										
				}				
				c.close();
			} catch (Exception e) {
				if(c!=null) if(!c.isClosed()) c.close();
			}
		}			
		return r;
	}
	
	
	/** *
	 * 
	 * Eliminamos tras obtenerlo
	 * 
	 * */
	public void eliminacache(String servicio){
		if(db!=null){
			try {			
				// Also clears the folio's confi retry count, so a later setEvento for that folio
				// starts again at 1.
				db.execSQL("DELETE FROM cache WHERE ds=? ", argumentos(servicio));				
				//eliminamos el registro de cuantas veces lo llevamaos a bosar...
				db.execSQL("DELETE FROM confi WHERE ds=? ", argumentos(servicio));																				
			} catch (Exception e) {}
		}	
	}
	
	
	/** *
	 * 
	 * Buscamos registros locales de las coordenadas de un servicio requerido
	 * 
	 * */
	public String[][] dameCoordenadasServicio(String servicio){		
		String r[][] = null;	
		Cursor c = null;
		if(db!=null){
			try {
				Log.i("Obtencoordendas", "Intentamos obtener coordenadas para el servicio: "+servicio);
				// Points come back ordered by fr then hr, and these text columns sort
				// chronologically only while they hold zero-padded date and time strings.
				c = db.rawQuery("SELECT lat, lon, fr, hr, ds,es FROM sys_cds WHERE ds=? ORDER BY fr ASC , hr ASC", argumentos(servicio));
				if(c.getCount()>0){		
					Log.i("Obtencoordendas", "Se obtivueron coordenadas total: "+c.getCount());
					int [] dimensiones = new int[] {c.getCount(),6};
					r = (String[][])Array.newInstance(String.class,dimensiones);
					c.moveToFirst();
					int ct = 0;
					while(!c.isAfterLast()){						
						// Each row of the result is {lat, lon, fr, hr, ds, es} in that fixed
						// order; the method returns null when nothing matches.
						r[ct][0]=c.getString(0);
						r[ct][1]=c.getString(1);
						r[ct][2]=c.getString(2);
						r[ct][3]=c.getString(3);
						r[ct][4]=c.getString(4);	
						r[ct][5]=c.getString(5);
						ct++;
						c.moveToNext();
					}		
					Log.i("Obtencoordendas", "Se obtuvieron todos los registros.");
				}else{
					Log.i("Obtencoordendas", "El query no obtuvo resultados.");
				}				
			    c.close();
			} catch (Exception e) {
				Log.i("Obtencoordendas", "Ocurrio una excepcion intentamos cerrar el cursor.");
				e.printStackTrace();	
				if(c!=null){
					 if(!c.isClosed()){
						 c.close();
					 }
					 Log.i("Obtencoordendas", "Se cerro el cursor.");
				}else{
					Log.i("Obtencoordendas", "el cursor era null.");
				}
			}
		}else{
			Log.i("Obtencoordendas", "Base de datos null.");
		}		
		Log.i("Obtencoordendas", "Termina la funcion se regresa lo obtenido.");		
		return r;
	}
	
	
	/** *
	 * 
	 * Validamos que tiempo ha pasado del ultimo registro guardado de coordenada
	 * 
	 * */
	public boolean puedoInsertarCoordenada(String servicio,String lat,String lon){
		
		// Accepts a new point only when it is at least segundosminimos seconds after the latest
		// stored point and no more than constante metres away per elapsed second.
		boolean res = false;
		
		
		int constante = 25;        //es cuantos metros tiene que avanzar como maximo por cada segundo que pase entre marcaciones
		long segundosminimos = 30; //cada cuanto se deberia marcar 30 = cada 30 segs se permite
		
		AuxMethods am = new AuxMethods(1);
				
		if(db!=null){			
			// Sorting descending with LIMIT 1 picks the latest point, so the loop below runs at
			// most once.
			Cursor c = db.rawQuery("SELECT lat, lon, fr, hr FROM sys_cds WHERE ds=? ORDER BY fr DESC , hr DESC LIMIT 1", argumentos(servicio));
			
			//want to be sure there are any values
			try {
			
				Log.d("ValidaCoor", "PROCESO VALIDADOR--");
			
				if(c.getCount()>0){			
								
					Log.d("ValidaCoor", "Sabemos que hay datos");							
								
					c.moveToFirst();
									
					Log.d("ValidaCoor", "Observamos el primero");
						
					while(!c.isAfterLast()){
						
						Log.d("ValidaCoor", "Comenzamos a validar");	
						
						// Seconds between the stored fr and hr, joined as "yyyy-MM-dd HH:mm:ss",
						// and the phone's current local time.
						long cuantos = segundosEntreFechas(c.getString(2)+" "+c.getString(3),getDatePhone());	
				
						Log.d("ValidaCoor", "Sabemos cuantos segundos han pasado");	
				
						long metrosPermitidos = cuantos*constante;
				
						Log.d("ValidaCoor", "Sabemos cuantos metros se permiten");	
										
						double kilometrosAvanzados = am.getDistanceBetweenLatLongs_Kilometers(new LatLng(Double.parseDouble(c.getString(0)),Double.parseDouble(c.getString(1))), new LatLng(Double.parseDouble(lat),Double.parseDouble(lon)));
				
						Log.d("ValidaCoor", "Sabemos cuantos kilometros avanzamos");	
						
						// Truncates to whole metres; for example, 0.8129 km becomes 812 m.
						long metrosAvanzados = (long)(kilometrosAvanzados*1000);
									
						Log.d("ValidaCoor", "Sabemos cuantos metros son");	
						
						Log.d("ValidaCoor", "Se evalua guardado de coordenada han pasado "+cuantos+" segudnos desde el ultimo intento de guardado con este tiempo el maximo de metros permitidos es de "+metrosPermitidos+" se indica que se han recorrido "+kilometrosAvanzados+" KM ["+metrosAvanzados+" metros]");
				
						
						// Example: 40 s since the last point allows 40*25 = 1000 m, so a move of
						// 800 m is stored. After only 20 s the point is rejected even with 0 m
						// moved, because the 30 s minimum fails.
						if((metrosAvanzados<=metrosPermitidos) && (cuantos>=segundosminimos)){
							res = true;
						}
						
						Log.d("ValidaCoor", "Sabemos si se guardara o no.");	
				
						if(res){
							Log.d("ValidaCoor", "Se guardan coordenadas.");	
						}else{
							Log.d("ValidaCoor", "NO se guardan coordenadas razon: ma="+metrosAvanzados+" mp="+metrosPermitidos+" st="+cuantos+" min="+segundosminimos+"");	
						}
				
						c.moveToNext();		
					}			
	
				}else{			
					// With no earlier point for the folio, the first coordinate is always
					// accepted.
					res = true;
					Log.d("ValidaCoor", "Se evalua guardado de coordenada no hay registros previos por ser la priemr coordenada se guarda.");	
				}
		
			}catch(Exception e){
				// An error in parsing or in the distance step happens before the check, so res
				// stays false and the point is rejected.
				Log.d("EXCEP", "Error...");            	           
			}
			c.close();
		}		
		return res;
	}
	
	/**
	 * Current time in the phone's default time zone, in the same pattern that segundosEntreFechas
	 * parses.
	 */
	private String getDatePhone() {
        Calendar cal= new GregorianCalendar();
        Date date=cal.getTime();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        String formatteDate = df.format(date); 
        return formatteDate;
    }
	
    /**
     * Returns the absolute gap in whole seconds, so argument order does not matter; 10:00:00 and
     * 10:01:30 on the same day give 90.
     */
    public long segundosEntreFechas(String fecha1,String fecha2){
		
        //Declaro dos fechas para restar
        Date fechaInicio = null;
        Date fechaLlegada = null;
 
        //Variable donde se almacenará la diferencia en segundos  
        long segundos;
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 
        //Aquí enviamos la fecha (en formato) previamente establecido.
        try
        {        	
        	
            fechaInicio = formato.parse(fecha1);
            fechaLlegada = formato.parse(fecha2);
            
        }catch (ParseException e) {
        	
            Log.e("SEG", "Funcion diferenciaFechas: Error Parse "+e);
            
        }catch (Exception e) {
                  
        	Log.e("SEG", "Funcion diferenciaFechas: Error "+e);
        	
        } 
 
        //Obtengo los milisegundos de la fecha
        Calendar calendarInicio = Calendar.getInstance();
        Calendar calendarFinal = Calendar.getInstance();
        
        calendarInicio.setTime(fechaInicio);
        calendarFinal.setTime(fechaLlegada);
        
        long milisegundos1 = calendarInicio.getTimeInMillis();
        long milisegundos2 = calendarFinal.getTimeInMillis();
 
        //obtengo la diferencia entre ambas y lo paso a segundos 
        long diffSegundos = Math.abs((milisegundos2 - milisegundos1) / 1000);
 
        //Regresamos el valor
        segundos = diffSegundos; 
        
        return segundos;
    }
	
    
    /** *
	 * 
	 * Obtenemos los servicios que tienen coordenadas locales grabadas
	 * 
	 * */
    
    public String[][] obtenserviciosLocales()
	{		
		String r[][] = null;	
		if(db!=null){				
			// GROUP BY yields one row per folio. The es value shown for each group comes from one
			// of its rows, chosen by SQLite, and groups are ordered by that value descending.
			Cursor c = db.rawQuery("SELECT ds,es FROM sys_cds GROUP BY ds ORDER BY es DESC", null);				
			if(c.getCount()>0){					
				int [] dimensiones = new int[] {c.getCount(),2};
				r = (String[][])Array.newInstance(String.class,dimensiones);
				c.moveToFirst();
				int ct = 0;
				while(!c.isAfterLast()){
					try{
						r[ct][0]=c.getString(0);
						r[ct][1]=c.getString(1);
						ct++;	
					}catch(Exception e){
						// A row that fails to read becomes {"0","0"}, so the array still holds one
						// entry per cursor row.
						r[ct][0]="0";
						r[ct][1]="0";
						ct++;
					}								
					c.moveToNext();
				}				
			}
			c.close();						
		}		
		return r;
	}
    
    
    /** *
	 * 
	 * Calculamos la distancia recorrida en el servicio...
	 * 
	 * */
    
    public double getDistanciaLocal(String servicio, String escala)
	{        
    	AuxMethods am = new AuxMethods(1);        
    	// Starts at 0.01 km rather than zero, and the final clamp raises anything below 1 to 1, so
    	// the result is at least 1 even with no points.
    	double r = 0.01;
    	if(db!=null){    		
    		Log.i("ESCALA", "Hacemos peticion local de coordenadas");
    		// Only points for this folio with this es value, oldest first.
    		Cursor c = db.rawQuery("SELECT lat, lon FROM sys_cds WHERE ds=? AND es=? ORDER BY fr ASC , hr ASC", argumentos(servicio, escala));				
    		if(c.getCount()>0){    			
    			Log.i("ESCALA", "Encontramos "+c.getCount()+" registros de coordenadas");    			
    			int [] dimensiones = new int[] {c.getCount(),2};
    			String res[][] = (String[][])Array.newInstance(String.class,dimensiones);
    			c.moveToFirst();
    			int ct = 0; 	
    			
    			//omitimos los registros que tengan coordenadas vacias..
				while(!c.isAfterLast()){
					try{						
						res[ct][0]=c.getString(0);
						res[ct][1]=c.getString(1);						
						// ct advances only when both lat and lon are non-empty. An empty row is
						// overwritten by the next one, so the usable points end up packed at the
						// front of res.
						if(!"".equals(res[ct][0]) && !"".equals(res[ct][1])) ct++;
						else Log.d("Coordenadas", "Una coordenada esta vacia!!!");
					}catch(Exception e){
						Log.d("Coordenadas", "fallo al obtener coordenada:"+e);
					}								
					c.moveToNext();
				}
				
				//si hay mas de un registro... procedemos a sumar la distancia entre cada par de coordenadas								
				
				if(ct>1){																													
					// Sums straight-line legs between consecutive points: points A, B and C give
					// 0.01 + d(A,B) + d(B,C). A leg whose values fail to parse is skipped.
					for(int x=0;x<(ct-1);x++){
						try{
							Log.i("ESCALA", "Tratamos de ir sumando la distancia entre las coordenadas... valor actual="+r);
							r = r + (am.getDistanceBetweenLatLongs_Kilometers(new LatLng(Double.parseDouble(res[x][0]),Double.parseDouble(res[x][1])), new LatLng(Double.parseDouble(res[x+1][0]),Double.parseDouble(res[x+1][1]))));							
							Log.i("ESCALA", "Suma actual="+r);
						}catch(Exception e){e.printStackTrace();}
					}
	    		}else{
	    			Log.i("ESCALA", "Todos los registros son incorrectos...");
	    		}
    			
    		}
    		c.close();						
    	}
    	//la distancia minima que se regresa es 1
    	if(r<1) r = 1;
    	
		return r;
	}
    
    
    /** *
	 * 
	 * Eliminamos coordenadas locales del servicio
	 * 
	 * */
    public void eliminaCorrdenadasServicio(String servicio){
    	
    	if(db!=null){
    		try{    			
    	    	// Removes every stored point of the folio. The folio then drops out of
    	    	// obtenserviciosLocales, and puedoInsertarCoordenada treats its next point as a
    	    	// first one.
    	    	db.execSQL("DELETE FROM sys_cds WHERE ds=?", argumentos(servicio));
    		}catch(Exception e){}    		
    	}    	
    }
	
	
	/** *
	 * 
	 * Limpiamos los datos de sesion, sirve al hacer logout...
	 * 
	 */
	public void logout(){
		
		// Clears only unidad, operador, fechaLogin and home; csv, proximo, notif, abordo and
		// servicio keep their values.
		if(db!=null){
			
			//removemos datos locales
			db.execSQL("UPDATE APPData SET unidad=0, operador=0, fechaLogin=0, home=0 WHERE id=1");			
		}		
	}
	
	
	/** *
	 * 
	 * Se marca la variables que nos indican la acción a realizar...
	 * 
	 * */
	
	public void estaEnHome(){
		
		if(db!=null){
			
			db.execSQL("UPDATE APPData SET home=1 WHERE id=1");
			
		}
		
	}
	
	
	public void estaProximo(boolean esta){
		
		if(db!=null){
			// Stored as 1 or 0 so that estaProximo() can compare against exactly 1.
			if(esta) db.execSQL("UPDATE APPData SET proximo=1 WHERE id=1");
		    else	db.execSQL("UPDATE APPData SET proximo=0 WHERE id=1");
		}
		
	}
	
	
	public boolean estaProximo(){
		// Only a stored proximo of exactly 1 returns true; a missing row or a null database reads
		// as 0 and returns false.
		boolean valor = true;
	    int nn = 0;
		if(db!=null){			
			Cursor c = db.rawQuery("SELECT proximo FROM APPData WHERE id=1", null);			
			if(c.getCount()>0){							
				c.moveToFirst();
				nn = c.getInt(0);		
			}
			c.close();
		}
		if (nn==1) return valor;
		else return false;
	}
	
	
	public void noEstaEnHome(){
		
		if(db!=null){
			
			db.execSQL("UPDATE APPData SET home=0 WHERE id=1");
			
		}
		
	}
	
	
	public boolean enHome(){
		
		// Same rule as estaProximo(): only home equal to 1 gives true.
		boolean valor = true;
		
	    int nn=0;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT home FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){							
								
				c.moveToFirst();
				
				nn = c.getInt(0);		
								
			}
			
			c.close();
			
		}
				
		if (nn==1) return valor;
		
		else return false;
		
	}
	
	
	public void marcaNotificacion(int nn){
		
		if(db!=null){
			
			// Positive values make hayNotificacion true, and -1 is the value
			// hayNotificacionEnDomicilio looks for.
			db.execSQL("UPDATE APPData SET notif='"+nn+"' WHERE id=1");
			
		}
		
	}
	
	
	public void desmarcaNotificacion(){
		
		int nn=0;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT notif FROM APPData WHERE id=1", null);
			if(c.getCount()>0){										
				c.moveToFirst();				
				nn = c.getInt(0);
				// Decrements rather than clearing: 2 becomes 1, and 0 becomes -1, which
				// hayNotificacionEnDomicilio then reports as true. With no row, nn stays 0 and 0
				// is written.
				nn--;
			}	
			c.close();
			
			db.execSQL("UPDATE APPData SET notif='"+nn+"' WHERE id=1");
			Log.e("NOTIFI", "UPDATE APPData SET notif=0 WHERE id=1");			
		}		
	}
	
	
	public boolean hayNotificacion(){
		
		boolean res = false;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT notif FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){							
								
				c.moveToFirst();
				
				// True for any positive count; 0 and -1 both give false.
				if(c.getInt(0)>0) res = true;	
								
			}
			
			c.close();
			
		}
		
		return res;
		
	}
	
	
	public boolean hayNotificacionEnDomicilio(){
		
		boolean res = false;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT notif FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){	
				
				c.moveToFirst();
				
				// Matches only the exact value -1.
				if(c.getInt(0)==-1) res = true;	
				
			}
			
			c.close();
			
		}
				
		return res;
		
	}
	
	
	public void cerrar(){
		
		if(db!=null){
			// Closes only an open connection, so a second call does nothing. db keeps its
			// reference afterwards.
			if(db.isOpen()) db.close();			
		}
		
	}
	
	
	public boolean horaDelTD(int fechaActual){
		
		boolean res = false;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT fechaLogin FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){									
					
				c.moveToFirst();
				
				// True when the stored fechaLogin is strictly below fechaActual; after logout it
				// is 0, so any positive fechaActual gives true.
				if(c.getInt(0)<fechaActual) res = true;								
			}
			
			c.close();
			
		}
		
		return res;
	}
	
	
	public void marcaAbordo(int abordo, int servicio){
		
		if(db!=null){
			
			try{
				// Stores both values in one update; any error is caught and ignored.
				db.execSQL("UPDATE APPData SET abordo='"+abordo+"', servicio='"+servicio+"' WHERE id=1");		
			}catch(Exception e){}
			
		}
		
	}
	
	
	public boolean marcadoAbordo(){
		
		boolean res = false;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT abordo FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){									
								
				c.moveToFirst();
				
				// Any positive abordo counts as aboard.
				if(c.getInt(0)>0) res = true;								
								
			}
			
			c.close();
			
		}
		
		return res;
		
	}
	
	public int servicioAbordo(){
		
		int res=0;
		
		if(db!=null){
			
			Cursor c = db.rawQuery("SELECT servicio FROM APPData WHERE id=1", null);
			
			if(c.getCount()>0){									
								
				c.moveToFirst();
				
				// Returns 0 when the row or the database is missing, the same value that
				// marcaAbordo(0, 0) writes.
				res = c.getInt(0);									
			}
			
			c.close();
			
		}
				
		return res;
		
	}
	
}
