package com.ixrofen.framework;

/**
 * Base of an application: holds its debug output.
 */
public class ApplicationModel {

	/**
	 * Writes a failure to the debug output, the standard error stream.
	 */
	public static void debug(Throwable th) {
		System.err.println("[debug] " + th);
	}
}
