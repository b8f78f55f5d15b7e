package com.valbedex.camioneta4000taxi;

/**
 * Renglon de ServicioCustomAdapter: imagen opcional (0 o menos no la cambia) y dos lineas de texto.
 */
public class ItemServicio {
	int image;
	String linea1;
	String linea2;
}
