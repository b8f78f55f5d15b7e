/*
 * Plain holder pairing an int image value with one line of text, read and replaced through getters
 * and setters.
 */
package com.valbedex.camioneta4000taxi;

public class ItemDesaforo {
	int image;
	String linea1;
	public ItemDesaforo(int image, String linea1) {
		super();
		this.image = image;
		this.linea1 = linea1;
	}
	public int getImage() {
		return image;
	}
	public void setImage(int image) {
		this.image = image;
	}

	public String getLinea1() {
		return linea1;
	}
	public void setLinea1(String linea1) {
		this.linea1 = linea1;
	}
	
}
