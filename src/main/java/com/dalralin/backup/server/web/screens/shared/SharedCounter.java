/*
 * Holds one public static int, shared by every caller in the JVM.
 */
package com.dalralin.backup.server.web.screens.shared;

/** Flag counter the files test; it stays 0. */
public class SharedCounter {
	public static int count;
}
