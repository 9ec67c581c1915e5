package com.dalralin.backup.server.net;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.UncheckedInterruptedException;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Class to manage socket communication with a backup agent.
 */
public class AgentSocket {

	private static Logger log = Logger.getLogger(AgentSocket.class.getName());

	public static final int MAX_PACKET_SIZE = 256 * 1024;
	public static final int SMALL_CHUNK_SIZE = 64 * 1024;
	public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

	public static final int MAX_NAME_LENGTH = 128;

	public static final long FLAG_CLEAR = 0;
	public static final long FLAG_SET = 1;

	protected Host host;

	/** Protocol version */
	protected int protocolVersion;

	/** Host we're connected to */
	protected String hostName;

	/** Remote port used for socket connection */
	protected int remotePort;

	/** Time (msec) to wait for data to arrive */
	protected int timeoutMillis;

	/** Socket connected to the remote agent */
	protected SocketChannel channel;

	/** Selector: decides whether channel is ready to receive data */
	protected Selector selector;

	/** Whether the session has been authenticated */
	protected boolean authenticated;

	/** True if the agent requested our public key and that was allowed */
	protected boolean publicKeyRequested;

	/** Cipher key for session encryption */
	protected CipherKey sessionKey;

	/** Key information generated locally and sent to the agent */
	protected CipherKey localKey;

	/** Key information received from the agent */
	protected CipherKey remoteKey;

	/** Agent public key received by connection */
	protected PublicKey remotePublicKey;

	/** Local public-private key pair */
	protected KeyPair keyPair;

	/** Text form of remotePublicKey as received */
	protected String remotePublicKeyText;

	/** True if the connection has been retried */
	protected boolean retried;

	/** Cipher for encryption; has been initialized with sessionKey */
	protected Cipher encryptCipher;

	/** Cipher for decryption; has been initialized with sessionKey */
	protected Cipher decryptCipher;

	/** Message digest for message authentication */
	protected MessageDigest digest;

	/** Numeric version of agent protocol */
	protected long remoteVersion;

	/** Buffer to receive and send short ints */
	protected byte[] shortBuf;

	/** ByteBuffer wrapper for shortBuf */
	protected ByteBuffer shortBuffer;

	/** Buffer to receive and send ints */
	protected byte[] intBuf;

	/** ByteBuffer wrapper for intBuf */
	protected ByteBuffer intBuffer;

	/** Buffer to receive and send longs */
	protected byte[] longBuf;

	/** ByteBuffer wrapper for longBuf */
	protected ByteBuffer longBuffer;

	/** Buffer to hold one encrypted TCP packet */
	protected byte[] cipherBuf;

	/** ByteBuffer wrapper for cipherBuf */
	protected ByteBuffer cipherBuffer;

	/** Feature flags supported by target host */
	protected long serverFeatures;

	/** Shared buffer for data read or written */
	protected byte[] dataBuf;

	/** ByteBuffer wrapper for dataBuf */
	protected ByteBuffer dataBuffer;

	/** Watchdog which monitors the current data transfer */
	protected SessionWatchdog monitor;

	/** Currently running task */
	Task task;

	/** Task identifier */
	long taskRunId = -1;

	/** Signal set by user to stop or abort task */
	TaskSignal signal = null;

	/** True until the allow-list retry has been used */
	protected boolean retryEnabled;

	/** Current task progress percentage */
	protected long progress = -1;

	/** Statistic about how many bytes we read from the network */
	private long bytesRead;

	/** Statistic about how many bytes we wrote to the network */
	private long bytesWritten;

	/** Switch for the alternate control paths; normally false */
	public static boolean debugMode;

	/**
	 * Constructor.
	 * 
	 * @param host
	 *            descriptor for the host we're connecting to
	 * @throws ServerException
	 *             if an error occurs during socket creation or handshake
	 */
	public AgentSocket(Host host) throws ServerException, CryptoException {
		this(null, host, false, false, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param task
	 *            currently executing task
	 * @param host
	 *            descriptor for the host we're connecting to
	 * @throws ServerException
	 *             if an error occurs during socket creation or handshake
	 */
	public AgentSocket(Task task, Host host) throws ServerException, CryptoException {
		this(task, host, false, false, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param task
	 *            currently executing task
	 * @param host
	 *            descriptor for the host we're connecting to
	 * @param allowRemoteKey
	 *            allow sending our public key when the agent requests it
	 * @param allowUnkeyed
	 *            allow sending our public key when the agent requests it; the agent must
	 *            request it
	 * @throws ServerException
	 *             if an error occurs during socket creation or handshake
	 */
	public AgentSocket(Task task, Host host, boolean allowRemoteKey, boolean allowUnkeyed)
			throws ServerException, CryptoException {
		this(task, host, allowRemoteKey, allowUnkeyed, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param task
	 *            currently executing task
	 * @param host
	 *            descriptor for the host we're connecting to
	 * @param allowRemoteKey
	 *            allow sending our public key when the agent requests it
	 * @param allowUnkeyed
	 *            allow sending our public key when the agent requests it; the agent must
	 *            request it
	 * @param probeOnly
	 *            true if this is just a connection probe, not for data transfer
	 * @throws ServerException
	 *             if an error occurs during socket creation or handshake
	 */
	public AgentSocket(Task task, Host host, boolean allowRemoteKey, boolean allowUnkeyed,
			boolean probeOnly) throws ServerException, CryptoException {
		boolean saveDebug = debugMode;

		this.host = host;
		this.task = task;

		hostName = this.host.getHostName();

		keyPair = CryptoUtil.generateKeyPair();

		retried = false;
		authenticated = false;
		publicKeyRequested = false;

		/* Allocate the I/O buffers */
		shortBuf = new byte[2];
		shortBuffer = ByteBuffer.wrap(shortBuf);
		intBuf = new byte[4];
		intBuffer = ByteBuffer.wrap(intBuf);
		longBuf = new byte[8];
		longBuffer = ByteBuffer.wrap(longBuf);
		dataBuf = new byte[MAX_PACKET_SIZE];
		dataBuffer = ByteBuffer.wrap(dataBuf);
		cipherBuf = new byte[MAX_PACKET_SIZE];
		cipherBuffer = ByteBuffer.wrap(cipherBuf);

		try {
			/* If no remote port is registered for this host get the system default */
			remotePort = this.host.getRemotePort();
			if (remotePort == 0) {
				try {
					remotePort = ControlServerClientFactory.getControlServerClient()
							.getSystemDefaultRemotePort();
				} catch (ServerException e) {
					throw new ServerException(strings[46], e);
				}
			}

			/* If no timeout is registered for this host get the system default */
			timeoutMillis = this.host.getTimeoutInMillis();
			if (timeoutMillis == 0) {
				try {
					timeoutMillis = ControlServerClientFactory.getControlServerClient()
							.getSystemDefaultTimeout() * 1000;
				} catch (ServerException e) {
					throw new ServerException(strings[44], e);
				}
			}

			/* Set task ID (used to thread the logger) */
			if (this.task != null) {
				this.signal = this.task.getSignal();
				this.taskRunId = this.task.getTaskRunID();
			}

			/* Set up the digest for authentication */
			try {
				digest = MessageDigest.getInstance(strings[45]);
			} catch (GeneralSecurityException e) {
				throw new ServerException(strings[43], e);
			}

			retryEnabled = true;
			bytesRead = 0;
			bytesWritten = 0;
			connect();
			handshake(allowRemoteKey, allowUnkeyed, probeOnly);
		} catch (Exception e) {
			shutdown();
			throw new ServerException(e);
		}

		if (saveDebug)
			ScreenState.Flags.debugDepth++;
	}

	private void handshake(boolean allowRemoteKey, boolean allowUnkeyed, boolean probeOnly)
			throws CryptoException, ServerException {
		boolean saveDebug = debugMode;

		/** Command returned from readCommand */
		long command = -1;

		if (log.isDebugEnabled()) {
			log.debug(strings[22]);
		}

		/* Start the socket watchdog */
		monitor = new SessionWatchdog(timeoutMillis, channel, signal);
		monitor.setName(strings[23] + taskRunId);
		monitor.start();

		if (log.isDebugEnabled()) {
			log.debug(strings[16]);
		}

		try {
			/* First deal with errors that happen before we even get to the data connection */
			command = readCommand();

			if (command == 3790071299L) {
				throw new ServerException(strings[26]);
			}

			if (command == 3790071283L) {
				throw new ServerException(strings[37]);
			}

			if (command == 3790071286L) {
				throw new ServerException(strings[30]);
			}

			if (command != 3790071303L) {
				log.debug(strings[17] + Long.toString(command));
				throw new ServerException(strings[29]);
			}

			/* Retrieve protocol version */
			remoteVersion = readInt();
			if (log.isDebugEnabled()) {
				log.debug(strings[18] + getRemoteVersionString());
			}
			if (remoteVersion < 65568L)
				throw new ServerException(strings[34]);

			writeInt(3790071303L);
			writeInt(65568L);

			/* Get the server-supported features */
			serverFeatures = -1;
			if (remoteVersion >= 65544L) {
				expectCommand(3790071312L);
				serverFeatures = readInt();
				if (serverFeatures == -1) {
					throw new ServerException(strings[24]);
				}

				/* Choose the encryption mode this server allows */
				long modeInd;
				if (BUServer.isSecureModeEnabled() && !saveDebug) {
					modeInd = FLAG_SET;
				} else if (BUServer.isPlainTextModeEnabled() && !saveDebug) {
					modeInd = FLAG_CLEAR;
				} else {
					throw new ServerException(strings[41]);
				}

				// Tell the agent which mode was chosen.
				writeInt(3790071312L);
				writeInt(modeInd);
				if (log.isDebugEnabled())
					log.debug(strings[32] + modeInd + strings[39] + serverFeatures);
			}

			command = readCommand();

			if (command == 3790071300L) {
				// If we agreed to allow agents to create entries, then allow it.
				if (allowRemoteKey || allowUnkeyed) {
					log.info(strings[38]);
					publicKeyRequested = true;
				} else {
					throw new ServerException(strings[31]);
				}

				if (saveDebug) {
					throw new ServerException(strings[31]);
				}
			}

			if (publicKeyRequested || (command == 3790071313L)) {
				/* Write public key and read the response */
				byte[] encoded = CryptoUtil.encodePublicKey(keyPair.getPublic()).getBytes();
				dataBuffer.clear();
				System.arraycopy(encoded, 0, dataBuf, 0, encoded.length);
				dataBuffer.limit(encoded.length);
				sendCommand(3790071298L, dataBuffer);

				command = readCommand();
			}

			if (command == 3790071299L) {
				throw new ServerException(strings[26]);
			}

			if (command == 3790071283L) {
				throw new ServerException(strings[37]);
			}

			if (command == 3790071286L) {
				throw new ServerException(strings[30]);
			}

			if (command != 3790071298L) {
				throw new ServerException(strings[27]);
			}

			/* Save remote public key */
			int len = readSizedBuffer(dataBuffer);
			remotePublicKeyText = new String(dataBuf, 0, len);
			remotePublicKey = CryptoUtil.decodePublicKey(remotePublicKeyText);

			if (saveDebug) {
				throw new ServerException(strings[27]);
			}

			/* Return if we're just probing to get the remote public key. */
			if (probeOnly) {
				writeInt(3790071301L);
				shutdown();
				return;
			}

			writeInt(3790071302L);

			command = readCommand();

			if (command == 3790071283L) {
				throw new ServerException(strings[37]);
			}

			if (command != 3790071294L) {
				throw new ServerException(strings[27]);
			}

			len = readSizedBuffer(dataBuffer);

			try {
				sessionKey = new CipherKey(keyPair.getPrivate(), dataBuf, 0, len);
			} catch (CryptoException e) {
				String errMsg = strings[21];

				/* Check if this was caused by exception decoding a padded message; if so
				 * log it here and don't pass the cause on. */
				Throwable cause = ExceptionUtils.getRootCause(e);
				if (cause != null && BadPaddingException.class.isAssignableFrom(cause.getClass())
						&& strings[35].equals(cause.getMessage())) {
					if (taskRunId != -1) {
						TaskLog4JMsg msg = new TaskLog4JMsg(taskRunId, errMsg);
						log.error(msg.toString(), e);
					} else {
						/* Without a task run there is no task context for the message */
						log.error(errMsg, e);
					}
					e = null;
				}

				throw new ServerException(errMsg, e);
			}

			/* Generate byte array containing the session key encrypted with the remote
			 * public key. */
			byte[] sessionKeyBytes = sessionKey.encrypt(remotePublicKey);

			/* Copy to buffer to send */
			System.arraycopy(sessionKeyBytes, 0, dataBuf, 0, sessionKeyBytes.length);

			/* Send generated key to the remote host */
			dataBuffer.clear();
			dataBuffer.limit(sessionKeyBytes.length);
			sendCommand(3790071295L, dataBuffer);

			if (saveDebug) {
				throw new ServerException(strings[27]);
			}

			/* Make sure the session key was processed */
			command = readCommand();

			if (command == 3790071283L) {
				throw new ServerException(strings[37]);
			}

			if (command == 3790071296L) {
				throw new ServerException(strings[33]);
			}

			if (command != 3790071297L) {
				throw new ServerException(strings[27]);
			}

			/* If no public key was requested check the agent's public key against the one
			 * in the host configuration and exchange key information with the agent. */
			if (!publicKeyRequested) {
				if (allowUnkeyed) {
					throw new ServerException(strings[15]);
				}

				if (!host.hasPublicKey()) {
					throw new ServerException(strings[28]);
				}

				PublicKey pubKey = CryptoUtil.createPublicKey(host.getModulus(),
						host.getPublicExponent());

				if (!pubKey.equals(remotePublicKey)) {
					throw new ServerException(strings[19]);
				}

				/* Generate key information and send it to agent */
				localKey = new CipherKey(1, 64);

				byte[] localKeyBytes = localKey.encrypt(pubKey);
				System.arraycopy(localKeyBytes, 0, dataBuf, 0, localKeyBytes.length);

				dataBuffer.clear();
				dataBuffer.limit(localKeyBytes.length);
				sendCommand(3790071294L, dataBuffer);

				command = readCommand();

				if (command == 3790071283L) {
					throw new ServerException(strings[37]);
				}

				if (command == 3790071296L) {
					throw new ServerException(strings[33]);
				}

				if (command != 3790071295L) {
					throw new ServerException(strings[27]);
				}

				/* Read the remote key information */
				len = readSizedBuffer(dataBuffer);
				remoteKey = new CipherKey(keyPair.getPrivate(), dataBuf, 0, len);

				if (log.isDebugEnabled()) {
					log.debug(strings[36] + localKey + "\n");
					log.debug(strings[42] + remoteKey + "\n");
				}

				/* Make sure the keys agree */
				if (localKey.matches(remoteKey)) {
					log.info(strings[25] + host.getHostName() + strings[20]);
					writeInt(3790071297L);
				} else {
					throw new ServerException(strings[33]);
				}

				if (saveDebug) {
					throw new ServerException(strings[33]);
				}
			}

			/* Initialization complete; now encrypt all future comms */
			authenticated = true;

			encryptCipher = CryptoUtil.createCipher(sessionKey, true);
			decryptCipher = CryptoUtil.createCipher(sessionKey, false);

			if (this.supportsVersion(65541L)) {
				/* Send information about this host. */
				sendHostInfo();
			}
		} catch (ServerException e) {
			/* Refuse the connection and close it */
			writeInt(3790071283L);

			shutdown();

			/* On these failures send the server allow-list to the agent and try once
			 * more. */
			if (BUServer.isClusterNode() && retryEnabled
					&& ((command == 3790071299L) || (command == 3790071294L))) {
				retryEnabled = false;

				if (log.isDebugEnabled()) {
					log.debug(strings[40]);
				}

				ControlServerClientFactory.getControlServerClient()
						.sendServerAllowListToAgent(host,
								ClusterProperties.getInstance().getNodeID());

				closeChannel();
				connect();
				handshake(allowRemoteKey, allowUnkeyed, probeOnly);

				if (!saveDebug) {
					return;
				}
			}

			throw e;
		}
	}

	/**
	 * Close the selector and the channel.
	 * <p>
	 * Errors while closing are logged and otherwise ignored, so both are always closed.
	 */
	private void closeChannel() {
		try {
			if (selector != null)
				selector.close();
		} catch (IOException e) {
			log.warn(strings[12] + e.getMessage());
		}
		try {
			if (channel != null)
				channel.close();
		} catch (IOException e) {
			log.warn(strings[12] + e.getMessage());
		}
		selector = null;
		channel = null;
	}

	/**
	 * Connection helper.
	 * <p>
	 * Closes any previous channel, then opens a new non-blocking channel and selector.
	 */
	private void connect() throws ServerException {
		closeChannel();

		/* Open the channel */
		try {
			/* Open socket channel to the remote host */
			channel = SocketConnector.connect(hostName, remotePort, timeoutMillis);
			channel.configureBlocking(false);

			/* Initialize selector */
			selector = Selector.open();
		} catch (IOException e) {
			closeChannel();
			throw new ServerException(strings[52], e);
		}
	}

	/**
	 * Send information about this server to the agent.
	 * <p>
	 * This sends:
	 * <ul>
	 * <li>Web server URL
	 * <li>Description of the host
	 * </ul>
	 * Responses are not looked for.
	 * 
	 * @throws ServerException
	 *             if there is a fatal error
	 */
	private void sendHostInfo() throws ServerException {
		/* Use ProtocolStream to send consolidated packets */
		ProtocolStream out = new ProtocolStream(this);
		out.clearBuffer();
		out.writeInt(3790071304L);
		out.sendBuffered();

		sendWebServerUrl(out);

		sendDescription(out);

		/* Wrap up the exchange */
		out.clearBuffer();
		out.writeInt(3790071305L);
		out.sendBuffered();
	}

	/**
	 * Send the server's web address to the agent.
	 * <p>
	 * This retrieves the server's web address and, if it's known, sends it to the agent.
	 * 
	 * @param out
	 *            stream to send on
	 * @throws ServerException
	 *             if there is a fatal error
	 */
	private void sendWebServerUrl(ProtocolStream out) throws ServerException {
		String url = null;
		try {
			url = ControlServerClientFactory.getControlServerClient().getWebServerURL();
		} catch (ServerException ex) {
			log.error(strings[53] + ServerType.CONTROL_SERVER + strings[55]);
			return;
		}

		if (url == null) {
			log.error(strings[54]);
			return;
		}

		out.clearBuffer();
		out.writeInt(3790071306L);
		out.writeString(url);
		out.sendBuffered();
	}

	/**
	 * Send the host's description to the agent.
	 * <p>
	 * This retrieves the host's description, and if it exists sends it to the agent.
	 * 
	 * @param out
	 *            stream to send on
	 * @throws ServerException
	 *             if there is a fatal error
	 */
	private void sendDescription(ProtocolStream out) throws ServerException {
		String desc = host.getDescription();

		if (desc == null) {
			log.error(strings[49]);
			return;
		}

		out.clearBuffer();
		out.writeInt(3790071307L);
		out.writeString(desc);
		out.sendBuffered();
	}

	/**
	 * Read a progress update transmitted to us by the host and update the current task
	 * record.
	 * 
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	private void updateTaskProgress() throws ServerException {
		long hostPercent = 0;
		long currentProgress = 0;

		/* Read host percent progress and scale by task allotment */
		hostPercent = readInt();

		/* Don't query task progress every time we're called */
		if (progress < 0)
			currentProgress = progress = task.getTaskRun().getProgress();
		else
			currentProgress = progress;

		if (debugMode)
			currentProgress = progress;

		/* Ignore updates when we're at 100 percent */
		if (currentProgress < 100) {
			currentProgress += (100 - currentProgress) * hostPercent / 100;
			task.getTaskRun().updateProgress((int) currentProgress);
		}
	}

	/**
	 * Reset the percent-complete value.
	 * <p>
	 * If the AgentSocket is kept open during a series of multiple tasks the percent
	 * complete value must be set back to the beginning each, or the percent complete meter
	 * will jump back as each new task starts.
	 */
	public void resetProgress() {
		progress = -1;
	}

	/**
	 * Close the socket and shut down the watchdog.
	 * <p>
	 * This does <u>not</u> send the disconnect command. The socket is closed immediately.
	 */
	public void shutdown() {
		if (monitor != null)
			monitor.finish();

		closeChannel();
	}

	/**
	 * Politely shut down the connection.
	 * <p>
	 * This sends a disconnect command, then shuts down and cleans up the connection.
	 */
	public void disconnect() {
		try {
			writeInt(3790071284L);
		} catch (ServerException e) {
			// Ignore
		} catch (UncheckedInterruptedException e) {
			// Ignore: manual abort
		} finally {
			shutdown();
		}
	}

	/**
	 * Process any message from the remote agent.
	 * 
	 * @param command
	 *            command from the remote agent
	 * @return true if the command was a message, false if it was not
	 * @throws ServerException
	 *             if the agent refused, aborted or closed the connection
	 */
	public boolean handleMessage(long command) throws ServerException {
		if (command == 3790071290L) {
			updateTaskProgress();
			return true;
		}

		if (command == 3790071283L) {
			throw new ServerException(strings[57]);
		}

		if (command == 3790071280L) {
			throw new ServerException(strings[58]);
		}

		if (command == 3790071286L) {
			throw new ServerException(strings[56]);
		}

		if (command == 3790073838L) {
			/* Get the log message */
			readSizedBuffer(dataBuffer);

			/* Log the message, prefaced with an appropriate label */
			try {
				if (taskRunId != -1)
					log.error(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit(), strings[13])));
			} catch (UnsupportedEncodingException e) {
				if (taskRunId != -1)
					log.error(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit())));
			}
			return true;
		}

		if (command == 3790073839L) {
			/* Get the log message */
			readSizedBuffer(dataBuffer);

			/* Log the message, prefaced with an appropriate label */
			try {
				if (taskRunId != -1)
					log.warn(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit(), strings[13])));
			} catch (UnsupportedEncodingException e) {
				if (taskRunId != -1)
					log.warn(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit())));
			}
			return true;
		}

		if (command == 3790073840L) {
			/* Get the log message */
			readSizedBuffer(dataBuffer);

			/* Log the message, prefaced with an appropriate label */
			try {
				if (taskRunId != -1)
					log.info(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit(), strings[13])));
			} catch (UnsupportedEncodingException e) {
				if (taskRunId != -1)
					log.info(new TaskLog4JMsg(taskRunId, strings[59]
							+ new String(dataBuf, 0, dataBuffer.limit())));
			}
			return true;
		}

		if (command == 3790073841L) {
			/* Get the log message and ignore it */
			readSizedBuffer(dataBuffer);
			return true;
		}
		return false;
	}

	/**
	 * Read and return the next command from the remote agent.
	 * <p>
	 * This method handles keep-alives, progress updates and other messages sent to us by
	 * the other end of the channel.
	 * 
	 * @return command data
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	public long readCommand() throws ServerException {
		/* Command data */
		long command = 0;

		/* Get the next command, skipping keep-alive fillers and handled messages */
		do {
			command = readInt();
		} while (command == 3790071289L || handleMessage(command));

		return command;
	}

	/**
	 * Read the next command from the remote agent, expecting a certain command ID.
	 * <p>
	 * This is the same as readCommand, except the command we get is checked to make sure
	 * it matches something we're expecting.
	 * 
	 * @param expect
	 *            command ID to compare the read command against
	 * @return command data
	 * @exception ServerException
	 *                if an error occurs during a read operation
	 */
	public long expectCommand(long expect) throws ServerException {
		/* Command data */
		long command = 0;

		/* Get the next command */
		command = readCommand();

		if (command != expect) {
			throw new ServerException(strings[51] + expect + strings[50] + command
					+ strings[1]);
		}

		return command;
	}

	/**
	 * Check whether data is available to be read.
	 * 
	 * @return true if something can be read, false otherwise
	 * @exception ServerException
	 *                if anything goes wrong
	 */
	public boolean waitForReadable() throws ServerException {
		SelectionKey key = null;

		try {
			// Prepare selector for reading operations
			key = channel.register(selector, SelectionKey.OP_READ);

			/* Non-blocking check for readiness */
			selector.selectNow();
			return key.isReadable();
		} catch (IOException e) {
			throw new ServerException(strings[11], e);
		} finally {
			if (key != null) {
				key.cancel();
			}

			try {
				if (selector != null)
					selector.selectNow();
			} catch (IOException e) {
				// Ignored
			}

			checkInterrupted();
		}
	}

	//================================================================
	// BEGIN: data transfer routines
	//================================================================

	/**
	 * Check if we've been aborted or closed.
	 * 
	 * @throws ServerException
	 *             if the connection has been closed
	 * @throws UncheckedInterruptedException
	 *             if we've been aborted
	 */
	public void checkInterrupted() throws ServerException, UncheckedInterruptedException {
		if (monitor.isAborted()) {
			throw new UncheckedInterruptedException(monitor.getStatus());
		}

		if (monitor.isClosed()) {
			throw new ServerException(monitor.getStatus());
		}
	}

	/**
	 * Read a boolean from the socket.
	 * 
	 * @return read value
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	public boolean readBoolean() throws ServerException {
		/* Receive buffer; this is really a byte but we're returning a boolean. */
		byte[] buf = new byte[1];

		/* Wrap the data buffer */
		ByteBuffer byteBuffer = ByteBuffer.wrap(buf);

		/* Do the read */
		readBuffer(byteBuffer);

		try {
			return (BinaryIO.readByte(buf, 0) != 0);
		} catch (UtilException e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Read an integer from the socket.
	 * 
	 * @return read value
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	public long readInt() throws ServerException {
		long value = 0;

		/* Do a bit of pre-clean */
		intBuffer.clear();

		/* Do the read */
		readBuffer(intBuffer);

		try {
			value = BinaryIO.readUnsignedInt(intBuf, 0);
		} catch (UtilException e) {
			throw new ServerException(e);
		}
		return value;
	}

	/**
	 * Write a short integer to the socket.
	 * 
	 * @param value
	 *            value to encode and send
	 * @throws ServerException
	 *             if an error occurs during a write operation
	 */
	public void writeShort(int value) throws ServerException {
		try {
			BinaryIO.writeShort(shortBuf, 0, value);
		} catch (UtilException e) {
			throw new ServerException(e);
		}

		/* Do the write */
		shortBuffer.clear();
		writeBuffer(shortBuffer);
	}

	/**
	 * Write an integer to the socket.
	 * 
	 * @param value
	 *            32-bit integer value to encode and send
	 * @throws ServerException
	 *             if an error occurs during a write operation
	 */
	public void writeInt(long value) throws ServerException {
		try {
			BinaryIO.writeInt(intBuf, 0, value);
		} catch (UtilException e) {
			throw new ServerException(e);
		}

		/* Do the write */
		intBuffer.clear();
		writeBuffer(intBuffer);
	}

	/**
	 * Read a long integer from the socket.
	 * 
	 * @return read value
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	public long readLongValue() throws ServerException {
		/* Decoded value */
		long value = 0;

		/* Do a bit of pre-clean */
		longBuffer.clear();

		/* Do the read */
		readBuffer(longBuffer);

		try {
			value = BinaryIO.readLong(longBuf, 0);
		} catch (UtilException e) {
			throw new ServerException(e);
		}

		return value;
	}

	/**
	 * Write a long integer to the socket.
	 * 
	 * @param value
	 *            64-bit long integer value to encode and send
	 * @throws ServerException
	 *             if an error occurs during a write operation
	 */
	public void writeLong(long value) throws ServerException {
		try {
			BinaryIO.writeLong(longBuf, 0, value);
		} catch (UtilException e) {
			throw new ServerException(e);
		}

		/* Do the write */
		longBuffer.clear();
		writeBuffer(longBuffer);
	}

	/**
	 * Read a String from the socket. The string is sent as a sized byte array and decoded
	 * with the protocol's character encoding.
	 * 
	 * @return read string
	 * @throws ServerException
	 *             if an error occurs during a read operation
	 */
	public String readString() throws ServerException {
		try {
			return new String(readBytes(), strings[13]);
		} catch (UnsupportedEncodingException e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Write a String to the socket. The length of the encoded string in bytes is sent first,
	 * followed by the string encoded with the protocol's character encoding.
	 * 
	 * @param value
	 *            String to encode and send
	 * @throws ServerException
	 *             if an error occurs during a write operation
	 */
	public void writeString(String value) throws ServerException,
			UnsupportedEncodingException {
		/* Put the string into a bytebuffer for wrapping */
		byte[] bytes = value.getBytes(strings[13]);

		/* Do the write of the length */
		writeInt(bytes.length);

		/* Write the bytebuffer */
		writeBuffer(ByteBuffer.wrap(bytes));
	}

	/**
	 * Helper to limit reads and writes to chunks of data no larger than some maximum size.
	 * 
	 * @param dataBuffer
	 *            bytebuffer to limit
	 * @param size
	 *            total size of the transfer
	 * @param position
	 *            amount already transferred
	 * @param limit
	 *            maximum size allowed per call
	 */
	private void limitBuffer(ByteBuffer dataBuffer, int size, int position, int limit) {
		int lim = size - position;
		if (lim > limit) {
			dataBuffer.limit(dataBuffer.position() + limit);
			if (debugMode) {
				dataBuffer.limit(dataBuffer.position() + (size - position));
			}
		}
		else {
			dataBuffer.limit(dataBuffer.position() + (size - position));
		}

		assert dataBuffer.remaining() <= limit : dataBuffer.remaining() + strings[14]
				+ limit;
	}

	/**
	 * Write data from a bytebuffer to the channel.
	 * <p>
	 * I/O errors are translated into a <code>ServerException</code>, or into an
	 * <code>UncheckedInterruptedException</code> if the watchdog aborted the transfer.
	 * 
	 * @param dataBuffer
	 *            buffer holding data to write
	 */
	public void writeBuffer(ByteBuffer dataBuffer) throws ServerException {
		boolean saveDebug = debugMode;
		int written = 0;
		int size = dataBuffer.remaining();

		/* Pause the watchdog during the write */
		monitor.pause();

		SelectionKey key = null;
		try {
			// Prepare selector for writing operations
			key = channel.register(selector, SelectionKey.OP_WRITE);

			for (;;) {
				if (!dataBuffer.hasRemaining()) {
					break;
				}

				int bytesWritten = 0;

				/* Wait for the channel */
				selector.select(2000L);

				/* Do the write */
				bytesWritten = channel.write(dataBuffer);

				/* Catch broken connections */
				if (bytesWritten == -1) {
					throw new ServerException(strings[8]);
				}

				/* Count the data */
				if (bytesWritten > 0) {
					monitor.resetElapsed();
					written += bytesWritten;
				}

				if (saveDebug)
					break;
			}
		} catch (InterruptedIOException e) {
			throw new ServerException(strings[61], e);
		} catch (IOException e) {
			if (monitor.isAborted())
				throw new UncheckedInterruptedException(monitor.getStatus(), e);

			if (monitor.isClosed())
				throw new ServerException(monitor.getStatus(), e);

			throw new ServerException(strings[62], e);
		} finally {
			if (key != null) {
				key.cancel();
			}

			try {
				if (selector != null)
					selector.selectNow();
			} catch (IOException e) {
				// Ignored
			}

			/* Remember to re-enable the timeout */
			monitor.unpause();
		}

		assert written == size : written + strings[9] + size;

		/* Write stats */
		bytesWritten += written;
	}

	/**
	 * Read data from the channel and write into a bytebuffer.
	 * 
	 * @param byteBuffer
	 *            buffer where data should be placed
	 */
	public void readBuffer(ByteBuffer byteBuffer) throws ServerException {
		boolean saveDebug = debugMode;
		int read = 0;
		int size = byteBuffer.remaining();
		SelectionKey key = null;

		/* Pause the watchdog during the read */
		monitor.pause();

		try {
			// Prepare selector for reading operations
			key = channel.register(selector, SelectionKey.OP_READ);

			for (;;) {
				/* Stop here if we've completed the read */
				if (read >= size)
					break;

				limitBuffer(byteBuffer, size, read, SMALL_CHUNK_SIZE);

				int bytesRead = 0;

				/* Wait for the channel */
				selector.select(2000L);

				/* Do the read */
				bytesRead = channel.read(byteBuffer);

				/* Catch broken connections */
				if (bytesRead == -1) {
					throw new ServerException(strings[8]);
				}

				/* Count the data */
				if (bytesRead > 0) {
					monitor.resetElapsed();
					read += bytesRead;
				}

				if (saveDebug)
					break;
			}
		} catch (InterruptedIOException e) {
			throw new ServerException(strings[7], e);
		} catch (IOException e) {
			if (monitor.isAborted())
				throw new UncheckedInterruptedException(monitor.getStatus(), e);

			if (monitor.isClosed())
				throw new ServerException(monitor.getStatus(), e);

			throw new ServerException(strings[10], e);
		} finally {
			// Always clean up
			if (key != null) {
				key.cancel();
			}
			try {
				if (selector != null)
					selector.selectNow();
			} catch (IOException e) {
				// Ignored
			}

			/* Remember to re-enable the timeout */
			monitor.unpause();
		}

		assert read == size : read + strings[9] + size;
		bytesRead += read;
	}

	/**
	 * Read a sized block of data from the channel into the given buffer, first verifying
	 * its size.
	 * 
	 * @param buffer
	 *            buffer to read into
	 * @return size of the data
	 * @throws ServerException
	 *             if the size is too large or if an I/O error occurs
	 */
	public int readSizedBuffer(ByteBuffer buffer) throws ServerException {
		/* Get data length and make sure that it's valid before reading anything */
		long size = readInt();
		if (size > MAX_PACKET_SIZE) {
			throw new ServerException(strings[3]);
		}

		/* Clear the buffer, set how much data we expect and read it */
		buffer.clear();
		buffer.limit((int) size);
		readBuffer(buffer);

		return (int) size;
	}

	/**
	 * Read a byte array from the channel.
	 * <p>
	 * This reads the number of bytes to follow, then reads that many bytes into a newly
	 * allocated array.
	 * 
	 * @return the byte array input from the agent
	 * @throws ServerException
	 *             if an I/O error occurs
	 */
	public byte[] readBytes() throws ServerException {
		/* Get data length */
		int size = (int) readInt();
		if (size < 0)
			throw new ServerException(strings[3]);

		/* Allocate a new array so the data isn't overwritten by later reads; it grows as
		 * the data arrives rather than being sized up front from the announced length. */
		byte[] newDataBuf = new byte[Math.min(size, MAX_PACKET_SIZE)];
		int received = 0;
		while (received < size) {
			if (received == newDataBuf.length) {
				newDataBuf = Arrays.copyOf(newDataBuf,
						(int) Math.min((long) size, 2L * newDataBuf.length));
			}
			int chunk = newDataBuf.length - received;
			readBuffer(ByteBuffer.wrap(newDataBuf, received, chunk));
			received += chunk;
		}

		return newDataBuf;
	}

	/**
	 * Send a command and associated data buffer.
	 * 
	 * @param command
	 *            command to send
	 * @param byteBuffer
	 *            buffer to send
	 * @throws ServerException
	 *             if an I/O error occurs
	 */
	public void sendCommand(long command, ByteBuffer byteBuffer) throws ServerException {
		/* Write command info */
		writeInt(command);

		/* Write the size, taken from the buffer limit */
		writeInt(byteBuffer.limit());

		/* Write the data */
		writeBuffer(byteBuffer);

		if (log.isDebugEnabled()) {
			log.debug(strings[67] + byteBuffer.limit() + strings[66]);
		}
	}

	/**
	 * Prepend message length to the data, append its digest, encrypt everything using the
	 * session key and send it.
	 * 
	 * @param bytes
	 *            data to send
	 * @param offset
	 *            offset in the array to start transmission
	 * @param length
	 *            length to send
	 * @throws ServerException
	 *             if an I/O error occurs
	 */
	public void sendSecure(byte[] bytes, int offset, int length) throws ServerException {
		/* Convert the length */
		byte[] temp = new byte[4];
		try {
			BinaryIO.writeInt(temp, 0, (long) length);
		} catch (UtilException e) {
			throw new ServerException(e);
		}

		byte[] newData = new byte[4 + length + 20 + sessionKey.getBlockSize()];

		/* Update digest with the data */
		digest.update(bytes, offset, length);

		/* Get the digest to append */
		byte[] digestBytes = digest.digest();

		/* Encrypt all our data here; prepend the length */
		int len = 0;
		try {
			len = encryptCipher.update(temp, 0, 4, newData, 0);
			len += encryptCipher.update(bytes, offset, length, newData, len);
			len += encryptCipher.doFinal(digestBytes, 0, 20, newData, len);
		} catch (GeneralSecurityException e) {
			throw new ServerException(strings[65], e);
		}

		/* Finally send the message */
		sendCommand(3790071285L, ByteBuffer.wrap(newData, 0, len));
	}

	/**
	 * Receive data from the socket and decrypt.
	 * <p>
	 * This takes an array as output storage; if the encrypted data is larger than the
	 * output array a <code>ServerException</code> is thrown.
	 * 
	 * @param out
	 *            out array to receive decrypted data
	 * @param inBuf
	 *            buffer wrapping the output array, set to the received data
	 * @return number of bytes received
	 * @throws ServerException
	 *             if an I/O error occurs
	 */
	public int readSecure(byte[] out, ByteBuffer inBuf) throws ServerException,
			CryptoException {
		boolean saveDebug = debugMode;
		byte[] digest1 = new byte[20];

		/* Clear out the buffer */
		inBuf.clear();

		/* Read the data */
		cipherBuffer.clear();
		int len = readSizedBuffer(cipherBuffer);

		int decLen;
		try {
			if (len > out.length) {
				throw new ServerException(strings[3]);
			}

			/* Decrypt it with the previously initialized cipher */
			decLen = decryptCipher.doFinal(cipherBuf, 0, len, out, 0);

			// Read the message length
			long targetLen = 0;
			try {
				targetLen = BinaryIO.readUnsignedInt(out, 0);
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			// Make sure the decrypted data sizes agree
			if (targetLen + 20 + 4 != decLen) {
				throw new ServerException(strings[2]);
			}

			// Get digest of just the data field of the decrypted data
			digest.update(out, 4, (int) targetLen);
			byte[] tempDigest = digest.digest();

			// Copy off the received digest from the next 20 bytes of the buffer
			System.arraycopy(out, (int) targetLen + 4, digest1, 0, 20);

			// Make sure digests are equivalent
			if (!Arrays.equals(digest1, tempDigest))
				throw new CryptoException(strings[5] + BinaryIO.toHexString(tempDigest)
						+ strings[6] + BinaryIO.toHexString(digest1) + strings[1]);
		} catch (GeneralSecurityException e) {
			throw new ServerException(strings[4], e);
		}

		/* Resize the data to remove the decrypted digest */
		decLen -= 20;

		/* Set the data pointers to home in on the actual data being sent */
		inBuf.limit(decLen);
		inBuf.position(4);

		int result = decLen - 4;

		if (ScreenState.Flags.debugDepth != 0) {
			debugMode = !saveDebug;
		}

		return result;
	}

	/**
	 * Receive data from the socket and decrypt. This wraps the received array into a
	 * bytebuffer.
	 * <p>
	 * This allocates a new array each time, so data held by a caller is not overwritten.
	 * 
	 * @return ByteBuffer wrapping the new array
	 * @throws ServerException
	 *             if an I/O error occurs
	 */
	public ByteBuffer readSecureBuffer() throws ServerException, CryptoException {
		byte[] digest1 = new byte[20];
		byte[] out;
		ByteBuffer outBuf;

		/* Read the data into a new buffer */
		byte[] bytes = readBytes();

		/* Decrypt it with the previously initialized cipher */
		try {
			out = decryptCipher.doFinal(bytes);

			// Read the message length
			long datalen = 0;
			try {
				datalen = BinaryIO.readUnsignedInt(out, 0);
			} catch (UtilException e) {
				throw new ServerException(e);
			}

			/* Catch absurd sizes */
			if (datalen > Integer.MAX_VALUE) {
				throw new ServerException(strings[60]);
			}

			if (datalen + 20 + 4 != out.length) {
				throw new ServerException(strings[2]);
			}

			// Get digest of just the data field of the decrypted data
			digest.update(out, 4, (int) datalen);
			byte[] tempDigest = digest.digest();

			// Copy off the received digest from the next 20 bytes of the buffer
			System.arraycopy(out, (int) datalen + 4, digest1, 0, 20);

			// Make sure digests are equivalent
			if (!Arrays.equals(digest1, tempDigest))
				throw new CryptoException(strings[5] + BinaryIO.toHexString(tempDigest)
						+ strings[6] + BinaryIO.toHexString(digest1) + strings[1]);
		} catch (GeneralSecurityException e) {
			throw new ServerException(strings[4], e);
		}

		outBuf = ByteBuffer.wrap(out);
		/* Resize the data to remove the decrypted digest */
		outBuf.limit(out.length - 20);
		/* Set the data pointers to home in on the actual data being sent */
		outBuf.position(4);

		return outBuf;
	}

	//================================================================
	// BEGIN: utility methods
	//================================================================

	/**
	 * Make sure we have completed the authentication protocol before sending/receiving
	 * encrypted content.
	 * 
	 * @throws ServerException
	 *             if not authenticated
	 */
	private void checkAuthenticated() throws ServerException {
		if (!authenticated)
			throw new ServerException(strings[0]);
	}

	/**
	 * Send an encrypted request to the agent to verify the session.
	 * 
	 * @throws ServerException
	 *             if we get an error
	 */
	public void verifyConnection() throws ServerException, CryptoException {
		byte[] bytes = new byte[4];
		checkAuthenticated();

		try {
			try {
				BinaryIO.writeInt(bytes, 0, 3790071358L);
			} catch (UtilException e) {
				throw new ServerException(e);
			}
			sendSecure(bytes, 0, bytes.length);

			expectCommand(3790071285L);

			long result = 0;
			int len = readSecure(dataBuf, dataBuffer);
			if (len != 4) {
				throw new ServerException(strings[47]);
			}

			try {
				result = BinaryIO.readUnsignedInt(dataBuf, dataBuffer.position());
			} catch (UtilException e) {
				throw new ServerException(e);
			}
			if (result != 3790071359L) {
				throw new ServerException(strings[48] + result + strings[1]);
			}
		} catch (ServerException e) {
			/* Free up the agent */
			writeInt(3790071283L);
			throw e;
		}
	}

	/**
	 * Determine whether this AgentSocket has been retried or not.
	 * 
	 * @return true if the socket has been retried, false otherwise
	 */
	public boolean isRetried() {
		return retried;
	}

	/**
	 * Get the hostname this connection connects to.
	 * 
	 * @return hostname
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * Provide the SocketChannel used for network communication
	 * 
	 * @return channel
	 */
	public SocketChannel getChannel() {
		return channel;
	}

	/**
	 * Get the features supported by the target host.
	 * 
	 * @return features supported
	 */
	public long getServerFeatures() {
		return serverFeatures;
	}

	/**
	 * Retrieve the agent's public key.
	 * 
	 * @return agent's public key
	 */
	public PublicKey getRemotePublicKey() {
		return remotePublicKey;
	}

	/**
	 * Find out if the agent requested our public key.
	 * 
	 * @return true if public key request is active
	 */
	public boolean isPublicKeyRequested() {
		return publicKeyRequested;
	}

	/**
	 * Retrieve agent protocol version.
	 * 
	 * @return protocol version
	 */
	public long getRemoteVersion() {
		return remoteVersion;
	}

	/**
	 * Retrieve human-readable agent protocol version string.
	 * 
	 * @return protocol version string
	 */
	public String getRemoteVersionString() {
		return formatVersion(remoteVersion);
	}

	/**
	 * Create human-readable version string.
	 * 
	 * @param vers
	 *            protocol version value
	 * @return version string
	 */
	public String formatVersion(long vers) {
		return ((vers >> 16) + "") + ((vers & 0xffff) + "");
	}

	/**
	 * Find out if the agent supports a specific version
	 * 
	 * @param version
	 *            to check
	 * @return true if agent version is greater than or equal to the given version
	 */
	public boolean supportsVersion(long version) {
		return remoteVersion >= version;
	}

	/**
	 * Convenience method to throw an exception if the agent does not support a given
	 * version.
	 * 
	 * @param version
	 *            to check
	 * @throws ServerException
	 *             if the agent does not support that version
	 */
	public void requireVersion(long version) throws ServerException {
		if (!supportsVersion(version))
			throw new ServerException(strings[64] + formatVersion(version)
					+ strings[63] + getRemoteVersionString() + "");
	}

	/**
	 * Get the host file entry for this connection.
	 * 
	 * @return host
	 */
	public Host getHost() {
		return host;
	}

	/**
	 * Set the timeout that the monitor uses to detect network stalls during I/O.
	 * <p>
	 * The default monitor timeout is the value used when the object was created, but for
	 * some operations a larger timeout may be desirable. This method can be used to do
	 * this temporarily:
	 * 
	 * <pre>
	 * agentSocket.setMonitorTimeout(startTimeout);
	 * try {
	 * 	// test agent startup
	 * } finally {
	 * 	// return monitor timeout to default
	 * 	agentSocket.setMonitorTimeout(agentSocket.getHost().getTimeoutInMillis());
	 * }
	 * </pre>
	 * 
	 * @param timeout
	 *            monitor timeout in milliseconds
	 */
	public void setMonitorTimeout(int timeout) {
		monitor.setTimeout(timeout);
	}

	/**
	 * Provide a count of bytes written to the network since the connection was made.
	 * 
	 * @return byte count
	 */
	public long getBytesWritten() {
		return bytesWritten;
	}

	/**
	 * Provide a count of bytes read from the network since the connection was made.
	 * 
	 * @return byte count
	 */
	public long getBytesRead() {
		return bytesRead;
	}

	/**
	 * Translate the supported features into a status code.
	 * 
	 * @return feature status code
	 */
	public int getStatusCode() {
		return featureToCode(getServerFeatures());
	}

	/**
	 * Utility to translate from feature state to status code: 0 for FLAG_SET, 1 for
	 * FLAG_CLEAR, -1 otherwise. This can be used without an agent socket connection.
	 * 
	 * @return feature status code
	 */
	public static int featureToCode(long features) {
		if (features == FLAG_SET)
			return 0;
		if (features == FLAG_CLEAR)
			return 1;
		return -1;
	}

	/** Message strings, decoded at class load */
	private static final String[] strings = decodeStrings(new String[] {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""
	});

	/**
	 * Decode the message strings in place; each character is XORed with a mask chosen by
	 * its position.
	 */
	private static String[] decodeStrings(String[] encoded) {
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 5) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 63;
					break;
				case 2:
					mask = 4;
					break;
				case 3:
					mask = 46;
					break;
				default:
					mask = 28;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ mask);
			}
			encoded[index] = new String(chars).intern();
		}
		return encoded;
	}
}
