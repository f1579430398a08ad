package com.ixrofen.p2;

/**
 * Stand-in for the product's registration check. No registration format ships here, so it
 * always answers false.
 */
public class Manager {

	public static boolean hasValidRegisteredFile() {
		return false;
	}
}
