/*
 * Gives a key type as text for display.
 */
package com.dalralin.util.key;

public class KeyTypeNames {
	public static String nameOf(long keyType) {
		// A negative type, such as the -1 from LicenseKey.getKeyType, gives "none".
		return keyType < 0 ? "none" : Long.toString(keyType);
	}
}
