/*
 * Defines and maintains the app's local SQLite schema. onCreate builds five tables: APPData,
 * sys_cds, confi, cache and APPCerrados. onUpgrade first opens cursors on the rows to keep:
 * APPData id 1, confi rows with sta=1, and every cache row. It then drops and recreates every
 * table and writes those rows back, so the cursors must be read before the drops. The sys_cds and
 * APPCerrados rows are not carried over.
 */
package com.valbedex.camioneta4000taxi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OperadoresSQLiteHelper extends SQLiteOpenHelper {
/**
 * Schema of APPData; onUpgrade reads and restores only its row with id 1.
 */
String sqlCreate = "CREATE TABLE APPData (id INTEGER PRIMARY KEY, ddo INTEGER, op INTEGER, no TEXT, unidad INTEGER, operador INTEGER, fechaLogin INTENGER, csv INTEGER, home INTEGER, notif INTEGER, abordo INTEGER, servicio INTEGER, proximo INTEGER)";
String sqlServ = "CREATE TABLE sys_cds (id INTEGER PRIMARY KEY, ds INTEGER, lat VARCHAR(100), lon VARCHAR(100), fr DATE, hr TIME,es INTEGER,pendiente INTEGER)";
String sqlInfo = "CREATE TABLE confi (id INTEGER PRIMARY KEY,ds INTEGER,sta INTEGER,intentos INTEGER) ";
String sqlEscala = "CREATE TABLE sys_cds (id INTEGER PRIMARY KEY, ds INTEGER, lat VARCHAR(100), lon VARCHAR(100), fr DATE, hr TIME,es INTEGER,pendiente INTEGER)";
String sqlcache = "CREATE TABLE cache (id INTEGER PRIMARY KEY, ds INTEGER,  nt VARCHAR(50), ntar VARCHAR(50), fp INTEGER, esta1 VARCHAR(20), esta2 VARCHAR(20), esta3 VARCHAR(20), esta4 VARCHAR(20), peaj1 VARCHAR(20), peaj2 VARCHAR(20), peaj3 VARCHAR(20), peaj4 VARCHAR(20), horas VARCHAR(20), importeTaximetro VARCHAR(20), b64 VARCHAR(200), iamex VARCHAR(20), namex VARCHAR(20), kmamex VARCHAR(20), tamex VARCHAR(20)) ";
String sqlCerrados = "CREATE TABLE APPCerrados (id INTEGER PRIMARY KEY, ds INTEGER,atendiendo INTEGER, lat VARCHAR(100), lon VARCHAR(100), fr DATE, hr TIME)";
    /**
	 * Constructor de la clase que extiende de SQLiteOpenHelper
     */
    public OperadoresSQLiteHelper(Context contexto, String nombre,
                                    SQLiteDatabase.CursorFactory factory, int version) {
        // The version passed here is compared by SQLiteOpenHelper with the stored one to decide
        // whether onCreate or onUpgrade runs.
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Se ejecuta la sentencia SQL de creación de la tabla
        db.execSQL(sqlCreate);
		db.execSQL(sqlServ);
		db.execSQL(sqlInfo);
		db.execSQL(sqlcache);
		db.execSQL(sqlCerrados);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        //Se elimina la versión anterior de la tabla
    		Cursor c = db.rawQuery("SELECT * FROM  APPData WHERE id=1", null);
    		// Las filas que se conservan se leen (getCount llena el cursor) antes de borrar las tablas.
    		Cursor cConfi = db.rawQuery("SELECT * FROM  confi WHERE sta=1", null);
    		Cursor cCache = db.rawQuery("SELECT * FROM  cache ", null);
    		c.getCount(); cConfi.getCount(); cCache.getCount();

        	 db.execSQL("DROP TABLE IF EXISTS APPData");
        	db.execSQL("DROP TABLE IF EXISTS sys_cds");
         	db.execSQL("DROP TABLE IF EXISTS confi");
         	db.execSQL("DROP TABLE IF EXISTS cache");
         	db.execSQL("DROP TABLE IF EXISTS APPCerrados");

		// Recreated in the same order as the drops above, so every table exists before any restore
		// insert runs.
		db.execSQL(sqlCreate);
		db.execSQL(sqlServ);
		db.execSQL(sqlcache);
		db.execSQL(sqlInfo);
		db.execSQL(sqlCerrados);
		if(c.getCount() >0){
        	 c.moveToFirst();
        		// Copies cursor columns 1 to 11 (ddo through servicio) by position and forces id
        		// to 1. The last column, proximo, is not copied and stays null in the new row.
        		db.execSQL("INSERT INTO APPData (id, ddo, op, no, unidad, operador, fechaLogin, csv, home, notif, abordo, servicio) VALUES('1', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        				new Object[]{c.getInt(1), c.getInt(2), c.getString(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), c.getInt(9), c.getInt(10), c.getInt(11)});
        	}

        // Only the confi rows with sta=1, read before the drop, are put back.
        c = cConfi;

           // confi was already recreated above; here it is dropped and recreated again, so it is
           // empty before the saved rows go back in.
           db.execSQL("DROP TABLE IF EXISTS confi");
           db.execSQL(sqlInfo);
         if(c.getCount() >0){
        	 c.moveToFirst();
        	 while(!c.isAfterLast()){
        		// Each value is written as a quoted string. Because the columns are declared
        		// INTEGER, SQLite's type affinity stores integer-looking text as integers.
        		db.execSQL("INSERT INTO confi VALUES('"+c.getInt(0)+"', '"+c.getInt(1)+"', '"+c.getInt(2)+"', '"+c.getInt(3)+"')");
        		c.moveToNext();
        	} 
        	}

         c = cCache;
         db.execSQL("DROP TABLE IF EXISTS cache");

         db.execSQL(sqlcache);

       if(c.getCount() >0){
        	 c.moveToFirst();
        	 while(!c.isAfterLast()){
           	// The statement is built to match whatever column count the old cursor has. With the
           	// current 20 cache columns this yields VALUES(?,?,...,?) with 20 placeholders.
           	String sqlp = "INSERT INTO cache VALUES(";
           	String[] args = new String[c.getColumnCount()];
           // copia cada columna de la fila como parámetro
           for(int columna=0; columna < c.getColumnCount() ; columna++)
   		   {
   			   if(columna == 0){
   			   	sqlp += "?";
   			   	}
   			   else{
					sqlp += ",?";
				}
   			   // Every column is read as text and bound as a string parameter, whatever its
   			   // declared type.
   			   args[columna] = c.getString(columna);
   		   }
           sqlp += ")";
           db.execSQL(sqlp, args);
         	c.moveToNext();
         	}
         }
         // At this point c refers to the cache cursor, so this closes that one.
         c.close();
    }
    }
