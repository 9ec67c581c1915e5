/*
 * Opens a client SocketChannel to an agent by host name, using the default port and timeout when
 * the caller leaves them out. The three-argument connect hands the connection to
 * SocketConnector2.connectByName, then puts the channel in blocking mode and sets socket options.
 * A failure at each of these stages becomes a ServerException whose message names the host.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

public class SocketConnector {

	private static Logger logger = Logger.getLogger(SocketConnector.class.getName());
	/** Default agent port */
	public static final int DEFAULT_PORT = 1167;

	public static final int RETRY_DELAY = 5000;

	/** Default timeout value */
	public static final int DEFAULT_TIMEOUT = 120000;

	public static final int SHORT_TIMEOUT = 15000;

	public static final int MEDIUM_TIMEOUT = 10000;

	public static final boolean DEBUG = false;

	// encoded string table
	private static final String[] strings = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 77;
					break;
				case 1:
					key = 15;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 111;
					break;
				default:
					key = 42;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static SocketChannel connect(String host) throws ServerException {
		// Uses port 1167 and DEFAULT_TIMEOUT.
		return connect(host, DEFAULT_PORT, DEFAULT_TIMEOUT);
	}
	public static SocketChannel connect(String host, int port) throws ServerException {
		return connect(host, port, DEFAULT_TIMEOUT);
	}

	public static SocketChannel connect(String host, int port, int timeout) throws ServerException {
		SocketChannel channel = null;

		try {
			channel = SocketConnector2.connectByName(host, port, timeout);
			if (logger.isDebugEnabled())
				logger.debug(strings[4] + host + strings[2]);
		}
		catch (IOException e) {
			throw new ServerException(strings[0] + host + strings[3] + e.getMessage());
		}

		try {
			// In blocking mode, reads and writes on the channel wait until they can proceed
			// instead of returning at once.
			channel.configureBlocking(true);
		} catch (IOException e) {
			throw new ServerException(strings[1] + host + strings[2], e);
		}

		try {
			// Passing false leaves Nagle's algorithm on, so small writes may be merged into fewer
			// packets.
			channel.socket().setTcpNoDelay(false);
			// An SO_TIMEOUT of zero means reads through the socket's stream never time out.
			channel.socket().setSoTimeout(0); //disabled
		}
		catch (SocketException e) {
			throw new ServerException(strings[5] + host + strings[2], e);
		}
		return channel;
	}
}
