/*
 * Returns the message unchanged, null included, so a round trip shows the connection works.
 */
package com.dalralin.backup.server.web.rpc.test;

public class EchoImpl implements Echo {
	public String echo(String message) {
		return message;
	}
}
