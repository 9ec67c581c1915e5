/*
 * Restores one or more stored device images from a completed incremental to a backup agent over
 * the network. doWork resolves the target host and the backup set, then for each requested device
 * loads its partition and incremental and calls restoreCurrentDevice. That method opens the
 * partition's file layer and sends a header to the agent. It then reads each record of the
 * incremental, loads the matching block into a pooled buffer and queues it for a NetConsumer
 * thread, which holds the queue, the pool and the agent connection. Finally it joins that thread
 * and sends a footer with the corrupt block count. Per-device state lives in fields shared by
 * these methods, so the header and footer senders only work once restoreCurrentDevice has set
 * them, and a dry-run mode skips all agent traffic.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.FileLayerEncryption;
import com.dalralin.backup.server.filelayer.bitmap.BlockRecordLayer;
import com.dalralin.backup.server.filelayer.bitmap.RecordCursor;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.BlockEntry;
import com.dalralin.backup.server.filelayer.chain.InodeCache;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.journal.BlockCache;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetConsumer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.util.RestoreDevices;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.uuid.UUID;

import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class DeviceRestoreTask extends TaskWorker {

	private static Logger log = Logger.getLogger(DeviceRestoreTask.class
			.getName());
	/**
	 * restoreCurrentDevice and sendRestoreHeader pass the literal 256 for the queue size per
	 * batch, the consumer's batch argument and the header's batch field, so changing this constant
	 * alone changes none of them.
	 */
	public static final int BLOCK_BATCH_SIZE = 256;
	/**
	 * The NetConsumer constructor receives the literal 3, not this constant.
	 */
	public static final int WORKER_THREADS = 3;
	/**
	 * Each device's progress share is split by these fractions: the header step reports base plus
	 * 5 percent of the share, scanning starts at base plus 10 percent, and block progress spans
	 * the share minus the scan and finish fractions.
	 */
	public static final double SETUP_PROGRESS_RATIO = 0.05;
	public static final double SCAN_PROGRESS_RATIO = 0.1;
	public static final double FINISH_PROGRESS_RATIO = 0.05;
	/**
	 * Progress is pushed once per 100 queued blocks rather than per block.
	 */
	public static final int PROGRESS_REPORT_INTERVAL = 100;

	/** Message table, decoded once from XOR-encoded literals. */
	private static final String[] STRINGS;

	static {
		// Every log and error text below is looked up by index in this table, so the order of
		// entries must stay as the call sites expect.
		String[] encoded = new String[] { "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "" };
		STRINGS = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			STRINGS[n] = decode(encoded[n]);
		}
	}

	/**
	 * Each character is XORed with one of five masks chosen by its position modulo 5, so position
	 * 7 uses 7 % 5 = 2 and mask 66. Applying the same function twice gives back the input, and the
	 * result is interned.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int mask;
			switch (n % 5) {
			case 0:
				mask = 126;
				break;
			case 1:
				mask = 4;
				break;
			case 2:
				mask = 66;
				break;
			case 3:
				mask = 53;
				break;
			default:
				mask = 113;
				break;
			}
			chars[n] = (char) (chars[n] ^ mask);
		}
		return new String(chars).intern();
	}

	private long backupSetId;
	private Host localHost;
	private UUID remoteHostUUID;
	private String remoteHostName;
	/**
	 * Defaults to true, and while true the remote UUID and name are ignored and the agent is
	 * reached on the local host.
	 */
	private boolean localRestore;
	/**
	 * Set only when the remote Host object is built here from a bare name, and passed on to
	 * AgentSocket.
	 */
	private boolean remoteHostCreated;
	private Host remoteHost;
	private Vector restoreDevices;
	private String encryptionPassword;

	/**
	 * These fields are overwritten for each device in turn, so they always describe the device
	 * currently being restored.
	 */
	private AgentSocket agentSocket;
	private ProtocolStream agentProtocol;
	private Set backupSet;
	private Partition partition;
	private Incremental incremental;
	private RestoreDevices restoreDevice;
	private InodeCache blockReader;
	private BlockCache dataWriter;
	private BlockRecordLayer incrementalReader;
	private int blockSize;
	/**
	 * Entry count of the incremental; it is sent in the header and is the denominator of scan
	 * progress.
	 */
	private long totalBlockCount;
	/**
	 * Reset at the start of each device and reported to the agent in the footer.
	 */
	private int corruptBlockCount;
	private boolean compressed;
	private boolean verified;
	/**
	 * Percentage points: the start of the current device's band and the width each device gets.
	 */
	private int deviceProgressBase;
	private int deviceProgressShare;
	private int progressCounter;

	/**
	 * Remote-host, compression and verification settings are not constructor arguments; callers
	 * set them through the setters before the task runs, and compression and verification start
	 * off.
	 */
	public DeviceRestoreTask(TaskSignal signal, TaskRun run,
			long backupSetId, Vector restoreDevices, String encryptionPassword) {
		super(signal, run);
		this.backupSetId = backupSetId;
		this.restoreDevices = restoreDevices;
		this.encryptionPassword = encryptionPassword;
		this.localRestore = true;
		this.compressed = false;
		this.verified = false;
	}

	@Override
	public void doWork() throws ServerException, InterruptedException {
		try {
			localHost = run.getHost();
			if (localRestore) {
				remoteHost = localHost;
			} else {
				// A UUID wins over a name, and the host is then fetched through the peer client,
				// with lookup errors and a missing host mapped to distinct ServerExceptions.
				if (remoteHostUUID != null) {
					try {
						remoteHost = PeerClientFactory.getPeerClientFactory()
								.getHostPeerClient().doGetByPK(remoteHostUUID);
					} catch (OMException e) {
						throw new ServerException(STRINGS[19]
								+ remoteHostUUID + STRINGS[3], e);
					} catch (OMNotFoundException e) {
						throw new ServerException(STRINGS[10]
								+ remoteHostUUID + STRINGS[6], e);
					}
				} else if (remoteHostName != null) {
					// A bare name yields a new Host with no key and -1 for its number and quota
					// values, marked as created here.
					remoteHost = new Host(null, remoteHostName, -1,
							new Quota(-1L));
					remoteHostCreated = true;
				} else {

					// A non-local restore with neither UUID nor name cannot pick a target and
					// fails before any data is read.
					throw new ServerException(STRINGS[11]);
				}
			}
			log
					.info(new TaskLog4JMsg(this.run.getTaskRunID(),
							STRINGS[8]
									+ this.localHost.getHostName() + STRINGS[9]
									+ remoteHost.getHostName() + STRINGS[3]));
			try {
				// The backup set is loaded once and shared by every device in the list.
				backupSet = PeerClientFactory.getPeerClientFactory()
						.getSetPeerClient().doGetByPK(backupSetId, localHost);
			} catch (OMException e) {
				ServerException serverException = new ServerException(
						STRINGS[18], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), serverException
						.getMessage()));
				throw serverException;
			} catch (OMNotFoundException e) {
				ServerException serverException = new ServerException(
						STRINGS[2] + backupSetId + STRINGS[14], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), serverException
						.getMessage()));
				throw serverException;
			}
			// Integer division: with 3 devices each share is 33 points, so the second device (i =
			// 1) spans 33 to 66 and one point stays unused.
			deviceProgressShare = 100 / restoreDevices.size();
			int i = 0;
			for (Enumeration devices = restoreDevices.elements(); devices
					.hasMoreElements(); i++) {
				restoreDevice = (RestoreDevices) devices.nextElement();
				try {
					partition = PeerClientFactory.getPeerClientFactory()
							.getPartitionPeerClient().doGetByPK(
									restoreDevice.getFromDev(), localHost);
				} catch (OMException e) {
					throw new ServerException(STRINGS[12]
							+ restoreDevice.getFromDev() + STRINGS[3], e);
				} catch (OMNotFoundException e1) {
					throw new ServerException(STRINGS[16]
							+ restoreDevice.getFromDev() + STRINGS[14], e1);
				}
				// The incremental is resolved by its id within this backup set and partition, so
				// the same id under another partition is a different lookup.
				try {
					incremental = PeerClientFactory
							.getPeerClientFactory().getIncrementalPeerClient()
							.doGetByPK(restoreDevice.getIncrementalID(),
									backupSet, partition);
				} catch (OMException e) {
					throw new ServerException(STRINGS[7]
							+ restoreDevice.getIncrementalID() + STRINGS[5]
							+ restoreDevice.getFromDev() + STRINGS[3], e);
				} catch (OMNotFoundException e) {
					throw new ServerException(STRINGS[13]
							+ restoreDevice.getIncrementalID() + STRINGS[5]
							+ restoreDevice.getFromDev() + STRINGS[14], e);
				}
				// Only finished incrementals are restored; an unfinished one stops the whole task,
				// including devices not yet processed.
				if (!incremental.isIncrementalFinished()) {
					throw new ServerException(STRINGS[13]
							+ incremental.getIncrementalID() + STRINGS[4]
							+ backupSetId + STRINGS[0]
							+ partition.getDevicePath() + STRINGS[1]);
				}
				// A partially deleted incremental is rejected the same way, before any connection
				// to the agent is made.
				if (incremental.isPartiallyDeleted()) {
					throw new ServerException(STRINGS[13]
							+ incremental.getIncrementalID() + STRINGS[4]
							+ backupSetId + STRINGS[0]
							+ partition.getDevicePath() + STRINGS[17]);
				}

				deviceProgressBase = deviceProgressShare * i;
				// Devices run one after another on this thread; an exception from one ends the
				// loop for the rest.
				restoreCurrentDevice();

			}

		} catch (ServerException e) {
			// The exception is only logged at debug level here and rethrown unchanged.
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[15]);
			}
			throw e;
		}

	}

	@SuppressWarnings("unchecked")
	private void restoreCurrentDevice() throws ServerException,
			InterruptedException {
		// Boolean.getBoolean is true only when the named system property is set to "true"; in that
		// mode no agent socket is opened and agentSocket stays null.
		boolean dryRun = Boolean.getBoolean(STRINGS[60]);
		if (dryRun)
			log
					.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[40]));
		Object buffer = null;
		PageAddress pageAddress = new PageAddress();
		RecordHandler recordHandler = new RecordHandler();
		BlockEntry blockEntry = new BlockEntry();
		ProducerConsumerQueue queue = null;
		GenericObjectPool pool = null;
		long bytesStart = 0L;
		long bytesEnd = 0L;
		long entriesQueued = 0L;
		long quotaQueued = 0L;
		long blockCount = 0L;
		corruptBlockCount = 0;
		long fullStart = System.currentTimeMillis();
		// The layer opened here is released in the finally block even when the restore fails.
		PartitionFileLayer layer = FileLayerManager.getInstance()
				.openPartitionLayer(localHost, backupSet, partition, true);
		long fullBegin;
		long fullEnd;
		try {
			blockReader = new InodeCache(layer);
			dataWriter = new BlockCache(layer);
			// The reader must exist before sendRestoreHeader, which sends its data size and entry
			// count.
			incrementalReader = layer.getWriter().openReader(incremental);
			blockSize = dataWriter.getBlockSize();
			totalBlockCount = incrementalReader.getEntryCount();
			if (!dryRun) {
				try {
					agentSocket = new AgentSocket(run.getTask(), remoteHost,
							true, remoteHostCreated);
				} catch (CryptoException e) {
					throw new ServerException(e);
				}
				agentProtocol = new ProtocolStream(agentSocket);
				sendRestoreHeader();
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[59]);
				}

				// Agents at or above protocol version 65539 send an extra command after the
				// header, and it must be consumed before block traffic starts.
				if (agentSocket.supportsVersion(65539L)) {
					agentSocket.expectCommand(3790071681L);
				}
			}
			// Integer.getInteger reads a system property with default 5, so the default queue
			// holds 256 * 5 = 1280 blocks.
			int numBatches = Integer.getInteger(STRINGS[57], 5).intValue();
			int maxQueueSize = 256 * numBatches;
			queue = new ProducerConsumerQueue(maxQueueSize);
			log.info(new TaskLog4JMsg(run.getTaskRunID(),
					STRINGS[56] + maxQueueSize + STRINGS[45]).toString());
			// The pool sizes match the queue: up to 1280 idle blocks and 1282 active by default.
			// Exhausted-action 1 makes borrowObject wait up to maxWait of 500 ms, then throw
			// NoSuchElementException.
			pool = new GenericObjectPool(new ProducerConsumerBlockFactory(
					blockSize, backupSet.getEncryptionType()));
			pool.setWhenExhaustedAction((byte) 1);
			pool.setMaxWait(500L);
			pool.setMinIdle(2);
			pool.setMaxIdle(maxQueueSize);
			pool.setMaxActive(maxQueueSize + 2);

			// In dry-run mode the consumer gets a null socket and protocol together with dryRun
			// set to true.
			NetConsumer consumer = new NetConsumer(queue, pool, signal, run,
					agentSocket, agentProtocol, 256, 3, dryRun);

			consumer.setName(STRINGS[43] + layer.getPartitionKey()
					+ STRINGS[47] + incremental.getIncrementalID() + "");
			// The transfer clock starts after setup, so header exchange time is outside the
			// transfer rate.
			fullBegin = System.currentTimeMillis();
			if (!dryRun) {
				bytesStart = agentSocket.getBytesWritten();
			}
			consumer.start();
			RecordCursor recordCursor = incrementalReader.createCursor();
			int i = 0;
			// Example: base 33 with share 33 gives 33 + 3.3 = 36.3, reported as 36.
			double baseProgress = this.deviceProgressBase
					+ (this.deviceProgressShare * SCAN_PROGRESS_RATIO);
			updateProgress((int) baseProgress);
			this.progressCounter = 0;
			// Iterates over getDataSize() record slots, not the entry count; slots for which
			// readNextRecord returns false are skipped without counting.
			for (long recordCount = incrementalReader.getDataSize(); i < recordCount; i++) {
				signal.checkInterrupt();
				if (!incrementalReader.readNextRecord(recordCursor,
						recordHandler)) {
					continue;
				}
				try {
					blockReader.readBlockEntry(recordHandler, blockEntry,
							pageAddress);
				} catch (CorruptBlockException e) {
					corruptBlockCount++;
					if (partition.getFSType() != 4) {
						log.warn(new TaskLog4JMsg(run.getTaskRunID(),
								STRINGS[61] + blockEntry.getPosition()
										+ STRINGS[3]));
					}
					// corrupt blocks are not sent, only counted for the footer
					continue;
				}

				Block block;
				// Borrowing retries until a block is free; each 500 ms timeout checks for
				// interruption so a cancelled task does not wait forever on a full pool.
				for (block = null; block == null;) {
					try {
						block = (Block) pool.borrowObject();
					} catch (NoSuchElementException nsee) {
						signal.checkInterrupt();
					} catch (Exception unblockedEx) {
						throw new ServerException(unblockedEx);
					}
				}
				blockEntry.attachBlock(block);

				// Flags are cleared before the block's data buffer is handed to dataWriter with
				// the page address and record found above, from offset 0 for the entry's data
				// length.
				block.setFlags(0);
				if (block.getData() == null) {
					throw new NullPointerException(STRINGS[54]);
				}
				dataWriter.writeBlock(pageAddress, recordHandler, true, block
						.getData(), 0, blockEntry.getDataLength());
				if (log.isDebugEnabled()) {
					log.debug(STRINGS[62] + block.toString());
				}

				boolean successful;
				successful = false;
				// Offers wait 500 ms each and retry until accepted or until the queue reports it
				// must stop; an InterruptedException here is swallowed and the signal check
				// decides.
				while (!successful && !queue.mustStop()) {
					signal.checkInterrupt();
					try {
						successful = queue.offer(block, 500L);
					} catch (InterruptedException ign) {
						// retried; the interrupt is checked at the top of the loop
					}
				}

				// Once the queue must stop, scanning ends and the code goes on to join the
				// consumer, whose stored error is rethrown below.
				if (queue.mustStop()) {
					break;
				}
				quotaQueued += block.getSize();
				entriesQueued++;
				blockCount++;
				progressCounter++;
				// Example: share 33, base 36.3, 500 of 1000 blocks gives 36.3 + 0.5 * (33 - 4.95)
				// = 50.3, reported as 50.
				if (progressCounter == PROGRESS_REPORT_INTERVAL) {
					updateProgress((int) (baseProgress + (double) blockCount
							/ this.totalBlockCount
							* (this.deviceProgressShare - this.deviceProgressShare
									* (SCAN_PROGRESS_RATIO + FINISH_PROGRESS_RATIO))));
					progressCounter = 0;
				}
			}

			// Marks that no more blocks will be produced, so the consumer can finish after
			// draining the queue.
			queue.setMayStop(true);
			// Joining in 500 ms slices keeps the task responsive to interruption while the
			// consumer drains.
			while (consumer.isAlive()) {
				signal.checkInterrupt();
				try {
					consumer.join(500L);
				} catch (InterruptedException ign) {
					// retried; the interrupt is checked at the top of the loop
				}
			}
			// Errors raised inside the consumer thread surface here, before the footer is sent.
			consumer.throwExceptionIfError();
			fullEnd = System.currentTimeMillis();
			if (!dryRun) {
				bytesEnd = agentSocket.getBytesWritten();

				sendRestoreFooter();

				// As with the header, newer agents send one more command after the footer, which
				// must be read before disconnecting.
				if (agentSocket.supportsVersion(65539L)) {
					agentSocket.expectCommand(3790071695L);

				}
				agentSocket.disconnect();
			}
			// Clearing the field after the normal disconnect keeps the finally block from
			// disconnecting a second time; on an exception path it is still set and gets
			// disconnected there.
			agentSocket = null;
		} finally {
			// Telling the queue to stop lets the consumer exit when an exception left the scan
			// loop early.
			if (queue != null)
				queue.setMustStop(true);
			if (agentSocket != null) {
				agentSocket.disconnect();
			}
			if (pool != null) {
				// Each cleanup step catches its own errors so that a failure while closing the
				// pool or reader does not skip releasing the partition layer.
				try {
					pool.close();
				} catch (Throwable error) {
					log.error(STRINGS[48], error);
				}
			}
			if (blockReader != null)
				blockReader.close();

			if (dataWriter != null)
				dataWriter.close();

			if (incrementalReader != null) {
				if (layer != null) {
					try {
						layer.getWriter().closeReader(incrementalReader);
					} catch (Throwable error) {
						log.error(STRINGS[52], error);
					}
				}

			}
			if (layer != null) {
				try {
					FileLayerManager.getInstance().releasePartitionLayer(layer);
				} catch (Throwable error) {
					log.error(STRINGS[58], error);
				}
			}

		}
		long fullDelta = System.currentTimeMillis() - fullStart;
		if (fullDelta == 0L)
			fullDelta = 1L;
		// Zero durations are raised to 1 ms so the rate divisions below never divide by zero.
		long transferDelta = fullEnd - fullBegin;
		if (transferDelta == 0L)
			transferDelta = 1L;
		long totalBytesTransferred = blockSize
				* incrementalReader.getDataSize();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[41]
				+ partition.getDevicePath() + STRINGS[3]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[46]
				+ blockCount + STRINGS[3]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[50]
				+ Quota.getFriendlyString(quotaQueued) + STRINGS[55]));
		if (!dryRun) {
			// Example: 10,000,000 bytes written in 2000 ms gives 10,000,000 / 2.0 = 5,000,000
			// bytes per second.
			log
					.info(new TaskLog4JMsg(run.getTaskRunID(),
							STRINGS[51]
									+ Quota.getFriendlyBPSString((bytesEnd - bytesStart)
											/ ((double) transferDelta / 1000.0D))
									+ STRINGS[3]));
			return;
		} else {
			// Without a socket there is no byte count, so dry runs report blocks per second and
			// queued quota per second over the same transfer time.
			log
					.info(new TaskLog4JMsg(
							run.getTaskRunID(),
							STRINGS[42]
									+ new DecimalFormat(STRINGS[53])
											.format((double) blockCount
													/ ((double) transferDelta / 1000.0D))
									+ STRINGS[44]
									+ STRINGS[39]
									+ Quota.getFriendlyBPSString((double) quotaQueued
											/ ((double) transferDelta / 1000.0D))
									+ STRINGS[49]));

			return;
		}
	}

	/**
	 * Logs a summary of the restore, writes the header fields in a fixed order the agent reads
	 * back, and accepts only a single 4-byte reply equal to 3790071281L.
	 */
	private void sendRestoreHeader() throws ServerException {
		log.info(new TaskLog4JMsg(run.getTaskRunID(),
				STRINGS[26] + backupSet.getSetID() + STRINGS[32]
						+ incremental.getIncrementalID() + STRINGS[34]
						+ incremental.getTimeIncrementalCreated() + STRINGS[3]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[38]
				+ restoreDevice.getFromDev() + STRINGS[33]
				+ restoreDevice.getToDev() + STRINGS[3]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[36]
				+ incrementalReader.getDataSize() + STRINGS[31]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(),
				STRINGS[23] + totalBlockCount + STRINGS[25]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[35]));
		// A non-zero flag word from the block cache is taken as a sign of encryption and logged
		// with the set's encryption type.
		if (dataWriter.getFlags() != 0) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(),
					STRINGS[27]
							+ backupSet.getEncryptionTypeString() + ""));
		}
		if (this.isVerified()) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[29]));
		}
		agentProtocol.clearBuffer();
		agentProtocol.writeInt(3790071678L);
		agentProtocol.writeInt(backupSet.getSetID());
		agentProtocol.writeInt(incremental.getIncrementalID());
		agentProtocol.writeInt(partition.getFSType());
		// Strings go out as a length followed by the bytes of getBytes(), so the agent reads an
		// exact byte count for each device path.
		agentProtocol.writeInt(restoreDevice.getToDev().getBytes().length);
		agentProtocol.write(restoreDevice.getToDev().getBytes());
		agentProtocol.writeInt(restoreDevice.getFromDev().getBytes().length);
		agentProtocol.write(restoreDevice.getFromDev().getBytes());
		agentProtocol.writeInt(incremental.getTimeIncrementalCreated()
				.toString().length());
		agentProtocol.write(incremental.getTimeIncrementalCreated().toString()
				.getBytes());
		agentProtocol.writeInt(blockSize);
		agentProtocol.writeLong(incrementalReader.getDataSize());
		agentProtocol.writeInt(totalBlockCount);
		// The batch size is sent as the same 256 used for the queue and the consumer.
		agentProtocol.writeInt(256L);
		agentProtocol.writeInt(dataWriter.getFlags());
		agentProtocol.writeBoolean(this.isCompressed());
		agentProtocol.writeBoolean(this.isVerified());
		// Key parameters are sent only when the agent requested a public key and the set uses
		// encryption; the leading boolean tells the agent whether they follow. encryptionPassword
		// must be non-null in that case.
		if (agentSocket.isPublicKeyRequested()
				&& backupSet.isUsingEncryption()) {
			CipherKey cipherKey;
			try {
				cipherKey = FileLayerEncryption.EncryptionKeyWriter
						.deriveKey(backupSet, encryptionPassword.toCharArray());
			} catch (Exception e) {
				throw new ServerException(STRINGS[20], e);
			}
			if (log.isDebugEnabled()) {
				log.debug(STRINGS[22] + cipherKey);
			}
			agentProtocol.writeBoolean(true);
			agentProtocol.writeString(cipherKey.getKeyHash());
			agentProtocol.writeString(cipherKey.getKeySalt());
			agentProtocol.writeInt(cipherKey.getIterations());
			agentProtocol.writeString(cipherKey.getCipherName());
			agentProtocol.writeInt(cipherKey.getKeyLength());
		} else {
			agentProtocol.writeBoolean(false);
		}
		// The buffered header goes out in one send, and receive blocks for the agent's reply.
		agentProtocol.sendBuffered();
		try {
			agentProtocol.receive();
		} catch (CryptoException error) {
			throw new ServerException(error);
		}

		// Any reply that is not exactly 4 bytes is rejected before it is read as a command.
		if (agentProtocol.available() != 4) {
			throw new ServerException(STRINGS[28]);
		}
		long returnCommand = agentProtocol.readInt();
		// Two reply codes have their own error messages, and any other code except 3790071281L
		// fails with the code in the message.
		if (returnCommand == 3790071286L) {
			throw new ServerException(STRINGS[30]);
		}
		if (returnCommand == 3790071280L) {
			throw new ServerException(STRINGS[37]);
		}
		if (returnCommand != 3790071281L) {
			throw new ServerException(STRINGS[24] + returnCommand
					+ STRINGS[3]);
		}
		// A successful header advances progress to base plus 5 percent of the device's share.
		updateProgress((int) (this.deviceProgressBase + (this.deviceProgressShare * SETUP_PROGRESS_RATIO)));
	}

	/**
	 * Sends the footer command with the number of corrupt blocks that were skipped, then checks
	 * the reply the same way as the header.
	 */
	private void sendRestoreFooter() throws ServerException {
		agentProtocol.clearBuffer();
		agentProtocol.writeInt(3790071679L);
		agentProtocol.writeInt(corruptBlockCount);
		agentProtocol.sendBuffered();
		try {
			agentProtocol.receive();
		} catch (CryptoException error) {
			throw new ServerException(error);
		}

		if (agentProtocol.available() != 4) {
			throw new ServerException(STRINGS[28]);
		}
		long returnCommand = agentProtocol.readInt();
		// Reply 3790071283L gets its own error message, and any other value except 3790071281L is
		// rejected.
		if (returnCommand == 3790071283L) {
			throw new ServerException(STRINGS[63]);
		}
		if (returnCommand != 3790071281L)
			throw new ServerException(STRINGS[24] + returnCommand
					+ STRINGS[3]);
	}

	private void sendEncryptionParams() throws ServerException {
		agentProtocol.clearBuffer();
		agentProtocol.writeInt(3790071540L);

		CipherKey cipherKey;
		try {
			cipherKey = FileLayerEncryption.EncryptionKeyWriter.deriveKey(
					backupSet, encryptionPassword.toCharArray());
		} catch (Exception e) {
			throw new ServerException(STRINGS[20], e);
		}
		if (log.isDebugEnabled()) {
			log.debug(STRINGS[22] + cipherKey);
		}

		agentProtocol.writeString(cipherKey.getKeyHash());
		agentProtocol.writeString(cipherKey.getKeySalt());
		agentProtocol.writeInt(cipherKey.getIterations());
		agentProtocol.writeString(cipherKey.getCipherName());
		agentProtocol.writeInt(cipherKey.getKeyLength());
		agentProtocol.sendBuffered();
		try {
			agentProtocol.receive();
		} catch (CryptoException error) {
			throw new ServerException(error);
		}
		long returnCommand = agentProtocol.readInt();
		if (returnCommand != 3790071281L) {
			throw new ServerException(STRINGS[21]);
		}
	}

	public UUID getRemoteHostUUID() {
		return remoteHostUUID;
	}

	public void setRemoteHostUUID(UUID remoteHostUUID) {
		this.remoteHostUUID = remoteHostUUID;
	}

	public String getRemoteHostName() {
		return remoteHostName;
	}

	public void setRemoteHostName(String remoteHostName) {
		this.remoteHostName = remoteHostName;
	}

	public boolean isLocalRestore() {
		return localRestore;
	}

	public void setLocalRestore(boolean localRestore) {
		this.localRestore = localRestore;
	}

	/**
	 * Sets all three target settings together; doWork then prefers local restore, then the UUID,
	 * then the name.
	 */
	public void setRemoteHostInfo(boolean restoreLocally, UUID remoteHostUUID,
			String remoteHostName) {
		setLocalRestore(restoreLocally);
		setRemoteHostUUID(remoteHostUUID);
		setRemoteHostName(remoteHostName);
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

}
