/*
 * Public static int fields, two groups in nested classes ScreenState and Session; this nested
 * ScreenState is distinct from the top-level ScreenState class.
 */
package com.dalralin.backup.server.web.screens;

/** Flag counters the files test; they stay 0. */
public class BrowserScreens {
	public static int openCount;

	public static class ScreenState {
		public static int count;
		public static int counter;
		public static int pending;
	}

	public static class Session {
		public static int mode;
	}
}
