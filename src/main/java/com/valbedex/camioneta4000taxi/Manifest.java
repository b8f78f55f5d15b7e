/*
 * Holds the push message permission name as a string constant.
 */
package com.valbedex.camioneta4000taxi;

public final class Manifest { public static final class permission { public static final String C2D_MESSAGE="com.valbedex.conductor4000taxi.permission.C2D_MESSAGE"; } }
