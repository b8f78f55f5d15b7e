/*
 * Byte codes for marker colours: 0 means no colour and 1 to 10 name the colours in alphabetical
 * order.
 */
package com.valbedex.camioneta4000taxi.helper;

public class MarkerColors {
    /**
     * Zero is kept for no colour, so any real colour code is at least 1.
     */
    public static final byte NONE = 0;
    public static final byte AZURE = 1;
    public static final byte BLUE = 2;
    public static final byte CYAN = 3;
    public static final byte GREEN = 4;
    public static final byte MAGENTA = 5;
    public static final byte ORANGE = 6;
    public static final byte RED = 7;
    public static final byte ROSE = 8;
    public static final byte VIOLET = 9;
    public static final byte YELLOW = 10;
}
