/*
 * Wraps each remote operation in one method. Every method builds a list of name/value pairs that
 * starts with a "proceso" key naming the operation, hands the list to a new ServicioWeb (most of
 * them built from the stored system code), and returns that call's result. With one exception for
 * empty batches, int methods always go through ejecutaProceso and String methods through
 * ejecutaProcesoComplejo, and the reply is passed up without parsing. The only state is
 * codigoSistema, fixed at construction, so this class keeps nothing between calls and requires no
 * call order. Several methods send the same Java argument under different wire keys, so the key
 * strings, not the parameter names, define each request.
 */
package com.valbedex.camioneta4000taxi;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainCore
{
    /**
     * System code given to each ServicioWeb built with an argument; the only constructor always
     * overwrites the initial 1 before any method can run.
     */
    private int codigoSistema = 1;
	
	/**
	 * Stores the system code that later requests pass to ServicioWeb; nothing checks it, so zero
	 * or negative codes are kept as given.
	 */
	public MainCore( int codigo )
	{
        codigoSistema = codigo;
	}
	
	/**
	 * Sends process "tl" with unidad under key "unidad" and returns ServicioWeb's int unchanged;
	 * no check is made on unidad, so null or empty goes into the pair as given.
	 */
	public int hazTL( String unidad )
	{
    	int regreso = 0;
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "tl" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		
		regreso = sw.ejecutaProceso(params);
		
		return regreso;
	}

	/**
	 * Same two-pair request as hazTL but with process "tienetl"; the returned int comes straight
	 * from ejecutaProceso and is neither checked nor mapped here.
	 */
	public int buscaTL( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "tienetl" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}	

	/**
	 * Process "td" with a single "unidad" pair; buscaTD sends the same key under "tienetd".
	 */
	public int hazTD( String unidad )
	{
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "td" ));  
    	params.add(new BasicNameValuePair( "unidad" , unidad ));
    			
    	regreso = sw.ejecutaProceso(params);
    	
    	return regreso;
	}

	/**
	 * Asks with process "tienetd"; the int is not interpreted here, so any meaning of its values
	 * is left to the caller.
	 */
	public int buscaTD( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "tienetd" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}
	
	/**
	 * Process "t3"; the list has the same layout as in hazTL and hazTD, and only the process value
	 * differs.
	 */
	public int hazT3( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "t3" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}

	
	
	/**
	 * Same shape as buscaTL and buscaTD, sending "tienet3" with "unidad".
	 */
	public int buscaT3( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "tienet3" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}
	
	/**
	 * Process "rt3" with one "unidad" pair; no local state changes, so each repeated call makes a
	 * separate request.
	 */
	public int hazRT3( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "rt3" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}

	/**
	 * Unlike the neighbouring methods it adds a second value: base goes out under key "base" after
	 * "unidad", and a null base is passed into the pair as given.
	 */
	public int hazEB( String unidad , String base )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "eb" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "base" , base ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}

	/**
	 * Process "sb" with "unidad" only; unlike hazEB it carries no "base" pair.
	 */
	public int hazSB( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "sb" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}

	/**
	 * Process "tieneeb" keyed by "unidad"; like the other query methods it returns the int without
	 * interpreting it.
	 */
	public int tieneEB( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "tieneeb" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;
	}
	
	/**
	 * Sends process "aa" with unidad, mensaje, latitud and longitud under keys of the same names;
	 * the coordinates travel as strings, so the caller must format them and no range check is made
	 * here.
	 */
	public int AA( String unidad , String mensaje , String latitud , String longitud )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "aa" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "mensaje" , mensaje ));
		params.add(new BasicNameValuePair( "latitud" , latitud ));
		params.add(new BasicNameValuePair( "longitud" , longitud ));
			
		regreso = sw.ejecutaProceso(params);	
		
		return regreso;		
	}
	
	/**
	 * Returns the text reply for process "obtenservicios"; tipo goes out under key "filtro", not
	 * "tipo", so the wire key and the Java name differ.
	 */
	public String dameServicios( String unidad , String tipo , String latitud , String longitud )
	{
        String regreso = "";
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "obtenservicios" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "filtro" , tipo ));
		params.add(new BasicNameValuePair( "latitud" , latitud ));
		params.add(new BasicNameValuePair( "longitud" , longitud ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;		
	}
	
	/**
	 * The servicio argument goes out under key "id" with process "infoServicioEspecial"; the
	 * result is the raw string from ejecutaProcesoComplejo, unparsed.
	 */
	public String dameServicioEspecial( String servicio )
	{
        String regreso = "";
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "infoServicioEspecial" ));  
		params.add(new BasicNameValuePair( "id" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;		
	}
	
	/**
	 * Process "misasignados" keyed by "unidad"; the text reply is returned as received.
	 */
	public String misAsignados( String unidad )
	{
        String regreso = "";
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "misasignados" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;		
	}

    /**
     * Sends only "proceso" and "unidad" and returns the text reply as received.
     */
    public String misPendientesTeletech( String unidad )
    {
        String regreso = "";

        ServicioWeb sw = new ServicioWeb( codigoSistema );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "preAsignadosTeletech" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));

        regreso = sw.ejecutaProcesoComplejo(params);

        return regreso;
    }
		
	/**
	 * Sends the process name and nothing else, so the request carries no caller argument.
	 */
	public String infoRelevante(  )
	{
        String regreso = "";
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "infoRelevante" ));  
					
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;				
	}
	
	/**
	 * Sends unidad, latitud and longitud with process "guardacordenada"; the process string is
	 * sent verbatim, so changing its spelling changes the request.
	 */
	public int guardaCordenada( String unidad , String latitud , String longitud )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "guardacordenada" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "latitud" , latitud ));
		params.add(new BasicNameValuePair( "longitud" , longitud ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	/**
	 * servicio goes out under key "despacho", not "servicio", while unidad and operador keep their
	 * own names.
	 */
	public int asignaServicio( String unidad , String operador , String servicio )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "asignaservicio" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "operador" , operador ));
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	/**
	 * Process "abuso" with unidad and operador; compare intentaAbusar, which sends "quiereAbusar"
	 * with only "unidad".
	 */
	public int intentoAbusar( String unidad , String operador )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "abuso" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "operador" , operador ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	/**
	 * Sends operador alone with process "castiga"; no unidad goes with it.
	 */
	public int castigalo( String operador )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "castiga" ));  
		params.add(new BasicNameValuePair( "operador" , operador ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	/**
	 * Process "domicilio"; here servicio keeps the key "servicio", unlike methods that send it as
	 * "despacho" or "id".
	 */
	public int enDomicilio( String unidad , String servicio )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "domicilio" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		params.add(new BasicNameValuePair( "servicio" , servicio ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	/**
	 * Process "abordo"; the pairs go out in the order latitud, longitud, servicio, and servicio
	 * keeps key "servicio".
	 */
	public int abordo( String servicio , String latitud , String longitud )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "abordo" ));  
		params.add(new BasicNameValuePair( "latitud" , latitud ));
		params.add(new BasicNameValuePair( "longitud" , longitud ));
		params.add(new BasicNameValuePair( "servicio" , servicio ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				
	}
	
	
	/**
	 * Sends process "escala" under short keys: latitud as "lat", longitud as "lon", servicio as
	 * "ds", nEscala as "nd", km as "K" (capital), then the colonia and delegacion texts as
	 * "coltext" and "deltext". finServicio builds this same list plus a "fin" flag.
	 */
	public int escala( String servicio , String latitud , String longitud , String coloniaTexto , String delegacionTexto , String nEscala , String km )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "escala" ));  
		params.add(new BasicNameValuePair( "lat" , latitud ));
		params.add(new BasicNameValuePair( "lon" , longitud ));
		params.add(new BasicNameValuePair( "ds" , servicio ));
		params.add(new BasicNameValuePair( "nd" , nEscala ));
		params.add(new BasicNameValuePair( "K" , km ));
		params.add(new BasicNameValuePair( "coltext" , coloniaTexto ));
		params.add(new BasicNameValuePair( "deltext" , delegacionTexto ));
		
		regreso = sw.ejecutaProceso(params);
		
		return regreso;
	}
	
	/**
	 * Process "NE" with servicio under "despacho"; the int is returned unchanged.
	 */
	public int queEscala( String servicio )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "NE" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
		
		regreso = sw.ejecutaProceso(params);
		
		return regreso;
	}
	
	/**
	 * Returns ejecutaProceso's int for process "cualesKronos"; kronosCamioneta sends the same
	 * "camioneta" key but returns the text reply.
	 */
	public int cualesKronos( String camioneta )
	{
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "cualesKronos" ));  
    	params.add(new BasicNameValuePair( "camioneta" , camioneta ));
    			
    	regreso = sw.ejecutaProceso(params);
    	
    	return regreso;
	}
	
	/**
	 * Text request keyed by "camioneta" for process "obtenDatosLv10"; the reply is returned raw.
	 */
	public String obtenDatosLv10( String camioneta )
	{
		String regreso = ""; 
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "obtenDatosLv10" ));  
    	params.add(new BasicNameValuePair( "camioneta" , camioneta ));
    			
    	regreso = sw.ejecutaProcesoComplejo(params);
    	
    	return regreso;
	}
	
	/**
	 * Sends camioneta and id under those names for process "setlv10" and returns the text reply
	 * rather than an int.
	 */
	public String setlv10( String camioneta , String id )
	{
		String regreso = ""; 
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "setlv10" ));  
    	params.add(new BasicNameValuePair( "camioneta" , camioneta ));
    	params.add(new BasicNameValuePair( "id" , id ));
    			
    	regreso = sw.ejecutaProcesoComplejo(params);
    	
    	return regreso;		
	}

	/**
	 * Process "maxNE" keyed by "unidad", whereas queEscala keys its "NE" request by "despacho".
	 */
	public int maxEscala( String unidad )
	{
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "maxNE" ));  
    	params.add(new BasicNameValuePair( "unidad" , unidad ));
    			
    	regreso = sw.ejecutaProceso(params);
    	
    	return regreso;
	}
	
	/**
	 * Returns the text from process "coordenadaOrigen" as one string; it is not split into two
	 * coordinates here, so callers parse it.
	 */
	public String coordenadaOrigen( String unidad )
	{
        String regreso = "0,0";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "coordenadaOrigen" ));  
    	params.add(new BasicNameValuePair( "unidad" , unidad ));
    			
    	regreso = sw.ejecutaProcesoComplejo(params);
    	
    	return regreso;
	}

	/**
	 * servicio goes out as "despacho" with "latitud" and "longitud" for process "reanuda".
	 */
	public int reanuda( String servicio , String latitud , String longitud ) 
	{
		int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "reanuda" ));  
        params.add(new BasicNameValuePair( "despacho" , servicio ));
        params.add(new BasicNameValuePair( "latitud" , latitud ));
        params.add(new BasicNameValuePair( "longitud" , longitud ));
                              		
        regreso = sw.ejecutaProceso(params);
        
        return regreso;
	}
	
	/**
	 * Process "arrancaRuta" keyed by "unidad"; cierraRuta sends key "servicio" instead.
	 */
	public int arrancaRuta( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "arrancaRuta" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
		
		regreso = sw.ejecutaProceso(params);
		
		return regreso;
	}
	
	/**
	 * Builds the same pairs as escala, including process "escala", but inserts "fin"="1" between
	 * "K" and "coltext"; that flag is the only thing in the request that sets the two apart.
	 */
	public int finServicio( String servicio , String latitud , String longitud , String coloniaTexto , String delegacionTexto , String nEscala , String km )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "escala" ));  
		params.add(new BasicNameValuePair( "lat" , latitud ));
		params.add(new BasicNameValuePair( "lon" , longitud ));
		params.add(new BasicNameValuePair( "ds" , servicio ));
		params.add(new BasicNameValuePair( "nd" , nEscala ));
		params.add(new BasicNameValuePair( "K" , km ));
		params.add(new BasicNameValuePair( "fin" , "1" )); 
		params.add(new BasicNameValuePair( "coltext" , coloniaTexto ));
		params.add(new BasicNameValuePair( "deltext" , delegacionTexto ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;			
	}
	
	/**
	 * Sends process "confirmaFin" with servicio as "id" and "fin"="1", then nt as "nntt", ntar,
	 * fp, four esta and four peaj values, horas, importeTaximetro as "impotax", b64 and iamex,
	 * namex, kmamex and tamex; ejecutaProceso's int is returned.
	 */
	public int confirmaFin (String servicio , String nt , String ntar , String fp , String esta1 , String esta2 , String esta3 , String esta4 , String peaj1 , String peaj2, String peaj3 , String peaj4 , String horas , String importeTaximetro , String b64 , String iamex , String namex , String kmamex , String tamex )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "confirmaFin" ));  
		params.add(new BasicNameValuePair( "id" , servicio ));
		params.add(new BasicNameValuePair( "fin" , "1" ));
		params.add(new BasicNameValuePair( "nntt" , nt ));
		params.add(new BasicNameValuePair( "ntar" , ntar ));
		params.add(new BasicNameValuePair( "fp" , fp ));
		// The caller's esta1 to esta4 are sent as "esta0" to "esta3": for example esta2 reaches
		// the list as "esta1", so the keys start at zero while the parameters start at one.
		params.add(new BasicNameValuePair( "esta0" , esta1 ));
		params.add(new BasicNameValuePair( "esta1" , esta2 ));
		params.add(new BasicNameValuePair( "esta2" , esta3 ));
		params.add(new BasicNameValuePair( "esta3" , esta4 ));
		// The same shift by one applies here: peaj1 is sent as "peaj0" and peaj4 as "peaj3".
		params.add(new BasicNameValuePair( "peaj0" , peaj1 ));
		params.add(new BasicNameValuePair( "peaj1" , peaj2 ));
		params.add(new BasicNameValuePair( "peaj2" , peaj3 ));
		params.add(new BasicNameValuePair( "peaj3" , peaj4 ));
		params.add(new BasicNameValuePair( "horas" , horas ));
		params.add(new BasicNameValuePair( "impotax" , importeTaximetro ));
		params.add(new BasicNameValuePair( "b64" , b64 ));
		params.add(new BasicNameValuePair( "iamex" , iamex ));
		params.add(new BasicNameValuePair( "namex" , namex ));
		
		// These two pairs, together with confirmaPendiente's "pendiente" flag, are the only
		// differences between the two confirm requests.
		params.add(new BasicNameValuePair( "kmamex" , kmamex ));
		params.add(new BasicNameValuePair( "tamex" , tamex ));			
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;		
	}
	
	/**
	 * Same request as confirmaFin under the same process name, with "pendiente"="1" added after
	 * "fin" and without "kmamex" and "tamex"; the esta and peaj keys carry the same shift by one.
	 */
	public int confirmaPendiente( String servicio , String nt , String ntar , String fp , String esta1 , String esta2 , String esta3 , String esta4 , String peaj1 , String peaj2 , String peaj3 , String peaj4 , String horas , String importeTaximetro , String b64 , String iamex , String namex )
	{
        int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "confirmaFin" ));  
		params.add(new BasicNameValuePair( "id" , servicio ));
		params.add(new BasicNameValuePair( "fin" , "1" ));
		params.add(new BasicNameValuePair( "pendiente" , "1" ));
		params.add(new BasicNameValuePair( "nntt" , nt ));
		params.add(new BasicNameValuePair( "ntar" , ntar ));
		params.add(new BasicNameValuePair( "fp" , fp ));
		params.add(new BasicNameValuePair( "esta0" , esta1 ));
		params.add(new BasicNameValuePair( "esta1" , esta2 ));
		params.add(new BasicNameValuePair( "esta2" , esta3 ));
		params.add(new BasicNameValuePair( "esta3" , esta4 ));
		params.add(new BasicNameValuePair( "peaj0" , peaj1 ));
		params.add(new BasicNameValuePair( "peaj1" , peaj2 ));
		params.add(new BasicNameValuePair( "peaj2" , peaj3 ));
		params.add(new BasicNameValuePair( "peaj3" , peaj4 ));
		params.add(new BasicNameValuePair( "horas" , horas ));
		params.add(new BasicNameValuePair( "impotax" , importeTaximetro ));
		params.add(new BasicNameValuePair( "b64" , b64 ));
		params.add(new BasicNameValuePair( "iamex" , iamex ));
		params.add(new BasicNameValuePair( "namex" , namex ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;		
	}
	
	/**
	 * Text reply for process "misescalas", with servicio sent under "despacho".
	 */
	public String misescalas( String servicio )
	{
        String regreso = "";
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "misescalas" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;				
	}
	
	/**
	 * Sends servicio as "id" and ticket as "nt" for process "existetk"; the int is passed through,
	 * so the caller reads any existence result from that value.
	 */
	public int existeVale( String servicio , String ticket )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "existetk" ));  
		params.add(new BasicNameValuePair( "id" , servicio ));
		params.add(new BasicNameValuePair( "nt" , ticket ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;		
	}
	
	/**
	 * Process "colgados" keyed by "unidad"; the int is passed through.
	 */
	public int hayColgados( String unidad )
	{
		int regreso = 0;
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" ,"colgados" ));  
		params.add(new BasicNameValuePair( "unidad" , unidad ));
			
		regreso = sw.ejecutaProceso(params);
		
		return regreso;		
	}
	
	/**
	 * Process "tele_ruta" with servicio as "despacho"; the next three methods send the same key
	 * with "tele_confirmados", "tele_restantes" and "tele_ordenados", and obtenKronosPickups sends
	 * it with "pickups".
	 */
	public String obtenKronos( String servicio )
	{
        String regreso = "";	
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" ,"tele_ruta" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;			
	}
	
	/**
	 * Differs from obtenKronos only in the process value "tele_confirmados".
	 */
	public String obtenKronosConfirmados( String servicio )
	{
        String regreso = "";	
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" ,"tele_confirmados" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;			
	}
	
	/**
	 * The Java name says "Disponibles" while the process sent is "tele_restantes", so searching
	 * for one will not find the other.
	 */
	public String obtenKronosDisponibles( String servicio )
	{
        String regreso = "";	
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" ,"tele_restantes" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);		
		
		return regreso;			
	}
	
	/**
	 * Process "tele_ordenados"; this code returns the text exactly as received and does no sorting
	 * of its own.
	 */
	public String obtenKronosOrdenados( String servicio )
	{
	    String regreso = "";	
		
		ServicioWeb sw = new ServicioWeb( codigoSistema );		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" ,"tele_ordenados" ));  
		params.add(new BasicNameValuePair( "despacho" , servicio ));
			
		regreso = sw.ejecutaProcesoComplejo(params);	
		
		return regreso;			
	}
	
    /**
     * Sends "pickups" without the "tele_" prefix that the other four obtenKronos methods use,
     * under the same "despacho" key.
     */
    public String obtenKronosPickups( String servicio )
    {
        String regreso = "";

        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" ,"pickups" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));

        regreso = sw.ejecutaProcesoComplejo(params);

        return regreso;
    }
	
	/**
	 * Reads the text reply for process "buscaMensajes" keyed by "unidad"; chatea is the int method
	 * that sends a message text.
	 */
	public String obtenMensajes( String unidad )
	{
        String regreso = "";	
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "buscaMensajes" ));  
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        			
        regreso = sw.ejecutaProcesoComplejo(params);			
        
        return regreso;			
	}
	
	/**
	 * mensaje goes out under the one-letter key "m"; central and especial are passed through as
	 * given, so the caller must format them.
	 */
	public int chatea( String unidad , String mensaje , String central , String especial )
	{
        int regreso = 0;	
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "chatea" ));         
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        params.add(new BasicNameValuePair( "m" , mensaje ));
        params.add(new BasicNameValuePair( "central" , central ));
        params.add(new BasicNameValuePair( "especial" , especial ));
        			
        regreso = sw.ejecutaProceso(params);		
        
        return regreso;
	}
	
	/**
	 * Sends only the process name "empresasBahia" and returns the text reply unparsed.
	 */
	public String empresasBahia()
	{
        String regreso = "";	
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "empresasBahia" ));         
        			
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
	}
	
	/**
	 * Uses process "obtenTicket" with "empresa" and a fixed "g"="1"; dameTicket sends the same
	 * process name but with "despacho" and no "g".
	 */
	public String getTicket( String empresa )
	{
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "obtenTicket" ));         
        params.add(new BasicNameValuePair( "empresa" , empresa ));
        params.add(new BasicNameValuePair( "g" , "1" ));
        			
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
	}
	
	/**
	 * Process "adicionalesEmpresa" keyed by "empresa"; the raw text is returned and not converted
	 * into the String[][] that guardaBahia takes.
	 */
	public String adicionalesEmpresa( String empresa )
	{
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();    	
        params.add(new BasicNameValuePair( "proceso" , "adicionalesEmpresa" ));         
        params.add(new BasicNameValuePair( "empresa" , empresa ));
        			
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
	}
	
	/**
	 * Sends process "guardaBahia" with unidad, coordinates, empresa, ticket, fecha, both colonia
	 * and delegacion ids and texts, ocupantes and fp under short keys, then a row count and two
	 * pairs for each extra row.
	 */
	public int guardaBahia( String unidad , String latitud , String longitud , String empresa , String ticket , String fecha , String coloniaid , String delegacionid , String coloniagoogle , String delegaciongoogle , String ocupantes , String fp , String[][] adicionales )
	{
        int regreso = 0;
        
        // The count stays "0" when adicionales is null, so the list always holds a "cantidad"
        // pair.
        String cantidad = "0";
        
        if( adicionales != null )
        {
        	cantidad = String.valueOf( adicionales.length );
        }
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "guardaBahia" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        params.add(new BasicNameValuePair( "lat" , latitud ));
        params.add(new BasicNameValuePair( "lon" , longitud ));
        params.add(new BasicNameValuePair( "em" , empresa ));
        params.add(new BasicNameValuePair( "nt" , ticket ));
        params.add(new BasicNameValuePair( "fs" , fecha ));
        params.add(new BasicNameValuePair( "colonia" , coloniaid ));
        params.add(new BasicNameValuePair( "delegacion" , delegacionid ));
        params.add(new BasicNameValuePair( "coloniagoogle" , coloniagoogle ));
        params.add(new BasicNameValuePair( "delegaciongoogle" , delegaciongoogle ));
        params.add(new BasicNameValuePair( "noc" , ocupantes ));
        // The count equals the number of rows and is added before "fp" and the row pairs; a 3-row
        // array gives "cantidad"="3" followed by a0/ida0 through a2/ida2.
        params.add(new BasicNameValuePair( "cantidad" , cantidad ));
        params.add(new BasicNameValuePair( "fp" , fp ));
        
        if( adicionales != null )
        {
        	// Each row must hold at least two entries; a shorter or null row throws at the index
        	// access before ejecutaProceso is reached, so no request is made.
        	for( int x = 0 ; x < adicionales.length ; x++ )
        	{
                params.add(new BasicNameValuePair( "a" + x , adicionales[ x ][ 0 ] ));
                params.add(new BasicNameValuePair( "ida" + x , adicionales[ x ][ 1 ] ));	
        	}  
        }
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
	}
	
	/**
	 * Process "pendientes" with unidad and operador; the text reply is returned as received.
	 */
	public String pendientesCobrar( String unidad , String operador )
	{
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "pendientes" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        params.add(new BasicNameValuePair( "operador" , operador ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
	}
	
	/**
	 * Sends only the process name "sucursales"; generaOrden takes a sucursal value that it sends
	 * under "sucursal".
	 */
	public String sucursales( )
	{
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "sucursales" ));
               
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
	
	/**
	 * Sends process "generaOrden" with unidad, operador, the id count as "cids" and sucursal, then
	 * each id as "id0", "id1" and so on. Unlike sincroniza it still sends when ids is null or
	 * empty, with "cids"="0".
	 */
	public int generaOrden( String unidad , String operador , String sucursal , String[] ids )
    {
        int regreso = 0;
        
        String cantidad = "0";
        
        if( ids != null )
        {
        	cantidad = String.valueOf( ids.length );
        }
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "generaOrden" ));
        
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        params.add(new BasicNameValuePair( "operador" , operador ));
        params.add(new BasicNameValuePair( "cids" , cantidad ));
        params.add(new BasicNameValuePair( "sucursal" , sucursal ));
        
        if( ids != null )
        {
        	// With ids {"7","9"} the list ends with "id0"="7" and "id1"="9", after "cids"="2"; a
        	// null element is passed into its pair as given.
        	for( int x = 0 ; x < ids.length ; x++ )
        	{
        		params.add(new BasicNameValuePair( "id" + x , ids[ x ] ));
        	}
        }
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
	
	/**
	 * empresa and horas go out under their own names; horas is a string, so no numeric check
	 * happens here.
	 */
	public String costoHora( String empresa , String horas )
	{
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "costoHora" ));
        params.add(new BasicNameValuePair( "empresa" , empresa ));
        params.add(new BasicNameValuePair( "horas" , horas ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
	}
	
    /**
     * servicio is sent as "id" for process "costoServicio"; kmServicio and tiempoServicio use the
     * same key.
     */
    public String costoServicio( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "costoServicio" ));
        params.add(new BasicNameValuePair( "id" , servicio ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
    
    /**
     * Process "kmServicio" with the same "id" key as costoServicio; the reply is text, not a
     * number.
     */
    public String kmServicio( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "kmServicio" ));
        params.add(new BasicNameValuePair( "id" , servicio ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
    
    /**
     * Process "tiempoServicio" keyed by "id"; the text is passed through.
     */
    public String tiempoServicio( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "tiempoServicio" ));
        params.add(new BasicNameValuePair( "id" , servicio ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
    
    /**
     * orden is sent under key "orden"; serviciosOrden uses the same key with a different process.
     */
    public String datosOrden( String orden )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "datosOrden" ));
        params.add(new BasicNameValuePair( "orden" , orden ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
    
    /**
     * The process sent is "historial", not "historico", with operador and unidad.
     */
    public String historico( String operador , String unidad )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "historial" ));
        params.add(new BasicNameValuePair( "operador" , operador ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }
    
    /**
     * Process "serviciosOrden" keyed by "orden"; the text is returned raw.
     */
    public String serviciosOrden( String orden )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "serviciosOrden" ));
        params.add(new BasicNameValuePair( "orden" , orden ));
         
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;		
    }

    /**
     * Sends a batch for process "sincroniza": despacho, the row count as "nc", then six keyed
     * values for each row.
     */
    public int sincroniza( String despacho , String[][] datos )
    {
        int regreso = 0;
    
        // The count defaults to "0" for null so the list keeps its layout, though an empty batch
        // is never sent.
        String cantidad = "0";
        
        if( datos != null )
        {
        	cantidad = String.valueOf( datos.length );
        }
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "sincroniza" ));
        
        params.add(new BasicNameValuePair( "despacho" , despacho ));
        params.add(new BasicNameValuePair( "nc" , cantidad ));
        
        if( datos != null )
        {
        	for( int x = 0 ; x < datos.length ; x++ )
        	{
        		// Row x must have at least six entries, mapped in order to "la", "lo", "fe", "ho",
        		// "ds" and "es" with x appended; a two-row batch gives "nc"="2" and keys la0 to
        		// es0 then la1 to es1. A short row throws before any request is made.
        		params.add(new BasicNameValuePair( "la" + x , datos[ x ][ 0 ] ));
        		params.add(new BasicNameValuePair( "lo" + x , datos[ x ][ 1 ] ));
        		params.add(new BasicNameValuePair( "fe" + x , datos[ x ][ 2 ] ));
        		params.add(new BasicNameValuePair( "ho" + x , datos[ x ][ 3 ] ));
        		params.add(new BasicNameValuePair( "ds" + x , datos[ x ][ 4 ] ));
        		params.add(new BasicNameValuePair( "es" + x , datos[ x ][ 5 ] ));
        	}
        }
        
        // Only a non-empty batch reaches ServicioWeb; a null or zero-length array skips the
        // request entirely.
        if( datos != null && datos.length > 0 )
        {
        	regreso = sw.ejecutaProceso(params);
        }
        else
        {
        	// Returns 1 without any request for an empty or null batch; a caller cannot tell this
        	// from a request whose result was 1.
        	regreso = 1;
        }
        
        return regreso;		
    }
    
    /**
     * Process "correo" with despacho and correo; the address string is not validated here.
     */
    public int enviaCorreo( String despacho , String correo )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "correo" ));
        
        params.add(new BasicNameValuePair( "despacho" , despacho ));
        params.add(new BasicNameValuePair( "correo" , correo ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "correocliente" with servicio under "servicio"; the text is returned.
     */
    public String correoCliente( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "correocliente" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));
        
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;	
    }
      
    /**
     * Process "tienesitio" with unidad and operador; the int is passed through.
     */
    public int buscaSitio( String unidad , String operador )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "tienesitio" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        params.add(new BasicNameValuePair( "operador" , operador ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Although the Java name is tienePendientes, the process sent is "abierto".
     */
    public int tienePendientes( String unidad )
    {
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "abierto" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "configuraciondsem" keyed by "servicio"; the text is returned unparsed.
     */
    public String configServEm( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "configuraciondsem" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));
        
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;	
    }
    
    /**
     * Process "obtenfp" returns an int for one servicio, while formasPago returns the text reply
     * of "formasPago" with no argument.
     */
    public int formaPago( String servicio )
    {
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "obtenfp" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * nEscala travels as "nescala" here but as "nd" in escala and finServicio.
     */
    public int capturaColonia( String servicio , String colonia , String nEscala )
    {
    	int regreso = 0;
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "capturaColonia" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));
        params.add(new BasicNameValuePair( "colonia" , colonia ));
        params.add(new BasicNameValuePair( "nescala" , nEscala ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * camioneta and krono are sent under their own names for process "kronoDesciende".
     */
    public int kronoDesciende( String camioneta , String krono )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "kronoDesciende" ));
        params.add(new BasicNameValuePair( "camioneta" , camioneta ));
        params.add(new BasicNameValuePair( "krono" , krono ));
        
        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "cuantosKronosCK" keyed by "servicio"; the int comes back as a count only if the
     * remote reply is one, since nothing here checks it.
     */
    public int cuantosKronosCK( String servicio )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "cuantosKronosCK" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "resetKronosCK", with the same "servicio" key as cuantosKronosCK.
     */
    public int resetKronosCK( String servicio )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "resetKronosCK" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "cierraRuta" keyed by "servicio"; arrancaRuta uses "unidad".
     */
    public int cierraRuta( String servicio )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "cierraRuta" ));
        params.add(new BasicNameValuePair( "servicio" , servicio ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		
    }
    
    /**
     * Process "quiereAbusar" with unidad only; not to be confused with intentoAbusar, which sends
     * "abuso" together with operador.
     */
    public int intentaAbusar( String unidad )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "quiereAbusar" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		        
    }

    /**
     * membresia and placa go out under their own names; the int is returned unchanged.
     */
    public int validaMembresia( String membresia , String placa )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "validaMembresia" ));
        params.add(new BasicNameValuePair( "membresia" , membresia ));
        params.add(new BasicNameValuePair( "placa" , placa ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		        
    }
    
    /**
     * Process "cambiaPantalla" keyed by "unidad".
     */
    public int cambiaPantalla( String unidad )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "cambiaPantalla" ));
        params.add(new BasicNameValuePair( "unidad" , unidad ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		        
    }
    
    /**
     * servicio is sent as "despacho" for process "datosPortal".
     */
    public String obtenDatosPortal( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "datosPortal" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));

        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;        
    }
    
    /**
     * Same "despacho" key, with process "clientesPortal".
     */
    public String obtenClientesPortal( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "clientesPortal" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));

        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;        
    }
    
    /**
     * Sends "obtenTicket" with only "despacho" and no "g" pair, unlike getTicket, which sends
     * "empresa" and "g".
     */
    public String dameTicket( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "obtenTicket" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));

        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;        
    }
    
    /**
     * Process "confirmaFinAmex" with servicio as "id" and amex under "amex"; callers must use the
     * method name exactly as it is spelled here.
     */
    public int confimaClaveAmex( String servicio , String amex )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "confirmaFinAmex" ));
        params.add(new BasicNameValuePair( "id" , servicio ));
        params.add(new BasicNameValuePair( "amex" , amex ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;		        
    }
    
    /**
     * Process "datosBancarios" keyed by "despacho"; the text is returned as received.
     */
    public String informacionBancaria( String servicio )
    {
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "datosBancarios" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));

        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;	        
    }
    
    /**
     * servicio is sent as "despacho" and fp under "fp" for process "cambiaFP".
     */
    public int cambiaFormaPago( String servicio , String fp )
    {
        int regreso = 0;
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "cambiaFP" ));
        params.add(new BasicNameValuePair( "despacho" , servicio ));
        params.add(new BasicNameValuePair( "fp" , fp ));

        regreso = sw.ejecutaProceso(params);
        
        return regreso;        
    }
    
    /**
     * Two-argument form of process "iniciaSesion", sending "usuario" and "pass"; the longer
     * overload adds three pairs under the same process name, and login sends these two keys under
     * process "login".
     */
    public String inicioSesion( String usuario , String pass )
    {    	
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "iniciaSesion" ));
        params.add(new BasicNameValuePair( "usuario" , usuario ));
        params.add(new BasicNameValuePair( "pass" , pass ));
        
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;    	
    }
    
    public String inicioSesion( String usuario , String pass , String tuni , String usel , String bitacora )
    {    	
        String regreso = "";
        
        ServicioWeb sw = new ServicioWeb( codigoSistema );        
        List<NameValuePair> params = new ArrayList<NameValuePair>();        
        params.add(new BasicNameValuePair( "proceso" , "iniciaSesion" ));
        params.add(new BasicNameValuePair( "usuario" , usuario ));
        params.add(new BasicNameValuePair( "pass" , pass ));
        params.add(new BasicNameValuePair( "tuni" , tuni ));
        // usel is sent under key "unidad", the key other methods use for their unidad argument.
        params.add(new BasicNameValuePair( "unidad" , usel ));
        params.add(new BasicNameValuePair( "bitacora" , bitacora ));
        
        regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso;    	
    }
    
    /**
     * colonia and delegacion are sent together for process "idsubicacion"; idcolonia and
     * iddelegacion each send one of them alone.
     */
    public String idsub(String colonia , String delegacion  )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );        
    	List<NameValuePair> params = new ArrayList<NameValuePair>();        
    	params.add(new BasicNameValuePair( "proceso" , "idsubicacion" ));
    	params.add(new BasicNameValuePair( "colonia" , colonia ));
    	params.add(new BasicNameValuePair( "delegacion" , delegacion ));
    	
    	regreso = sw.ejecutaProcesoComplejo(params);    	
        
        return regreso;    	    	
    }
    
    /**
     * Process "idcolonia" with "colonia" only.
     */
    public String idcolonia( String colonia )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );        
    	List<NameValuePair> params = new ArrayList<NameValuePair>();        
    	params.add(new BasicNameValuePair( "proceso" , "idcolonia" ));
    	params.add(new BasicNameValuePair( "colonia" , colonia ));
    	    	
    	regreso = sw.ejecutaProcesoComplejo(params);    	
        
        return regreso;    	    	
    }
    
    /**
     * Process "iddelegacion" with "delegacion" only.
     */
    public String iddelegacion( String delegacion)
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );        
    	List<NameValuePair> params = new ArrayList<NameValuePair>();        
    	params.add(new BasicNameValuePair( "proceso" , "iddelegacion" ));
    	params.add(new BasicNameValuePair( "delegacion" , delegacion ));
    	    	
    	regreso = sw.ejecutaProcesoComplejo(params);    	
        
        return regreso;    	    	
    }
    
    /**
     * Process "datosPerfilOperador" keyed by "operador".
     */
    public String datosPerfilOperador( String operador )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );        
    	List<NameValuePair> params = new ArrayList<NameValuePair>();        
    	params.add(new BasicNameValuePair( "proceso" , "datosPerfilOperador" ));
    	params.add(new BasicNameValuePair( "operador" , operador ));
    	    	
    	regreso = sw.ejecutaProcesoComplejo(params);    	
        
        return regreso;        
    }
    
    /**
     * Sends only the process name "formasPago".
     */
    public String formasPago( )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );           
    	List<NameValuePair> params = new ArrayList<NameValuePair>();        
    	params.add(new BasicNameValuePair( "proceso" , "formasPago" ));
    	        
    	regreso = sw.ejecutaProcesoComplejo(params);
        
        return regreso; 	
    }
    
    /**
     * rutaid is used both as the process name "rutaid" and as the key "rutaid".
     */
    public String rutaconfirmada( String rutaid )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "rutaid" ));  
        params.add(new BasicNameValuePair( "rutaid" , rutaid ));
        
        regreso = sw.ejecutaProcesoComplejo(params);    	
        
        return regreso;
    }
    
    /**
     * Process "datossrv" with despacho under its own name.
     */
    public String datossrv( String despacho )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "datossrv" ));  
    	params.add(new BasicNameValuePair( "despacho" , despacho ));
    	
    	regreso = sw.ejecutaProcesoComplejo(params);
    	    	
        return regreso;        
    }
    
    /**
     * Process "ttransds" with servicio sent as "despacho".
     */
    public String ttransds( String servicio )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "ttransds" ));  
    	params.add(new BasicNameValuePair( "despacho" , servicio ));
    	
    	regreso = sw.ejecutaProcesoComplejo(params);
    	    	
        return regreso;         	
    }
    
    /**
     * servicio goes out as "despacho" and acepto is passed through as text; the reply is text, not
     * an int.
     */
    public String reprogramado( String servicio , String acepto )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
    	List<NameValuePair> params = new ArrayList<NameValuePair>();    	
    	params.add(new BasicNameValuePair( "proceso" , "reprogramado" ));  
    	params.add(new BasicNameValuePair( "despacho" , servicio ));
    	params.add(new BasicNameValuePair( "acepto" , acepto ));
    	
    	regreso = sw.ejecutaProcesoComplejo(params);
    	    	    	
        return regreso;   	
    }
    
    /**
     * Sends despacho, incidencia and resultado under their own names for process
     * "guardaIncidencia".
     */
    public int guardaIncidencia( String despacho , String incidencia , String resultado )
    {
    	int regreso = 0;
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "guardaIncidencia" ));  
		params.add(new BasicNameValuePair( "despacho" , despacho ));
		params.add(new BasicNameValuePair( "incidencia" , incidencia ));
		params.add(new BasicNameValuePair( "resultado" , resultado ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				    	
    }
    
    /**
     * Process "facturaServicio" keyed by "servicio".
     */
    public int facturaServicio( String servicio  )
    {
    	int regreso = 0;
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair( "proceso" , "facturaServicio" ));  
		params.add(new BasicNameValuePair( "servicio" , servicio ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				    		    	
    }
    
    /**
     * Process "udis" with no argument; the text reply is returned.
     */
    public String unidadesDisponibles()
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "udis" ));  
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	
    }
    
    /**
     * servicio is sent as "ds" and fallo under "fallo" for process "loadFPS".
     */
    public String loadFPS( String servicio , String fallo )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "loadFPS" ));  
		params.add(new BasicNameValuePair( "ds" , servicio ));
		params.add(new BasicNameValuePair( "fallo" , fallo ));
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	    	
    }
    
    /**
     * Sends operador then unidad, with the process named after this method.
     */
    public String pendientesAMEX( String operador , String unidad )
    {
    	String regreso = "";
    	
    	ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "pendientesAMEX" ));  
		params.add(new BasicNameValuePair( "operador" , operador ));
		params.add(new BasicNameValuePair( "unidad" , unidad ));
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	    	
    }
    
    /**
     * Process "servicioPendiente" keyed by "despacho"; the int is passed through.
     */
    public int servicioPendiente( String despacho )
    {
    	int regreso = 0;
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "servicioPendiente" ));  
		params.add(new BasicNameValuePair( "despacho" , despacho ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				    		    	    	
    }
    
    /**
     * Process "pendientessincronizar" with operador and unidad; notificaSincronizacion sends a
     * despacho and estatus pair.
     */
    public String pendientesSincronizar( String operador , String unidad )
    {
    	String regreso = "";
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "pendientessincronizar" ));  
		params.add(new BasicNameValuePair( "operador" , operador ));
		params.add(new BasicNameValuePair( "unidad" , unidad ));
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	    	
    }
    
    /**
     * estatus is passed as text, so no set of allowed values is checked here.
     */
    public int notificaSincronizacion( String despacho , String estatus )
    {
    	int regreso = 0;
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "notificaSincronizacion" ));  
		params.add(new BasicNameValuePair( "despacho" , despacho ));
		params.add(new BasicNameValuePair( "estatus" , estatus ));
					
		regreso = sw.ejecutaProceso(params);
		
		return regreso;				    		    	    	
    }

    /**
     * Returns the text reply of "cierraSinCliente" rather than an int.
     */
    public String cierraSinCliente( String despacho )
    {
    	String regreso = "";
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "cierraSinCliente" ));  
		params.add(new BasicNameValuePair( "despacho" , despacho ));
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	    	
    }
    
    /**
     * Same shape as cierraSinCliente with process "cierraCancela"; cancelarServicio is a separate
     * int request with process "cancela".
     */
    public String cierraCancela( String despacho )
    {
    	String regreso = "";
    	
		ServicioWeb sw = new ServicioWeb( codigoSistema );
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();    	
		params.add(new BasicNameValuePair( "proceso" , "cierraCancela" ));  
		params.add(new BasicNameValuePair( "despacho" , despacho ));
					
		regreso = sw.ejecutaProcesoComplejo(params);
		
		return regreso;				    		    	    	
    }

    /**
     * idServicio goes out as "servicio" and causa as "causa" for process "cancela".
     */
    public int cancelarServicio( String idServicio , String causa )
    {
        int regreso = 0;

        // Uses ServicioWeb's no-argument constructor, so codigoSistema is not given to this
        // request; actualizaToken, accionRuta and marcaKronos do the same.
        ServicioWeb sw = new ServicioWeb(  );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "cancela" ));
        params.add(new BasicNameValuePair( "servicio" , idServicio ));
        params.add(new BasicNameValuePair( "causa" , causa ));

        regreso = sw.ejecutaProceso(params);

        return regreso;
    }
    
    /**
     * Process "login" with usuario and pass, unlike inicioSesion's "iniciaSesion"; the text reply
     * is returned.
     */
    public String login( String usuario , String pass )
    {
        String regreso = "";

        ServicioWeb sw = new ServicioWeb( codigoSistema );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "login" ));
        params.add(new BasicNameValuePair( "usuario" , usuario ));
        params.add(new BasicNameValuePair( "pass" , pass ));

        regreso = sw.ejecutaProcesoComplejo(params);

        return regreso;
    }

    /**
     * id and token go out under their own names; like cancelarServicio, the ServicioWeb is built
     * without the system code.
     */
    public int actualizaToken( String id , String token )
    {
        int regreso = 0;

        ServicioWeb sw = new ServicioWeb();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "actualizaToken" ));
        params.add(new BasicNameValuePair( "id" , id ));
        params.add(new BasicNameValuePair( "token" , token ));

        regreso = sw.ejecutaProceso(params);

        return regreso;
    }

    /**
     * Text counterpart of cualesKronos, keyed by "camioneta" with process "kronosCamioneta".
     */
    public String kronosCamioneta( String camioneta )
    {
        String regreso = "";

        ServicioWeb sw = new ServicioWeb( codigoSistema );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "kronosCamioneta" ));
        params.add(new BasicNameValuePair( "camioneta" , camioneta ));

        regreso = sw.ejecutaProcesoComplejo(params);

        return regreso;
    }

    /**
     * Process "accionRuta" with camioneta; the ServicioWeb is built without codigoSistema.
     */
    public int accionRuta( String camioneta )
    {
        int regreso = 0;

        ServicioWeb sw = new ServicioWeb(  );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "accionRuta" ));
        params.add(new BasicNameValuePair( "camioneta" , camioneta ));

        regreso = sw.ejecutaProceso(params);

        return regreso;
    }

    /**
     * Sends camioneta and id for process "marcaKronos"; setlv10 sends the same two keys but
     * returns text.
     */
    public int marcaKronos( String camioneta , String id )
    {
        int regreso = 0;

        ServicioWeb sw = new ServicioWeb(  );

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "proceso" , "marcaKronos" ));
        params.add(new BasicNameValuePair( "camioneta" , camioneta ));
        params.add(new BasicNameValuePair( "id" , id ));

        regreso = sw.ejecutaProceso(params);

        return regreso;
    }
}
