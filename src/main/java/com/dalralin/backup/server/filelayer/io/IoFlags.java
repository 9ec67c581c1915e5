/*
 * Holds one static switch shared by all io classes.
 */
package com.dalralin.backup.server.filelayer.io;

/** Flag the io classes test; it stays false. */
public class IoFlags {
	public static boolean active;
}
