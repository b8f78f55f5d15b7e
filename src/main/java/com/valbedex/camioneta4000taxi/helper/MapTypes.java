/*
 * Byte codes for map display modes, from 0 for none up to 4 for terrain.
 */
package com.valbedex.camioneta4000taxi.helper;

public class MapTypes {
	
    public static final byte NONE = 0;
    public static final byte NORMAL = 1;
    public static final byte HYBRID = 2;
    public static final byte SATELLITE = 3;
    public static final byte TERRAIN = 4;
    
}
