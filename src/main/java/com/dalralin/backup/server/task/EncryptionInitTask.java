/*
 * Fetches a key pair from a backup agent and stores it as the encryption keys of one set, as a
 * retrying task bound to that set. executeTask opens an AgentSocket to the run's host, sends a
 * request header, checks the reply header and reads two length-prefixed key blobs through
 * readKeyData. The private key is parsed, re-encrypted with the task's passphrase, and written
 * with the public key into the set's key files before the set is flagged and saved. The type of
 * exception caught decides whether the run is rescheduled or its schedule removed.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.apache.log4j.Logger;

public class EncryptionInitTask extends RetryingTask implements
		Serializable, TaskForSet {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger
			.getLogger(EncryptionInitTask.class.getName());

	public static final String NAME;
	public static final String DESCRIPTION;
	static {
		DESCRIPTION = decode("");
		NAME = decode("");
	}
	public static final int TYPE = 0;

	public static final int[] REQUIRED_PERMISSIONS = new int[] { 0 };

	/**
	 * setID and passphrase are the only instance state; passphrase can be replaced through
	 * setPassphrase and encrypts the private key, so it must be non-null before executeTask
	 * reaches passphrase.toCharArray().
	 */
	private long setID;
	private String passphrase;

	private static final String[] encryptedStrings;
	static {
		encryptedStrings = new String[9];
		encryptedStrings[0] = decode("");
		encryptedStrings[1] = decode("");
		encryptedStrings[2] = decode("");
		encryptedStrings[3] = decode("");
		encryptedStrings[4] = decode("");
		encryptedStrings[5] = decode("");
		encryptedStrings[6] = decode("");
		encryptedStrings[7] = decode("");
		encryptedStrings[8] = decode("");
	}

	public EncryptionInitTask(long setID, String passphrase) {
		super();
		this.setID = setID;
		this.passphrase = passphrase;
	}

	@Override
	protected TaskRun executeTask() throws InterruptedException {
		AgentSocket socket = null;
		boolean hasError = false;
		try {
			Host host = run.getHost();
			socket = new AgentSocket(run.getTask(), host);
			// If the agent asks for the server's public key, the task fails with a
			// ServerException, which sets hasError and so leads to a reschedule.
			if (socket.isPublicKeyRequested()) {
				socket.disconnect();
				throw new ServerException(encryptedStrings[4]);
			}
			ProtocolStream ps = new ProtocolStream(socket);
			ps.clearBuffer();
			ps.writeInt(3790071536L);
			ps.sendBuffered();
			ps.receive();
			long responseHeader = ps.readInt();
			// The reply header must equal the sent value plus one (3790071536 + 1 = 3790071537);
			// any other value aborts with the received value appended to the message.
			if (responseHeader != 3790071537L) {
				throw new ServerException(encryptedStrings[1]
						+ responseHeader);
			}
			// The private key length and bytes are read first, then the public key's, so this
			// order must match the agent's reply.
			long privateKeyLen = ps.readInt();
			byte[] privateKey = readKeyData(ps, privateKeyLen);

			long publicKeyLen = ps.readInt();
			byte[] publicKey = readKeyData(ps, publicKeyLen);

			socket.disconnect();
			// Nulling socket keeps the finally block from disconnecting a second time.
			socket = null;

			// The private key bytes become text with the platform default charset before parsing;
			// only the private half of the pair is kept, replaced by its passphrase-encrypted
			// form.
			KeyPair keyPair = CryptoUtil.readKeyPair(new String(privateKey));
			PrivateKey pk = keyPair.getPrivate();
			privateKey = CryptoUtil.encryptPrivateKey(pk, passphrase.toCharArray());

			if (logger.isDebugEnabled()) {
				// With debug logging only, the encrypted key is decrypted again with the same
				// passphrase and its algorithm name logged; any failure here is ignored and does
				// not change the run.
				try {
					keyPair = CryptoUtil.decryptKeyPair(
							privateKey, passphrase.toCharArray());
					// the key material itself is not written to the log
					logger
							.debug(encryptedStrings[8]
									+ keyPair.getPrivate().getAlgorithm());
				} catch (Exception e) {
				}
			}
			Set set = PeerClientFactory.getPeerClientFactory()
					.getSetPeerClient().doGetByPK(setID, host);
			// A set whose encryption init is already finished is left as is; this goes through the
			// ServerException path, which sets hasError.
			if (set.isEncryptInitDoneFinished()) {
				throw new ServerException(encryptedStrings[6]);
			}
			// The public key file is written before the private key file is finished and before
			// the set is flagged, so a failure in between leaves the set unflagged.
			com.dalralin.backup.server.filelayer.encryption.PublicKeyFile fdi = new com.dalralin.backup.server.filelayer.encryption.PublicKeyFile(
					set);
			fdi.setKeyData(publicKey);
			fdi.writeKeyFile();
			com.dalralin.backup.server.filelayer.encryption.PrivateKeyFile fe = new com.dalralin.backup.server.filelayer.encryption.PrivateKeyFile(set);

			fe.setKeyData(privateKey);
			fe.finishInit();
			set.setEncryptInitDone(true);
			set.save();
		} catch (OMException e) {
			setStateError();
			ServerException ex = new ServerException(encryptedStrings[5],
					e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex
					.getMessage()));
		} catch (OMNotFoundException e) {
			setStateError();
			ServerException ex = new ServerException(encryptedStrings[3]
					+ setID + encryptedStrings[7], e);
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), ex
					.getMessage()));
		} catch (IOException e) {
			// I/O, file-layer and server errors set hasError, so with a run state of -1 the task
			// is rescheduled.
			setStateError();
			hasError = true;
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (FileLayerException e) {
			setStateError();
			hasError = true;
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (CryptoException e) {
			setStateError();
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} catch (ServerException e) {
			setStateError();
			hasError = true;
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
		} finally {
			if (socket != null) {
				socket.disconnect();
			}
		}

		// Any run state other than -1 is treated as success and set to finished OK.
		if (run.getRunState() != -1) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(),
					encryptedStrings[2]
							+ setID + encryptedStrings[0]));
		}

		if ((run.getRunState() == -1) && hasError) {
			rescheduleForLater();
		} else {
			removeScheduledTask();
		}

		return run;
	}

	private static byte[] readKeyData(ProtocolStream ps, long length)
			throws IOException, ServerException {
		// Lengths arrive as longs; negative values or ones beyond the largest int are rejected
		// before any read.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException("Invalid key length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long remaining = length;
		// Reads in chunks of at most 8192 bytes, so a large claimed length is never allocated at
		// once; 20000 reads 8192, 8192, then 3616 bytes, and 0 gives an empty array.
		while (remaining > 0) {
			byte[] chunk = new byte[(int) Math.min(remaining, 8192)];
			ps.readFully(chunk);
			out.write(chunk, 0, chunk.length);
			remaining -= chunk.length;
		}
		return out.toByteArray();
	}

	@Override
	protected TaskRun cleanupTask() throws ServerException,
			InterruptedException {
		return null;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}

	@Override
	public String getTaskName() {
		return NAME;
	}

	@Override
	public String getTaskDescription() {
		return DESCRIPTION;
	}

	@Override
	public String getClassName() {
		return EncryptionInitTask.class.getName();
	}

	@Override
	public int getTaskType() {
		return TYPE;
	}

	@Override
	public boolean needsTaskLock() {
		return false;
	}

	@Override
	public int[] getRequiredPermissions() {
		return REQUIRED_PERMISSIONS;
	}

	@Override
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	@Override
	public long getSetID() {
		return setID;
	}

	@Override
	public boolean supportsRecurrenceWhenEncrypted() {
		return false;
	}

	@Override
	public String getPassphrase() {
		return passphrase;
	}

	// Reverses the XOR obfuscation of a string literal (five-character key cycle).
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 111;
				break;
			case 3:
				key = 72;
				break;
			default:
				key = 61;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Results are interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
