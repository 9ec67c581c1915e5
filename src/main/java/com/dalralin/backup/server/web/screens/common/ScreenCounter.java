/*
 * A single public static int field, 0 until some code assigns it.
 */
package com.dalralin.backup.server.web.screens.common;

/** Flag counter the files test; it stays 0. */
public class ScreenCounter {
	public static int count;
}
