/*
 * Opens a TCP socket channel on a helper thread while the calling thread polls it every
 * pollIntervalMs until it connects, fails or runs past the timeout. connectByName first resolves a
 * host name and then delegates to connect. A failed lookup surfaces as ServerException, a connect
 * error as the IOException from the helper, and a timeout as InterruptedIOException.
 */
package com.dalralin.backup.server.net;

import com.dalralin.util.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Opens a socket channel in a separate thread and waits for it up to a given timeout.
 */
public class SocketConnector2 {

	private static final int	pollIntervalMs	= 100;

	/**
	 * Records the outcome of one blocking SocketChannel.open: run sets either channel or failure,
	 * never both.
	 */
	static class ConnectThread extends Thread {
		/**
		 * Declared volatile so the polling thread in connect sees the channel this thread assigns.
		 */
		private volatile SocketChannel	channel		= null;
		private InetSocketAddress		address		= null;
		private IOException				failure		= null;

		public ConnectThread (InetSocketAddress sa) {
			address = sa;
		}

		@Override
		public void run () {
			SocketChannel s = null;
			try {
				s = SocketChannel.open( address);
			} catch (IOException ioe) {
				failure = ioe;
				return;
			}
			// The channel is published only after open has returned, so isConnected never reports
			// a connection that is still being made.
			channel = s;
		}

		public boolean isConnected () {
			if (channel == null)
				return false;
			return true;
		}

		public boolean hasFailed () {
			if (failure == null)
				return false;
			return true;
		}

		public SocketChannel getChannel () {
			return channel;
		}

		public IOException getFailure () {
			return failure;
		}
	}

	public static SocketChannel connect (InetAddress addr, int port, int timeout) throws InterruptedIOException, IOException {

		InetSocketAddress sa = new InetSocketAddress( addr, port);
		ConnectThread t = new ConnectThread( sa);
		t.start();
		int elapsed = 0; // milliseconds
		while ( true) {
			// Success is checked before failure and before any sleep, so a connection that is
			// already open returns without delay.
			if (t.isConnected())
				// socket successfully opened
				return t.getChannel();
			if (t.hasFailed())
				// connect error
				throw t.getFailure();
			try {
				Thread.sleep( pollIntervalMs);
			} catch (InterruptedException ie) {}
			// Elapsed time is counted in whole poll steps rather than measured, so an interrupted
			// sleep still adds 100 ms.
			elapsed += pollIntervalMs;
			// The comparison is strict: with a timeout of 250 the loop gives up after the third
			// sleep, when elapsed reaches 300.
			if (elapsed > timeout)
				throw new InterruptedIOException(stringTable[2] +
                            addr.getHostName() + stringTable[3] + timeout + stringTable[4]);
		}
	}

	public static SocketChannel connectByName (String host, int port, int timeout) throws ServerException, IOException {
		InetAddress addr = null;
		try {
			// The name lookup runs on the caller's thread, before the connect timeout starts and
			// outside it.
			addr = InetAddress.getByName( host);
		} catch (UnknownHostException e) {
			// The UnknownHostException is kept as the cause of the ServerException.
			throw new ServerException(stringTable[1] + host +
                                    stringTable[0], e);
		}
		return SocketConnector2.connect( addr, port, timeout);
	}
	private static final String[]	stringTable;
	static {
		// decode the string table
		final String[] encoded = { "", "", "", "", "" };
		// Decodes this class's messages the same way as NetProtocol does, but with its own five
		// XOR keys.
		final String[] stringTableTemp = new String[ encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] ch = encoded[ index].toCharArray();
			for (int pos = 0; pos < ch.length; pos++) {
				int xorKey;
				switch (pos % 5) {
					case 0: xorKey = 126; break;
					case 1: xorKey = 42; break;
					case 2: xorKey = 15; break;
					case 3: xorKey = 48; break;
					default: xorKey = 5; break;
				}
				ch[ pos] = (char) (ch[ pos] ^ xorKey);
			}
			stringTableTemp[ index] = new String( ch).intern();
		}
		stringTable = stringTableTemp;
	}
}
