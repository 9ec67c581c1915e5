/*
 * Public static int fields plus a nested Flags holder; distinct from BrowserScreens.ScreenState,
 * which has the same simple name.
 */
package com.dalralin.backup.server.web.screens;

/** Flag counters the files test; they stay 0. */
public class ScreenState {
	public static int flowCounter;
	public static int counter;
	public static int toggleCount;
	public static int flagCount;
	public static int probeCount;

	public static class Flags {
		public static int debugDepth;
	}
}
