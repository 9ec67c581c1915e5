package com.dalralin.backup.server.net;

import com.dalralin.backup.server.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Closes the channel to the client when no activity happens within the timeout.<br>
 * Aborts when the monitored task signal requests a kill or a stop.<br>
 * 
 */
public class SessionWatchdog extends Thread {

	private int						timeoutMs;							// hang timeout
	private int						elapsedMs;							// time elapsed since last
																		// activity
	private SocketChannel			channel;							// socket to client

	private final AtomicBoolean		active		= new AtomicBoolean(
														false);		// while set, elapsed time is not counted
	private final AtomicBoolean		finished	= new AtomicBoolean(
														false);		// watchdog ends when this flag is set
	private final AtomicBoolean		aborted		= new AtomicBoolean(
														false);		// indicates if watchdog has aborted the transfer
	private String					statusMessage;						// last message about the state of which this watchdog is aware
	private boolean					closed;
	private TaskSignal				signal;
	private static Logger			log;
	private String					remoteAddress;

	// wait time in ms between checks
	protected static int			pollIntervalMs;
	static {
		log = Logger.getLogger( SessionWatchdog.class.getName());
		pollIntervalMs = 500;
	}
	private static final String[]	stringTable;

	public SessionWatchdog (int timeout, SocketChannel ch, TaskSignal signal) {
		timeoutMs = timeout;
		elapsedMs = 0;
		channel = ch;
		active.set( true);
		finished.set( false);
		closed = false;
		aborted.set( false);
		statusMessage = new String();
		this.signal = signal;
		remoteAddress = new String(channel.socket().getInetAddress().getHostAddress());
	}

	private void setStatus (String message) {
		statusMessage = message;
	}

	public boolean isClosed () {
		return closed;
	}

	/** Indicates if the watchdog thread caused an abort of the main thread */
	public boolean isAborted () {
		return aborted.get();
	}

	/** @return Returns the status message associated with the recent state of this watchdog. */
	public String getStatus () {
		return statusMessage;
	}

	/** Reset time elapsed since last action. Subsequent time will be counted until timeout. */
	public synchronized void resetElapsed () {
		elapsedMs = 0;
	}

	/**
	 * Set a flag to indicate caller is done and effectively signals to the watchdog thread that there is no more exchange
	 * between the caller and the other party.
	 */
	public synchronized void finish () {
		finished.set( true);
		pause();
	}

	public synchronized void unpause () {
		active.set( true);
	}

	public synchronized void pause () {
		elapsedMs = 0;
		active.set( false);
	}

	public synchronized void setTimeout (int milliseconds) {
		timeoutMs = milliseconds;
	}

	private void abort () {
		aborted.set( true);
	}

	private void close () {
		if ( !aborted.get())
			setStatus( stringTable[7] +
                     (timeoutMs / 1000) + stringTable[5] +
                    remoteAddress + stringTable[6]);
		closed = true;
		if (log.isDebugEnabled())
			log.debug( statusMessage);
		try {
			channel.close();
		} catch (IOException e1) {}
	}

	@Override
	public void run () {
                final boolean debug = AgentSocket.debugMode;
		while ( true) {
			try {
				Thread.sleep( pollIntervalMs);
                                if(signal != null && !aborted.get() ) {
                                    // Check the monitored task signal
                                    boolean killed = false;
                                    if(signal.isKill())
                                    {
                                        setStatus(stringTable[4]);
                                        if (log.isTraceEnabled())
                                                log.trace( statusMessage);
                                        this.abort();
                                        killed = true;
                                    }
                                    // after a kill the stop signal is only checked in debug mode
                                    if((!killed || debug) && signal.isStop())
                                    {
                                        setStatus(stringTable[3]);
                                        if (log.isTraceEnabled())
                                                log.trace( statusMessage);
                                        this.abort();
                                    }
                                }
				if (finished.get()) {
					// Caller has indicated that it is finished
					if (log.isTraceEnabled())
						log.trace( stringTable[2]);
					return;
				}
				if (aborted.get() == false) {
					if (active.get() == true) {
						// wait while active and no signal is set
						if (log.isTraceEnabled())
							log.trace( stringTable[1]);
						while ( (active.get() == true) && ((signal == null) || (signal.isSignalSet() == false))) {
							Thread.sleep( pollIntervalMs);
							if (debug) break;
						}
						if (log.isTraceEnabled())
							log.trace( stringTable[0]);
					}
				}
			} catch (InterruptedException ie) {
				// Count the elapsed time only if aborted or in debug mode; otherwise recheck
				if ( ! (aborted.get() || debug))
					continue;
			}
			synchronized (this) {
				// Every poll interval the elapsed time is adjusted; if aborted or timed out, the channel is closed.
				elapsedMs += pollIntervalMs;
				if (aborted.get() || (elapsedMs > timeoutMs))
					close();
			}
		}
	}
	static {
		// decode the string table
		final String[] encoded = { "", "", "", "", "", "", "", "" };
		final String[] stringTableTemp = new String[ encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			char[] ch = encoded[ index].toCharArray();
			for (int pos = 0; pos < ch.length; pos++) {
				int xorKey;
				switch (pos % 5) {
					case 0: xorKey = 69; break;
					case 1: xorKey = 94; break;
					case 2: xorKey = 87; break;
					case 3: xorKey = 114; break;
					default: xorKey = 89; break;
				}
				ch[ pos] = (char) (ch[ pos] ^ xorKey);
			}
			stringTableTemp[ index] = new String( ch).intern();
		}
		stringTable = stringTableTemp;
	}
}
