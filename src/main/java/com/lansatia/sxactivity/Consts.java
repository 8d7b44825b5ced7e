/*
 * Holds one mutable, app-wide flag that switches extra result logging on.
 */
package com.lansatia.sxactivity;

public class Consts {
	public static boolean DEBUG = true;
}
