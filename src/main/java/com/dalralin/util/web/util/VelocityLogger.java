/*
 * Velocity calls these methods through its LogChute interface. Its error, warn and info levels map
 * to the same log4j levels, and every other level goes to DEBUG. isLevelEnabled lets Velocity skip
 * building messages that log4j would drop. init has nothing to set up because the logger is
 * static.
 */
package com.dalralin.util.web.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/** Sends Velocity's log to log4j. */
public class VelocityLogger implements LogChute {
	private static final Logger log = Logger.getLogger(VelocityLogger.class);

	public void init(RuntimeServices rs) {
	}

	public void log(int level, String message) {
		log.log(toLevel(level), message);
	}

	public void log(int level, String message, Throwable t) {
		log.log(toLevel(level), message, t);
	}

	public boolean isLevelEnabled(int level) {
		return log.isEnabledFor(toLevel(level));
	}

	private static Level toLevel(int level) {
		switch (level) {
		case ERROR_ID: return Level.ERROR;
		case WARN_ID: return Level.WARN;
		case INFO_ID: return Level.INFO;
		// This covers Velocity's debug and trace levels.
		default: return Level.DEBUG;
		}
	}
}
