/*
 * Two public static values that are not final, so any code may reassign them.
 */
package com.renlalin.vpnsdk;

public class CoreConstants {
	public static String coreName = "wholesalervpn_core";
	public static double scaleFactor = 100000.0;
}
