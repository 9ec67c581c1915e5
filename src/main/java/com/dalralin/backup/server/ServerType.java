/*
 * Maps each role to a stored number and to the short name that BUServer matches buserver.type
 * against, which toString also returns.
 */
package com.dalralin.backup.server;

/** The role a server plays; the numeric value is what the cluster-node table stores. */
public enum ServerType {
	STANDALONE(0, "standalone"),
	CONTROL_SERVER(1, "control"),
	WORKER_SERVER(2, "worker");

	private final int numericValue;
	private final String shortName;

	private ServerType(int numericValue, String shortName) {
		this.numericValue = numericValue;
		this.shortName = shortName;
	}

	public int getNumericValue() {
		return numericValue;
	}

	public String getShortName() {
		return shortName;
	}

	/**
	 * This overload of valueOf converts a stored number back to a role; an unknown number such as
	 * 3 throws IllegalArgumentException rather than returning null.
	 */
	public static ServerType valueOf(int numericValue) {
		for (ServerType t : values()) {
			if (t.numericValue == numericValue) {
				return t;
			}
		}
		throw new IllegalArgumentException("Unknown server type " + numericValue);
	}

	public String toString() {
		return shortName;
	}
}
