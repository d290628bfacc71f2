/*
 * Holds one public compile-time boolean constant, currently true.
 */
package com.pelnelio.bluetooth_mesh.Utils;

public class Debug {
	/**
	 * Callers inline this constant, so changing it requires recompiling them.
	 */
	public static final boolean DEBUG = true;
}
