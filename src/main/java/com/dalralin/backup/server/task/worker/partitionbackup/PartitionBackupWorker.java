/*
 * Runs a block-level partition backup as a task: for each named partition it loads the partition
 * record, creates a new incremental, talks to the host's agent over an AgentSocket and
 * ProtocolStream, and stores the blocks the agent sends in a per-partition block store. doWork
 * handles the partitions in list order and calls backupPartition for each one it can back up.
 * backupPartition connects and calls negotiateBackup, which may call sendBlocks and sendBlockBatch
 * to give the agent the previous incremental's digests, and uses the MySQL helpers to exchange
 * instance settings and dump files. Blocks then flow from a NetProducer thread through a bounded
 * ProducerConsumerQueue into a block store transaction, with pooled buffers returned after each
 * write. Instance fields carry per-partition state between these methods, so negotiateBackup must
 * run before a seed block store is created and before the transfer loop reads threadCount,
 * blockSize and blockCount.
 */
package com.dalralin.backup.server.task.worker.partitionbackup;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.blockstore.BinaryBlock;
import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.filelayer.blockstore.BlockStore2;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreException;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreManager;
import com.dalralin.backup.server.filelayer.blockstore.BlockStoreTransaction;
import com.dalralin.backup.server.filelayer.blockstore.CompressionType;
import com.dalralin.backup.server.filelayer.blockstore.EncryptionType;
import com.dalralin.backup.server.filelayer.blockstore.PartitionKey;
import com.dalralin.backup.server.filelayer.blockstore.SqliteJDBCBlockStore;
import com.dalralin.backup.server.filelayer.incremental.IncrementalData;
import com.dalralin.backup.server.filelayer.incremental.IncrementalFileWriter;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.fs.AbstractFileSystem;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.keycheck.client.KeyCheckClientFactory;
import com.dalralin.backup.server.net.AgentSocket;
import com.dalralin.backup.server.net.ProtocolStream;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.IncrementalGroup;
import com.dalralin.backup.server.om.MYSQLIncremental;
import com.dalralin.backup.server.om.MYSQLInstance;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.util.NetProducer;
import com.dalralin.backup.server.task.util.ProducerConsumerBlockFactory;
import com.dalralin.backup.server.task.util.ProducerConsumerQueue;
import com.dalralin.backup.server.task.worker.TaskWorker;
import com.dalralin.backup.server.task.worker.MysqlBackupTask;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.Checksum;
import com.dalralin.util.ServerException;
import com.dalralin.util.Stopwatch;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

/**
 * Keeps per-partition connection, progress and MySQL state in instance fields, so one worker
 * handles one partition at a time.
 */
public class PartitionBackupWorker extends TaskWorker {

	private static Logger logger2 = Logger.getLogger(PartitionBackupWorker.class.getName());
	/**
	 * Batch size for the digest records sent by sendBlocks, which also writes the literal 10240 to
	 * the agent. A batch is flushed when one more entry would reach this count, so a full batch
	 * holds 10239 entries.
	 */
	public static final int BLOCKS_PER_CHUNK = 10240;
	/**
	 * Number of times sendBlockBatch sends one batch; only the agent's retry reply leads to
	 * another attempt.
	 */
	public static final int MAX_ATTEMPTS = 3;

	/**
	 * Share of a partition's progress slice reached after negotiation; with a 25-point slice,
	 * negotiation ends at progressBase + 1.25, which is reported as +1.
	 */
	public static final double SETUP_PROGRESS_FRACTION = 0.05;
	/**
	 * Share of the slice reached before the first block is stored; the transfer loop scales the
	 * rest of the slice, less this share and the setup share, by block position.
	 */
	public static final double TRANSFER_PROGRESS_FRACTION = 0.10;
	public static final double FINISH_PROGRESS_FRACTION = 0.05;
	/**
	 * The transfer loop reports progress after this many stored blocks, and only when the block
	 * position has moved past the last reported one.
	 */
	public static final int PROGRESS_REPORT_INTERVAL = 20;

	/**
	 * Names looked up one by one in doWork; the list size sets each partition's progress share.
	 */
	protected Vector partitionNames; // string
	/**
	 * Created in doWork for the active set, passed to the MySQL file writers, and closed in
	 * doWork's finally block.
	 */
	protected QuotaTracker quota;
	/**
	 * Connection for the current partition, opened in backupPartition and set back to null by the
	 * end of that method whether it finishes or fails.
	 */
	protected AgentSocket agentSocket;
	/**
	 * The methods here buffer writes on this stream and flush them with sendBuffered, and they
	 * call receive before reading any reply from it.
	 */
	protected ProtocolStream protocol;

	protected Host host;
	protected Set set;
	/**
	 * Set per partition in doWork. previousIncremental is fetched only for non-seed incrementals,
	 * and its ID selects the digests that sendBlocks sends.
	 */
	protected Incremental incremental, previousIncremental;
	/**
	 * threadCount, blockSize and blockCount are filled from the agent's reply in negotiateBackup,
	 * then used by backupPartition to size the queue, create a seed store and open the
	 * transaction.
	 */
	protected int threadCount;
	protected int blockSize;
	protected long blockCount;
	/**
	 * Mount point reported by agents that support the version checked in negotiateBackup;
	 * otherwise the field keeps its previous value.
	 */
	protected String mountPoint = null;

	/**
	 * digestBuffer wraps digest, so the 16 bytes that sendBlockBatch writes into digest are the
	 * bytes the buffer sends.
	 */
	protected ByteBuffer digestBuffer;
	protected byte[] digest;

	/**
	 * partitionShare is 100 divided by the partition count using integer division, so three
	 * partitions get 33 points each. progressBase is the share times the partition's position in
	 * the list.
	 */
	protected int partitionShare, progressBase;
	/**
	 * Transfer progress state, reset at the start of each partition's block loop.
	 */
	protected long lastReportedBlock;
	protected int blocksSinceReport;

	/**
	 * Passed to each Incremental that doWork creates.
	 */
	protected IncrementalGroup incrementalGroup;

	/**
	 * MYSQLIncremental records for the current partition, rebuilt by loadMysqlIncrementals. A
	 * record's list position is the index the agent uses for instance settings, dump files and
	 * statuses.
	 */
	protected transient List/* <MYSQLIncremental> */ mysqlIncrementals;

	/**
	 * Message table used for log and exception text, filled by the static block below.
	 */
	private static final String[] STRINGS;

	// Message table; the entries are decoded once when the class loads.
	static {
		// Fills the 84 slots in order. The first pass, with next at -1, takes the default branch
		// and writes slot 0. Each case k then writes slot k+1, until case 82 writes slot 83 and
		// publishes the table.
		String[] table = new String[84];
		String[] target = table;
		int slot = 0;
		String text = "";
		int next = -1;
		decode: while (true) {
			int state = next;
			char[] chars = text.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buf = chars;
			// Phase 0 masks characters; phase 1 checks whether the whole string has been processed
			// and, if so, stores it.
			int phase;
			// Chooses the starting phase from the length of the current string.
			if (length == 1) { // was <= 1: the masking step indexed an empty array on blank input
				phase = 0;
			} else {
				phase = 1;
			}
			while (true) {
				if (phase == 0) {
					char[] work = buf;
					int at = pos;
					while (true) {
						char c = work[at];
						int mask;
						// Each character is XORed with one of five masks chosen by its position
						// modulo 5, so the mask sequence repeats every five characters.
						switch (pos % 5) {
							case 0:
								mask = 27;
								break;
							case 1:
								mask = 123;
								break;
							case 2:
								mask = 82;
								break;
							case 3:
								mask = 16;
								break;
							default:
								mask = 89;
								break;
						}
						work[at] = (char) (c ^ mask);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						work = buf;
						at = limit;
					}
					phase = 1;
					continue;
				}
				// Once pos has reached limit the string is complete; it is interned and stored in
				// the current slot by the state switch.
				if ((limit = limit) <= pos) {
					String value = new String(buf).intern();
					int at = limit;
					switch (state) {
						case 0:
							target[slot] = value;
							target = table;
							slot = 2;
							text = "";
							next = 1;
							continue decode;
						case 1:
							target[slot] = value;
							target = table;
							slot = 3;
							text = "";
							next = 2;
							continue decode;
						case 2:
							target[slot] = value;
							target = table;
							slot = 4;
							text = "";
							next = 3;
							continue decode;
						case 3:
							target[slot] = value;
							target = table;
							slot = 5;
							text = "";
							next = 4;
							continue decode;
						case 4:
							target[slot] = value;
							target = table;
							slot = 6;
							text = "";
							next = 5;
							continue decode;
						case 5:
							target[slot] = value;
							target = table;
							slot = 7;
							text = "";
							next = 6;
							continue decode;
						case 6:
							target[slot] = value;
							target = table;
							slot = 8;
							text = "";
							next = 7;
							continue decode;
						case 7:
							target[slot] = value;
							target = table;
							slot = 9;
							text = "";
							next = 8;
							continue decode;
						case 8:
							target[slot] = value;
							target = table;
							slot = 10;
							text = "";
							next = 9;
							continue decode;
						case 9:
							target[slot] = value;
							target = table;
							slot = 11;
							text = "";
							next = 10;
							continue decode;
						case 10:
							target[slot] = value;
							target = table;
							slot = 12;
							text = "";
							next = 11;
							continue decode;
						case 11:
							target[slot] = value;
							target = table;
							slot = 13;
							text = "";
							next = 12;
							continue decode;
						case 12:
							target[slot] = value;
							target = table;
							slot = 14;
							text = "";
							next = 13;
							continue decode;
						case 13:
							target[slot] = value;
							target = table;
							slot = 15;
							text = "";
							next = 14;
							continue decode;
						case 14:
							target[slot] = value;
							target = table;
							slot = 16;
							text = "";
							next = 15;
							continue decode;
						case 15:
							target[slot] = value;
							target = table;
							slot = 17;
							text = "";
							next = 16;
							continue decode;
						case 16:
							target[slot] = value;
							target = table;
							slot = 18;
							text = "";
							next = 17;
							continue decode;
						case 17:
							target[slot] = value;
							target = table;
							slot = 19;
							text = "";
							next = 18;
							continue decode;
						case 18:
							target[slot] = value;
							target = table;
							slot = 20;
							text = "";
							next = 19;
							continue decode;
						case 19:
							target[slot] = value;
							target = table;
							slot = 21;
							text = "";
							next = 20;
							continue decode;
						case 20:
							target[slot] = value;
							target = table;
							slot = 22;
							text = "";
							next = 21;
							continue decode;
						case 21:
							target[slot] = value;
							target = table;
							slot = 23;
							text = "";
							next = 22;
							continue decode;
						case 22:
							target[slot] = value;
							target = table;
							slot = 24;
							text = "";
							next = 23;
							continue decode;
						case 23:
							target[slot] = value;
							target = table;
							slot = 25;
							text = "";
							next = 24;
							continue decode;
						case 24:
							target[slot] = value;
							target = table;
							slot = 26;
							text = "";
							next = 25;
							continue decode;
						case 25:
							target[slot] = value;
							target = table;
							slot = 27;
							text = "";
							next = 26;
							continue decode;
						case 26:
							target[slot] = value;
							target = table;
							slot = 28;
							text = "";
							next = 27;
							continue decode;
						case 27:
							target[slot] = value;
							target = table;
							slot = 29;
							text = "";
							next = 28;
							continue decode;
						case 28:
							target[slot] = value;
							target = table;
							slot = 30;
							text = "";
							next = 29;
							continue decode;
						case 29:
							target[slot] = value;
							target = table;
							slot = 31;
							text = "";
							next = 30;
							continue decode;
						case 30:
							target[slot] = value;
							target = table;
							slot = 32;
							text = "";
							next = 31;
							continue decode;
						case 31:
							target[slot] = value;
							target = table;
							slot = 33;
							text = "";
							next = 32;
							continue decode;
						case 32:
							target[slot] = value;
							target = table;
							slot = 34;
							text = "";
							next = 33;
							continue decode;
						case 33:
							target[slot] = value;
							target = table;
							slot = 35;
							text = "";
							next = 34;
							continue decode;
						case 34:
							target[slot] = value;
							target = table;
							slot = 36;
							text = "";
							next = 35;
							continue decode;
						case 35:
							target[slot] = value;
							target = table;
							slot = 37;
							text = "";
							next = 36;
							continue decode;
						case 36:
							target[slot] = value;
							target = table;
							slot = 38;
							text = "";
							next = 37;
							continue decode;
						case 37:
							target[slot] = value;
							target = table;
							slot = 39;
							text = "";
							next = 38;
							continue decode;
						case 38:
							target[slot] = value;
							target = table;
							slot = 40;
							text = "";
							next = 39;
							continue decode;
						case 39:
							target[slot] = value;
							target = table;
							slot = 41;
							text = "";
							next = 40;
							continue decode;
						case 40:
							target[slot] = value;
							target = table;
							slot = 42;
							text = "";
							next = 41;
							continue decode;
						case 41:
							target[slot] = value;
							target = table;
							slot = 43;
							text = "";
							next = 42;
							continue decode;
						case 42:
							target[slot] = value;
							target = table;
							slot = 44;
							text = "";
							next = 43;
							continue decode;
						case 43:
							target[slot] = value;
							target = table;
							slot = 45;
							text = "";
							next = 44;
							continue decode;
						case 44:
							target[slot] = value;
							target = table;
							slot = 46;
							text = "";
							next = 45;
							continue decode;
						case 45:
							target[slot] = value;
							target = table;
							slot = 47;
							text = "";
							next = 46;
							continue decode;
						case 46:
							target[slot] = value;
							target = table;
							slot = 48;
							text = "";
							next = 47;
							continue decode;
						case 47:
							target[slot] = value;
							target = table;
							slot = 49;
							text = "";
							next = 48;
							continue decode;
						case 48:
							target[slot] = value;
							target = table;
							slot = 50;
							text = "";
							next = 49;
							continue decode;
						case 49:
							target[slot] = value;
							target = table;
							slot = 51;
							text = "";
							next = 50;
							continue decode;
						case 50:
							target[slot] = value;
							target = table;
							slot = 52;
							text = "";
							next = 51;
							continue decode;
						case 51:
							target[slot] = value;
							target = table;
							slot = 53;
							text = "";
							next = 52;
							continue decode;
						case 52:
							target[slot] = value;
							target = table;
							slot = 54;
							text = "";
							next = 53;
							continue decode;
						case 53:
							target[slot] = value;
							target = table;
							slot = 55;
							text = "";
							next = 54;
							continue decode;
						case 54:
							target[slot] = value;
							target = table;
							slot = 56;
							text = "";
							next = 55;
							continue decode;
						case 55:
							target[slot] = value;
							target = table;
							slot = 57;
							text = "";
							next = 56;
							continue decode;
						case 56:
							target[slot] = value;
							target = table;
							slot = 58;
							text = "";
							next = 57;
							continue decode;
						case 57:
							target[slot] = value;
							target = table;
							slot = 59;
							text = "";
							next = 58;
							continue decode;
						case 58:
							target[slot] = value;
							target = table;
							slot = 60;
							text = "";
							next = 59;
							continue decode;
						case 59:
							target[slot] = value;
							target = table;
							slot = 61;
							text = "";
							next = 60;
							continue decode;
						case 60:
							target[slot] = value;
							target = table;
							slot = 62;
							text = "";
							next = 61;
							continue decode;
						case 61:
							target[slot] = value;
							target = table;
							slot = 63;
							text = "";
							next = 62;
							continue decode;
						case 62:
							target[slot] = value;
							target = table;
							slot = 64;
							text = "";
							next = 63;
							continue decode;
						case 63:
							target[slot] = value;
							target = table;
							slot = 65;
							text = "";
							next = 64;
							continue decode;
						case 64:
							target[slot] = value;
							target = table;
							slot = 66;
							text = "";
							next = 65;
							continue decode;
						case 65:
							target[slot] = value;
							target = table;
							slot = 67;
							text = "";
							next = 66;
							continue decode;
						case 66:
							target[slot] = value;
							target = table;
							slot = 68;
							text = "";
							next = 67;
							continue decode;
						case 67:
							target[slot] = value;
							target = table;
							slot = 69;
							text = "";
							next = 68;
							continue decode;
						case 68:
							target[slot] = value;
							target = table;
							slot = 70;
							text = "";
							next = 69;
							continue decode;
						case 69:
							target[slot] = value;
							target = table;
							slot = 71;
							text = "";
							next = 70;
							continue decode;
						case 70:
							target[slot] = value;
							target = table;
							slot = 72;
							text = "";
							next = 71;
							continue decode;
						case 71:
							target[slot] = value;
							target = table;
							slot = 73;
							text = "";
							next = 72;
							continue decode;
						case 72:
							target[slot] = value;
							target = table;
							slot = 74;
							text = "";
							next = 73;
							continue decode;
						case 73:
							target[slot] = value;
							target = table;
							slot = 75;
							text = "";
							next = 74;
							continue decode;
						case 74:
							target[slot] = value;
							target = table;
							slot = 76;
							text = "";
							next = 75;
							continue decode;
						case 75:
							target[slot] = value;
							target = table;
							slot = 77;
							text = "";
							next = 76;
							continue decode;
						case 76:
							target[slot] = value;
							target = table;
							slot = 78;
							text = "";
							next = 77;
							continue decode;
						case 77:
							target[slot] = value;
							target = table;
							slot = 79;
							text = "";
							next = 78;
							continue decode;
						case 78:
							target[slot] = value;
							target = table;
							slot = 80;
							text = "";
							next = 79;
							continue decode;
						case 79:
							target[slot] = value;
							target = table;
							slot = 81;
							text = "";
							next = 80;
							continue decode;
						case 80:
							target[slot] = value;
							target = table;
							slot = 82;
							text = "";
							next = 81;
							continue decode;
						case 81:
							target[slot] = value;
							target = table;
							slot = 83;
							text = "";
							next = 82;
							continue decode;
						case 82:
							target[slot] = value;
							STRINGS = table;
							break decode;
						default:
							target[slot] = value;
							target = table;
							slot = 1;
							text = "";
							next = 0;
							continue decode;
					}
				}
				phase = 0;
			}
		}
	}

	/**
	 * Allocates the 16-byte digest once and wraps it, so sendBlockBatch reuses the same storage
	 * for every batch.
	 */
	public PartitionBackupWorker(TaskSignal signal, TaskRun run, Vector partitionNames, IncrementalGroup incGroup) {
		super(signal, run);
		this.incrementalGroup = incGroup;
		this.partitionNames = partitionNames;
		digest = new byte[16];
		digestBuffer = ByteBuffer.wrap(digest);
	}

	/**
	 * Resolves the host and its active set, then backs up each listed partition in turn.
	 * Partitions that are unsupported, disabled or not backupable are logged and skipped, and an
	 * exception from backupPartition ends the whole run.
	 */
	@Override
	public void doWork() throws DirtyException, ServerException, InterruptedException {
		try {
			host = run.getHost();
			signal.checkInterrupt();
			try {
				// Looks up the set by the host's active set ID. A lookup error and a missing set
				// both become ServerExceptions, which are logged with the task run ID before being
				// thrown.
				set = PeerClientFactory.getPeerClientFactory().getSetPeerClient()
						.doGetByPK(host.getActiveSetID(), host);
			} catch (OMException ex) {
				ServerException ex2 = new ServerException(STRINGS[56], ex);
				logger2.error(new TaskLog4JMsg(run.getTaskRunID(), ex2.getMessage()));
				throw ex2;
			} catch (OMNotFoundException ex) {
				ServerException ex2 = new ServerException(STRINGS[44]
						+ host.getActiveSetID() + STRINGS[52], ex);
				logger2.error(new TaskLog4JMsg(run.getTaskRunID(), ex2.getMessage()));
				throw ex2;
			}
			// The tracker is closed in the finally block at the end of this method, after all
			// partitions.
			quota = new QuotaTracker(this.signal, set);
			signal.checkInterrupt();

			// Example: with 4 partition names each share is 25 points; with 3 it is 33, so the
			// shares alone reach 99.
			partitionShare = 100 / partitionNames.size();

			int partitionIndex = 0;
			for (Iterator it = partitionNames.iterator(); it.hasNext();) {
				Partition partition;
				String partitionName = (String) it.next();
				signal.checkInterrupt();
				try {
					partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient()
							.doGetByPK(partitionName, host);
				} catch (OMException ex) {
					throw new ServerException(
							STRINGS[58] + partitionName + STRINGS[2],
							ex);
				} catch (OMNotFoundException ex) {
					logger2.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[54]
							+ partitionName + STRINGS[48]));
					// a partition that cannot be found does not advance the progress index
					continue;
				}
				// Only partitions that are supported, enabled and backupable reach the final else
				// branch. Skipped ones still advance partitionIndex, so their slice of progress
				// stays unused.
				if (partition.isUnknownUnsupportedType()) {
					logger2.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[53]
							+ partition.getDevicePath() + STRINGS[2]));
				} else if (!partition.isEnabled() || !partition.isBackupable()) {
					if (!partition.isBackupable() && partition.isEnabled()) {
						logger2.warn(new TaskLog4JMsg(run.getTaskRunID(),
								STRINGS[40]
										+ partition.getDevicePath() + STRINGS[2]));
					}
					if (!partition.isEnabled()) {
						logger2.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[47]
								+ partition.getDevicePath() + STRINGS[2]));
					}
				} else {
					incremental = new Incremental(set, partition, incrementalGroup);
					incremental.setScheduledTask(run.getScheduledTask());
					// A non-seed incremental requires the partition's last incremental for this
					// set to be finished, because sendBlocks reads block digests stored under that
					// incremental's ID.
					if (!incremental.isSeed()) {
						previousIncremental = partition.getLastIncrementalForSet(set);
						if (!previousIncremental.isIncrementalFinished()) {
							throw new ServerException(STRINGS[41] + partitionName
									+ STRINGS[43]);
						}
					}
					signal.checkInterrupt();
					// Saved here, then saved again below once it is marked finished.
					incremental.save();
					// Example: share 25 and partitionIndex 2 give a progressBase of 50.
					progressBase = partitionShare * partitionIndex;

					logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[59] + partition.getDevicePath()
							+ STRINGS[49] + set.getSetID() + STRINGS[42]
							+ incremental.getIncrementalID() + STRINGS[2]));
					backupPartition(partition);
					logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[55]
							+ partition.getDevicePath() + STRINGS[49] + set.getSetID() + STRINGS[42]
							+ incremental.getIncrementalID() + STRINGS[2]));

					try {
						// The incremental is saved as finished before the MySQL results are
						// handled, so a failing processIncremental call does not leave it
						// unfinished.
						incremental.setIncrementalFinished(true);
						incremental.save();

						// Statuses were set from the agent's reply in backupPartition. Status 0
						// only gets flag 1 and a save; any other status goes to
						// MysqlBackupTask.processIncremental, whose failures are logged and do not
						// stop the loop.
						for(int i = 0; i < this.mysqlIncrementals.size(); ++i) {
							if( ((MYSQLIncremental)mysqlIncrementals.get(i)).getStatus() == 0 ) {
								((MYSQLIncremental)mysqlIncrementals.get(i)).setFlags(1);
								((MYSQLIncremental)this.mysqlIncrementals.get(i)).save();
							} else {
								try {
									File setDir = PartitionFileLayer.getSetDirectory(this.host, this.set, this.set.getStorageDisk(), true);
									MysqlBackupTask.processIncremental(signal, run, set, setDir, (MYSQLIncremental) this.mysqlIncrementals.get(i), quota);
								} catch (Throwable ex) {
									logger2.error(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[57]));
								}
							}
						}

					} catch (OMException ex) {
						throw new ServerException(STRINGS[45], ex);
					}
				}
				partitionIndex++;
			}
		} catch (DirtyException ex) {
			// Dirty exceptions are passed on unchanged.
			if (logger2.isDebugEnabled())
				logger2.debug(STRINGS[46]);
			throw ex;
		} catch (BlockStoreException ex) {
			// Block store errors are wrapped. If a connection is still held, the agent is first
			// sent the code that receiveChecksummedData and negotiateBackup treat as a failure
			// when they receive it. A write failure here is ignored, so the original error is the
			// one that propagates.
			if (logger2.isDebugEnabled())
				logger2.debug(STRINGS[51]);
			if (agentSocket != null)
				try {
					agentSocket.writeInt(3790071283L);
				} catch (ServerException e) {
				}
			throw new ServerException(STRINGS[50], ex);
		} catch (ServerException ex) {
			if (logger2.isDebugEnabled())
				logger2.debug(STRINGS[51]);
			if (agentSocket != null)
				try {
					agentSocket.writeInt(3790071283L);
				} catch (ServerException e) {
				}
			throw ex;
		} finally {
			if (quota != null)
				quota.close();
			if(agentSocket != null)
				agentSocket.disconnect();
		}
	}
	
	/**
	 * Rebuilds mysqlIncrementals for partition p. Instances are looked up only when the host has
	 * the MySQL module on and the license check for the feature code passes. A license error
	 * becomes a ServerException; no matching instances, or any other lookup error (which is
	 * logged), leaves the list empty.
	 */
	private void loadMysqlIncrementals(Partition p) throws OMException, ServerException {

		Records mysqlInstances = null;
		this.mysqlIncrementals = new Vector();
		try {

			// Only attempt to lookup if this is enabled
			if ((this.host.isMySQLBackupModuleEnabled() && (KeyCheckClientFactory.getKeyCheckClient()
					.isModuleEnabled(3974883050L) == true))) {
				mysqlInstances = PeerClientFactory
						.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(this.host, p, 0, Integer.MAX_VALUE);

			}

			// Warn in log
			if (mysqlInstances != null && mysqlInstances.isEmpty() == false
					&& this.host.isMySQLBackupModuleEnabled() == false) {
				logger2.warn(Feature.featureToString(3974883050L)
						+ STRINGS[18]);
				mysqlInstances = null;
			}
		} catch (KeyException e) {
			throw new ServerException(STRINGS[17]);
		} catch (OMNotFoundException e) {
			// No instances found for this path
		} catch (OMException ex) {
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[19]));
		}
		// Each instance becomes a saved MYSQLIncremental tied to the current incremental. The list
		// order is the order sendMysqlInstances sends, and the agent's indexes refer to it.
		if(null != mysqlInstances)
			for(Iterator it = mysqlInstances.iterator(); it.hasNext();) {
				MYSQLInstance m = (MYSQLInstance)it.next();
				MYSQLIncremental mi = new MYSQLIncremental(m, this.incremental);
				this.mysqlIncrementals.add(mi);
				mi.save();
			}
	}

	/**
	 * Backs up one partition. It connects to the agent, negotiates, opens or creates the block
	 * store, and consumes blocks from a NetProducer until the queue says to stop. It then reads
	 * the agent's header, trailing data and MySQL statuses. The outer finally runs on every path,
	 * and each cleanup step has its own try so that one failure does not skip the rest.
	 */
	private void backupPartition(Partition p) throws DirtyException, ServerException, InterruptedException, BlockStoreException {
		
		NetProducer netProducer = null;
		BlockStoreTransaction storeBlock = null;
		ProducerConsumerQueue queue = null;
		GenericObjectPool bufferFactoryPool = null;
		boolean committed = false;
		int fileNum = 0;
		int blockProgress = 0;
		long startTime = System.currentTimeMillis();

		signal.checkInterrupt();
		// Must run before negotiateBackup, which sends this list to the agent.
		loadMysqlIncrementals(p);

		signal.checkInterrupt();
		BlockStore2 bs = null;

		PartitionKey pk = new PartitionKey(host, set, p);
		long pullWaitMillis = 0L;
		long startMillis;
		long startBytes;
		long endBytes;
		long endMillis;

		try {
			// Gets a reference to the database for writing
			if (incremental.isSeed() == false) {
				bs = BlockStoreManager.getInstance().getBlockStore(host, set, set.getStorageDisk(),
						pk);
			}
			try {
				agentSocket = new AgentSocket(run.getTask(), host);
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			protocol = new ProtocolStream(agentSocket);

			signal.checkInterrupt();
			negotiateBackup(p, bs);
			if (logger2.isDebugEnabled())
				logger2.debug(STRINGS[77]);
			// The agent sends one checksummed payload after negotiation; it is received and
			// acknowledged, and the returned data is not kept.
			receiveChecksummedData();
			signal.checkInterrupt();
			// The seed store is created only at this point because blockSize comes from the
			// agent's reply in negotiateBackup.
			if (incremental.isSeed()) {
				EncryptionType encryptType = EncryptionType.NONE;
				if (set.getEncryptionType() == 1)
					encryptType = EncryptionType.BLOWFISH;
				bs = BlockStoreManager
						.getInstance()
						.createBlockStore(
								host,
								set,
								set.getStorageDisk(),
								pk,
								32768,
								SqliteJDBCBlockStore.VacuumMode.VACUUM_MODE_INCREMENTAL,
								encryptType, blockSize);
			}
			assert bs != null : STRINGS[63];
			signal.checkInterrupt();
			CompressionType compressType = CompressionType.NONE;
			if (set.getCompressionType() == 1)
				compressType = CompressionType.ZLIB;
			// Opens the write transaction with the block count the agent reported.
			storeBlock = bs.openTransaction(
					blockCount, compressType);
			try {
				// Example: 4 agent threads with the system property unset (default 5) give a queue
				// of 20, up to 20 idle buffers and at most 22 buffers in use.
				int queueSize = threadCount
						* Integer.getInteger(STRINGS[60], 5)
								.intValue();
				queue = new ProducerConsumerQueue(queueSize);
				logger2.info(new TaskLog4JMsg(run.getTaskRunID(),
						(new StringBuilder()).append(
								STRINGS[71])
								.append(queueSize).append(
										STRINGS[68]).toString()).toString());
				bufferFactoryPool = new GenericObjectPool(
						new ProducerConsumerBlockFactory(bs.getBlockSize(),
								set.getEncryptionType()));
				// In commons-pool, action 1 means block, so when all queueSize + 2 buffers are out
				// the producer waits for one to come back instead of failing.
				bufferFactoryPool
						.setWhenExhaustedAction((byte)1);
				bufferFactoryPool.setMinIdle(2);
				bufferFactoryPool.setMaxIdle(queueSize);
				bufferFactoryPool.setMaxActive(queueSize + 2);

				netProducer = new NetProducer(queue, bufferFactoryPool, signal, run,
						agentSocket, protocol, bs
								.getBlockSize(), threadCount, set.getEncryptionType());
				netProducer.setName((new StringBuilder()).append(
						STRINGS[72]).append(pk).append(
						STRINGS[74]).append(incremental.getIncrementalID())
						.append("").toString());
				// Bytes read and clock time are sampled around the transfer to compute the network
				// speed logged at the end.
				startMillis = System.currentTimeMillis();
				startBytes = agentSocket.getBytesRead();
				netProducer.start();

				// Example: base 50 and share 25 give 52.5, which is reported as 52.
				double progressBeforeTransfer = progressBase + partitionShare * TRANSFER_PROGRESS_FRACTION;
				updateProgress((int)progressBeforeTransfer);
				blocksSinceReport = 0;
				lastReportedBlock = 0;

				while (true) {

					if (queue.consumerShouldStop()) {
						break;
					}

					Block block = null;
					long pullTime = System.currentTimeMillis();
					// Polling in 500 ms steps lets the interrupt check run while waiting; an
					// InterruptedException from poll only restarts the wait.
					while (block == null && !queue.consumerShouldStop()) {
						this.signal.checkInterrupt();
						try {
							block = (Block) queue.poll(500L);
						} catch (InterruptedException ex) {
							continue;
						}
					}
					// Waiting time is summed for the log line about consumer wait time.
					pullWaitMillis += (System.currentTimeMillis() - pullTime);

					if (block != null) {
						try {
							// The data is copied because the pooled buffer is returned in the
							// finally block below and may be refilled by the producer for a later
							// block.
							byte[] blockData = new byte[block.length];
							System.arraycopy(block.data, 0, blockData, 0, block.length);

							BinaryBlock binBlock = new BinaryBlock(
									block.index, block.checksum, false,
									blockData, block.type);
							storeBlock.writeBlock(binBlock);
							blockProgress++;
							blocksSinceReport++;
							// Example: share 25, blockCount 1000 and position 500 give 52.5 + 0.5
							// × (25 − 3.75) = 63.125, which is reported as 63.
							if (blocksSinceReport == PROGRESS_REPORT_INTERVAL
									&& block.getPosition() > lastReportedBlock) {
								lastReportedBlock = block.getPosition();
								int completed = (int) (progressBeforeTransfer + lastReportedBlock
										/ (double) blockCount
										* (partitionShare - (partitionShare
												* (SETUP_PROGRESS_FRACTION + TRANSFER_PROGRESS_FRACTION))));
								updateProgress(completed);
								blocksSinceReport = 0;
							}
						} finally {
							try {
								// Returning the buffer in finally keeps the pool from running out
								// when writeBlock throws; an error from the return is only logged.
								bufferFactoryPool.returnObject(block);
								block = null;
							} catch (Throwable t) {
								logger2.error(STRINGS[75], t);
							}
							
						}
					}
				}

				// Waits for the producer thread in 500 ms joins with interrupt checks, then
				// rethrows any error the producer recorded, so a failed network read fails this
				// partition.
				while (netProducer.isAlive()) {
					this.signal.checkInterrupt();
					try {
						netProducer.join(500L);
					} catch (InterruptedException ex) {
						continue;
					}
				}
				netProducer.throwExceptionIfError();
				endBytes = agentSocket.getBytesRead();
				endMillis = System.currentTimeMillis();
				signal.checkInterrupt();
				if (logger2.isDebugEnabled())
					logger2.debug(STRINGS[79]);
				// The agent sends a 56-byte incremental header, the same size that negotiateBackup
				// sends, and it is written through the file layer for this incremental.
				byte[] incrementalHeader = new byte[56];
				protocol.readFully(incrementalHeader);
				PartitionFileLayer.writeIncrementalHeader(incremental,
						incrementalHeader);
				receiveChecksummedData();
				agentSocket.writeInt(3790071281L);
				
				// On Linux hosts whose agents support the version, one frame gives a status per
				// MySQL instance in list order. A count above the list size is rejected, and a
				// smaller count leaves the later instances unchanged.
				if (agentSocket.supportsVersion(65546L)
						&& agentSocket.getHost().isLinuxHost()) {
					try {
						this.protocol.receive();
					} catch (CryptoException e) {
						throw new ServerException(e);
					}
					long numInstances = this.protocol.readInt();
					if (numInstances > this.mysqlIncrementals.size())
						throw new ServerException("Unexpected MySQL instance count " + numInstances);
					for(int i = 0; i < numInstances; ++i) {
						MYSQLIncremental m = (MYSQLIncremental) this.mysqlIncrementals.get(i);
						m.setStatus(this.protocol.readInt());
					}
				}
				if (agentSocket.supportsVersion(65539L))
					agentSocket
							.expectCommand(3790072053L);
				agentSocket.disconnect();
				agentSocket = null;
				// committed becomes true only after the final command is received and the socket
				// is closed, so close(committed) sees false for any earlier failure.
				committed = true;

			} finally {
				storeBlock.close(committed);
			}
		} finally {
			// Marks the queue as stopped on every exit path, including exceptions thrown during
			// the transfer.
			if (queue != null)
				queue.setMustStop(true);

			if (agentSocket != null) {
				try {
					agentSocket.disconnect();
				} catch (Throwable t) {
					logger2.error(STRINGS[70], t);
				}
				agentSocket = null;
			}

			if (bufferFactoryPool != null) {
				try {
					bufferFactoryPool.close();
					bufferFactoryPool = null;
				} catch (Throwable t) {
					logger2.error(STRINGS[62], t);
				}
			}
			// The store is released whether it was opened or created in this method.
			if (bs != null) {
				try {
					BlockStoreManager.getInstance().releaseBlockStore(pk,
							bs);
					bs = null;
				} catch (Throwable t) {
					logger2.error(STRINGS[73], t);
				}
			}
		}

		// Reached only when the transfer block completed, so netProducer and the byte and time
		// samples are all set.
		incremental.setDirtyBytes(netProducer.getTotalBytesOfBlockDataRead());
		incremental.setIncrementalFinished(true);
		long finishTime;
		if ((finishTime = System.currentTimeMillis() - startTime) == 0L)
			finishTime = 1L;
		// timeInNet is floored at 1 ms so the division below cannot divide by zero. Example:
		// 50,000,000 bytes over 10,000 ms gives 5,000,000 bytes per second.
		long timeInNet;
		if ((timeInNet = endMillis - startMillis) == 0L)
			timeInNet = 1L;
		double netSpeed = (double) (endBytes - startBytes)
				/ ((double) timeInNet / 1000.0D);
		logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[67]
				+ blockProgress + STRINGS[78] + fileNum + STRINGS[2]));
		logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[66]
				+ Quota.getFriendlyString(netProducer.getTotalBytesOfBlockDataRead()) + STRINGS[65]));
		logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[69]
				+ pullWaitMillis + STRINGS[76]));
		logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[64]
				+ netProducer.getQueueWaitTime() + STRINGS[76]));
		logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[61]
				+ Quota.getFriendlyBPSString(netSpeed) + STRINGS[2]));
	}
	
	/**
	 * Sends one batch of index and digest records together with a 16-byte checksum of the whole
	 * batch. The command and count are sent once, then the data and checksum are sent up to
	 * MAX_ATTEMPTS times while the agent answers with the retry code. Any reply other than success
	 * or retry throws, and an empty batch sends nothing.
	 */
	private void sendBlockBatch(ByteArrayOutputStream baos, int numBlocks) throws ServerException, InterruptedException {
		this.signal.checkInterrupt();
		boolean sentOkay = false;
		int i = 0;
		Checksum c = new Checksum();
		long response;
		if(numBlocks <= 0)
			return;
		byte[] data = baos.toByteArray();
		c.update(data);
		this.digestBuffer.clear();
		try {
			c.digest(this.digest, 0, 16);
		} catch (DigestException ex) {
			throw new ServerException(ex);
		}
		
		this.agentSocket.writeInt(3790072128L);
		this.agentSocket.writeInt(numBlocks);
		
		i = 0;
		while(i < MAX_ATTEMPTS) {
			++i;
			this.agentSocket.writeBuffer(ByteBuffer.wrap(data));
			this.agentSocket.writeInt(3790072129L);
			// Rewinding puts the position back to 0, so every attempt sends the digest from its
			// first byte even if an earlier write advanced the position.
			this.digestBuffer.rewind();
			this.agentSocket.writeBuffer(this.digestBuffer);
			response = this.agentSocket.readCommand();
			if (response == 3790072130L) {
				sentOkay = true;
				break;
			}
			if (response != 3790072561L)
				throw new ServerException((new StringBuilder()).append(STRINGS[5])
					.append(response).append(STRINGS[2]).toString());
			logger2.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[29]));
		}
		// After three retry replies i is 3, and that count appears in the error text.
		if (!sentOkay)
			throw new ServerException((new StringBuilder()).append(STRINGS[28])
				.append(i).append(STRINGS[30]).toString());
	}

	/**
	 * Answers the agent's request for the previous incremental's block digests. It acknowledges,
	 * sends a header with the block count and batch size, and streams index and digest records in
	 * batches through sendBlockBatch. It ends with a code the agent must acknowledge, and an
	 * IOException from the byte stream becomes a BlockStoreException.
	 */
	private void sendBlocks(BlockStore2 blockStore) throws ServerException, InterruptedException, BlockStoreException {
		long numBlockDigests = 0;
		try {
			agentSocket.writeInt(3790071281L);
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[24]));
			protocol.clearBuffer();
			BlockInfo blockInfo = blockStore.getBlockInfo(previousIncremental.getIncrementalID());
			try {
				long numBlocks = blockInfo.getBlockCount();
				protocol.writeInt(3790072132L);
				protocol.writeInt(numBlocks);
				protocol.writeInt(10240L);
				protocol.sendBuffered();
				logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[27]));
				BlockIterator bi = AbstractFileSystem.openFileSystem(blockInfo).getBlockIterator();
				Stopwatch timer = new Stopwatch();
				Stopwatch iterateB = new Stopwatch();
				Stopwatch ReadDigests = new Stopwatch();
				timer.start();
				int bufferedBlocks = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				iterateB.start();
				// bi.next takes the previous index and returns the next block index; iteration
				// starts from -1 and ends when it returns -1.
				for (long bindex = -1L; (bindex = bi.next(bindex)) != -1L;) {
					iterateB.stop();
					this.signal.checkInterrupt();
					// The batch is flushed before adding an entry once it holds BLOCKS_PER_CHUNK -
					// 1 entries, so a full batch carries 10239 records.
					if((bufferedBlocks + 1) == BLOCKS_PER_CHUNK) {
						sendBlockBatch(baos, bufferedBlocks);
						bufferedBlocks = 0;
						baos.reset();
					}

					ReadDigests.start();
					byte[] rawDigestData = blockInfo.getDigest(bindex);
					ReadDigests.stop();
					// Blocks without a stored digest are left out of the batch but still counted
					// in numBlockDigests.
					if (rawDigestData != null) {

						// 4-byte blockIndex
						// N-byte digest
						byte[] blockIndexBytes = new byte[4];
						try {
							BinaryIO.putInt(blockIndexBytes,
									0, bindex);
						} catch (UtilException ex) {
						}

						// Each record is the 4-byte index written by BinaryIO followed by the raw
						// digest; the batch header gives the agent only the record count.
						baos.write(blockIndexBytes);
						baos.write(rawDigestData);
						++bufferedBlocks;
					}
					numBlockDigests++;
					iterateB.start();
				}
				
				iterateB.stop();
				// Sends the last, partial batch; sendBlockBatch returns at once when nothing is
				// buffered.
				sendBlockBatch(baos, bufferedBlocks);

				timer.stop();

				// The timing figures go to standard output, not to the task log.
				System.out.println(STRINGS[26] + timer.getElapsed()); 
				System.out.println( STRINGS[25] + iterateB.getElapsed() ); 
				System.out.println( STRINGS[22] + ReadDigests.getElapsed() ); 
				System.out.println( STRINGS[21] + ((double)numBlockDigests * 1000.0) / timer.getElapsed() ); 
			} finally {
				// blockInfo is closed even when a send fails.
				blockInfo.close();
				blockInfo = null;
			}
			agentSocket.writeInt(3790072127L);
			agentSocket.expectCommand(3790071281L);
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[23]));
			return;
		} catch (IOException ex) {
			throw new BlockStoreException(STRINGS[20], ex);
		}
	}
	
	/**
	 * Receives one payload and its checksum, repeating the whole exchange until the agent's
	 * 16-byte digest matches one computed here. Each round reads a command, a size and the raw
	 * data, sends an acknowledgement, then reads a framed reply holding the digest. On a match it
	 * acknowledges and returns the data; on a mismatch it asks for a resend. The agent's failure
	 * code, or any other unexpected command, throws.
	 */
	private byte[] receiveChecksummedData() throws ServerException {
		byte blockData[] = null;
		byte[] digest = new byte[16];
		for (;;) {
			Checksum checksum = new Checksum();
			agentSocket.expectCommand(3790072049L);
			long dataSize = agentSocket.readInt();
			// Sizes from 1 to Integer.MAX_VALUE are accepted; zero or a negative value throws,
			// which also keeps blockData[0] in the debug line below in range.
			if (dataSize <= 0 || dataSize > Integer.MAX_VALUE)
				throw new ServerException("Invalid data size " + dataSize);
			int blockSize = (int) dataSize;
			if (logger2.isDebugEnabled())
				logger2.debug((new StringBuilder()).append(
						STRINGS[80]).append(blockSize).append(
						STRINGS[2]).toString());
			blockData = new byte[blockSize];
			ByteBuffer readBuffer = ByteBuffer.wrap(blockData);
			agentSocket.readBuffer(readBuffer);
			if (logger2.isDebugEnabled()) {
				logger2.debug((new StringBuilder())
				.append(STRINGS[82]).append(blockData[0])
						.toString());
			}
			// The acknowledgement is sent after the raw data is read and before the framed digest
			// reply is received.
			agentSocket.writeInt(3790071281L);
			checksum.update(blockData, 0, blockSize);
			byte[] calcdDigest = checksum.digest();
			try {
				protocol.receive();
			} catch (CryptoException e1) {
				throw new ServerException(e1);
			}
			long command = protocol.readInt();
			if (command == 3790071283L)
				throw new ServerException(STRINGS[83]);
			if (command != 3790072050L)
				throw new ServerException(STRINGS[5] + command + STRINGS[2]);
			protocol.readFully(digest);
			if (Arrays.equals(digest, calcdDigest))
				agentSocket.writeInt(3790072051L);
			else {
				logger2.warn(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[81]));
				this.agentSocket.writeInt(3790072052L);
				continue;
			}
			break;
		}
		return blockData;
	}

	/**
	 * Receives one dump per MySQL instance after negotiation: a count frame, then for each
	 * instance a frame with a size and that many bytes. Each dump is written, after an
	 * IncrementalFileWriter header, into a file in the set directory named from the instance's
	 * file name. A bad count, a bad size or a crypto error throws; any other failure for one
	 * instance sets its flag to 1, is logged, and the loop moves on.
	 */
	private void receiveMysqlFiles() throws ServerException {
		ArchiveFile of = null;
		IncrementalFileWriter ow = null;
		try {
			this.protocol.receive();
			long numInstances = this.protocol.readInt();
			if (numInstances > this.mysqlIncrementals.size())
				throw new ServerException("Unexpected MySQL instance count " + numInstances);
			for(int i = 0; i < numInstances; ++i) {
				MYSQLIncremental mi = (MYSQLIncremental) this.mysqlIncrementals.get(i);
				this.protocol.receive();
				long dataSize = this.protocol.readInt();
				// The size must fit in what the current frame still holds; for example, a frame
				// with 4 bytes left after the size field allows a size of 0 to 4.
				if (dataSize < 0 || dataSize > this.protocol.available())
					throw new ServerException("Invalid data size " + dataSize);
				IncrementalData bfd = new IncrementalData(
						(int) dataSize);
				this.protocol.readFully(bfd.getBuffer());
		
				try {
					File dbtFile = null;
					try {
						File setDir = PartitionFileLayer.getSetDirectory(this.host, this.set, this.set.getStorageDisk(), true);
						try {
							dbtFile = new File(setDir, mi.getFileName()+STRINGS[31]);
						} catch (NullPointerException ex) {
							throw new ServerException(STRINGS[38], ex);
						}				
					} catch ( FileLayerException ex ) {
						logger2.error(new TaskLog4JMsg(run.getTaskRunID(), (new StringBuilder()).append(STRINGS[33]).append(this.host.getActiveSetID()).append(STRINGS[2]).toString()));
						logger2.error(new TaskLog4JMsg(run.getTaskRunID(), ex.getMessage()));
						throw ex;
					}
					try {
						try {
							of = new ArchiveFile(dbtFile, STRINGS[37], false);
							ow = new IncrementalFileWriter(of);
							ow.writeHeader(this.incremental.getSet().getSetID(), this.incremental.getIncrementalID(), this.incremental.getDevice().getDeviceType(), this.quota);
							if (logger2.isDebugEnabled())
								logger2.debug((new StringBuilder()).append(
										STRINGS[32]).append(
										ow.getSetID()).append(
										STRINGS[36]).append(ow.getIncrementalID())
										.append("").toString());
							if(null != ow) {
								ow.write(bfd, this.quota);
							}
						} catch (FileLayerException e) {
							String tmpMsg = e.getMessage();
							if (tmpMsg == null)
								tmpMsg = "";
							throw new ServerException((new StringBuilder()).append(STRINGS[35]).append(tmpMsg).toString(),
									e);
						}
					} finally {
						// The writer is closed before the archive file it wraps, and both are
						// closed even when writing fails.
						if (ow != null)
							ow.close();
						if (of != null)
							of.close();
					}
						
				} catch (Throwable ex2) {
					mi.setFlags(1);
					this.logger2.error(new TaskLog4JMsg(this.run.getTaskRunID(), STRINGS[39] + mi.getMysqlInstance().getDescription() + STRINGS[34] + ex2.getMessage()), ex2);
				}
			}
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
	}
	
	/**
	 * Appends to the buffered request the instance count and, for each instance, its user,
	 * password, socket type, port and socket path. Strings are sent as a length followed by bytes
	 * in the platform default charset. The port goes as decimal text, so 3306 is sent as length 4
	 * followed by the four digit bytes. Nothing is flushed here; negotiateBackup sends the buffer.
	 */
	private void sendMysqlInstances() throws ServerException {
		if (this.mysqlIncrementals.size() > 0) {
			this.logger2.info((new StringBuilder()).append(STRINGS[15]).append(this.mysqlIncrementals.size()).append(STRINGS[14]).toString());
		}
		this.protocol.writeInt(this.mysqlIncrementals.size());
		for (int i = 0; i < this.mysqlIncrementals.size(); ++i) {
			logger2.info(STRINGS[16]);
			MYSQLInstance m = ((MYSQLIncremental) this.mysqlIncrementals.get(i)).getMysqlInstance();
			protocol.writeInt(m.getMysqlUser().getBytes().length);
			protocol.write(m.getMysqlUser().getBytes());
			protocol.writeInt(m.getMysqlPass().getBytes().length);
			protocol.write(m.getMysqlPass().getBytes());
			protocol.writeInt(m.getSocketType());
			protocol.writeInt(Integer.toString(m.getMysqlPort()).length());
			protocol.write(Integer.toString(m.getMysqlPort()).getBytes());
			protocol.writeInt(m.getMysqlSocket().getBytes().length);
			protocol.write(m.getMysqlSocket().getBytes());
		}
	}

	/**
	 * Builds and sends the backup request, checks the agent's single-int reply, receives MySQL
	 * dumps when supported, and serves at most one digest request for non-seed backups. It then
	 * reads the transfer parameters, setting threadCount, blockSize, blockCount and possibly
	 * mountPoint. Finally it saves the partition's size and mount point and reports setup
	 * progress.
	 */
	private void negotiateBackup(Partition p, BlockStore2 blockStore) throws ServerException, InterruptedException, BlockStoreException {
		boolean needToSendBlocks = false;
		byte[] incrementalHeader = null;
		boolean readIncrHeaderOkay = true;
		signal.checkInterrupt();
		protocol.clearBuffer();
		protocol.writeInt(3790072046L);
		protocol.writeInt(incremental.getIncrementalCount());
		protocol.writeInt(incremental.getDevice().getDevicePath().getBytes().length);
		protocol.write(incremental.getDevice().getDevicePath().getBytes());
		protocol.writeInt(incremental.getSet().getCompressionType());
		protocol.writeInt(incremental.getSet().getCompressionLevel());
		protocol.writeInt(incremental.getSet().getEncryptionType());
		protocol.writeInt(0L);
		protocol.writeInt(0L);
		// The 56-byte header slot carries the stored header for a non-seed incremental when it can
		// be read. A seed, or a read failure (which is only logged), sends 56 zero bytes instead.
		if (incremental.isSeed() == false) {
			try {
				incrementalHeader = PartitionFileLayer.readIncrementalHeader(this.incremental);
			} catch (FileLayerException ex) {
				readIncrHeaderOkay = false;
				logger2.info((new StringBuilder()).append(STRINGS[12]).append(ex.getMessage()).toString());
			}
		} else {
			readIncrHeaderOkay = false;
		}
		if (readIncrHeaderOkay) {
			protocol.write(incrementalHeader);
		} else {
			protocol.write(new byte[56]);
		}
		
		// Linux hosts whose agents report the checked version also get the file system type, and
		// with a later version the MySQL instance list.
		if (agentSocket.supportsVersion(65548L)  && agentSocket.getHost().isLinuxHost() ) {
			protocol.writeInt(p.getFSType());
		}

		if (agentSocket.supportsVersion(65546L)
				&& agentSocket.getHost().isLinuxHost()) {
			sendMysqlInstances();
		}

		this.protocol.sendBuffered();

		signal.checkInterrupt();
		try {
			this.protocol.receive();
		} catch (CryptoException e) {
			throw new ServerException(e);
		}
		signal.checkInterrupt();
		// The first reply must be exactly one 4-byte int. Two specific codes are rejections with
		// their own messages, and anything other than the acknowledgement throws.
		if (protocol.available() != 4)
			throw new ServerException(STRINGS[13]);
		long command = protocol.readInt();
		if (command == 3790071286L) {
			throw new ServerException(STRINGS[1]);
		}
		if (command == 3790071280L) {
			throw new ServerException(STRINGS[9]);
		}
		if (command != 3790071281L) {
			throw new ServerException((new StringBuilder()).append(STRINGS[5]).append(command).append(STRINGS[2]).toString());
		}
		
		if (agentSocket.supportsVersion(65547L)
				&& agentSocket.getHost().isLinuxHost()) {
			receiveMysqlFiles();
		}
			
			
		// The agent may ask once for block digests before it sends parameters. A request for a
		// seed, or a second request, throws; the first command that is not a request ends the
		// loop.
		do {
			try {
				this.protocol.receive();
			} catch (CryptoException e) {
				throw new ServerException(e);
			}
			command = protocol.readInt();
			if (command == 3790071283L)
				throw new ServerException(STRINGS[7]);
			if (command != 3790072126L)
				break;
			if (this.incremental.isSeed())
				throw new ServerException(STRINGS[8]);
			if (needToSendBlocks == true)
				throw new ServerException(STRINGS[4]);
			sendBlocks(blockStore);
			needToSendBlocks = true;
		} while (true);

		// The parameter command carries the thread count, block size and block count. Example:
		// 4096-byte blocks and 262,144 blocks give a volume size of 1,073,741,824 bytes, saved on
		// the partition.
		if (command == 3790072047L) {
			signal.checkInterrupt();
			threadCount = (int) protocol.readInt();
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[6] + threadCount
					+ STRINGS[3]));
			blockSize = (int) protocol.readInt();
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[0] + blockSize
					+ STRINGS[2]));
			blockCount = protocol.readInt();
			logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[10] + blockCount
					+ STRINGS[3]));
			long volumeSize = (long) blockSize * blockCount;
			p.setSize(volumeSize);
			if (agentSocket.supportsVersion(65542L)) {
				mountPoint = protocol.readString();
				logger2.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[11] + mountPoint + STRINGS[2]));
				p.setDeviceMountPoint(mountPoint);
			}
			p.save();
			agentSocket.writeInt(3790071281L);
			signal.checkInterrupt();
			// Example: base 50 and share 25 give 51.25, which is reported as 51.
			double progressFraction = progressBase + (double) partitionShare
					* SETUP_PROGRESS_FRACTION;
			updateProgress((int) progressFraction);
		} else {
			throw new ServerException((new StringBuilder()).append(STRINGS[5]).append(command).append(STRINGS[2]).toString());
		}
	}
}
