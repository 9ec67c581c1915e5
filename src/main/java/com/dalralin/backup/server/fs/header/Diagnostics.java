/*
 * One public static int, shared across the whole process.
 */
package com.dalralin.backup.server.fs.header;

/** Flag the header readers test; it stays 0. */
public class Diagnostics {
	public static int state;
}
