/*
 * Runs a block-level backup of each requested partition of a host by driving a remote agent over
 * an AgentSocket and its ProtocolStream. doWork loads the host's active set, filters the
 * partitions, creates and saves an Incremental for each one, and calls backupPartition.
 * backupPartition runs performHandshake, which for non-seed images may call transmitBlocks and
 * sendBlockBatch to send the previous image's block ids and digests, and may call
 * writeMysqlConfigFiles. It then takes blocks from a NetProducer thread through a
 * ProducerConsumerQueue and writes them into the record layer and journal, then applies the dirty
 * bitmap through processBlock. Fields such as agentSocket, agentProtocol, incremental,
 * lastIncremental, streamCount, blockSize, blockCount and mysqlIncrementals are set by earlier
 * steps and read by later ones, so this call order must be kept.
 */
package com.dalralin.backup.server.task.worker;

import com.dalralin.backup.server.filelayer.Block;
import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.CorruptBlockException;
import com.dalralin.backup.server.filelayer.DebugDumper;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.archive.BlockBuffer;
import com.dalralin.backup.server.filelayer.archive.IncrementalFileWriter;
import com.dalralin.backup.server.filelayer.bitmap.BlockRecordLayer;
import com.dalralin.backup.server.filelayer.bitmap.RankBitmap;
import com.dalralin.backup.server.filelayer.bitmap.RecordCursor;
import com.dalralin.backup.server.filelayer.bitmap.RecordHandler;
import com.dalralin.backup.server.filelayer.chain.BlockEntry;
import com.dalralin.backup.server.filelayer.chain.ChainHandler;
import com.dalralin.backup.server.filelayer.chain.InodeCache;
import com.dalralin.backup.server.filelayer.chain.PageAddress;
import com.dalralin.backup.server.filelayer.journal.BlockJournal;
import com.dalralin.backup.server.filelayer.partition.FileLayerManager;
import com.dalralin.backup.server.filelayer.partition.PartitionFileLayer;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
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
import com.dalralin.backup.server.task.worker.purge.MysqlPurger;
import com.dalralin.backup.server.xml.XmlDocument;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.Checksum;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.ServerException;
import com.dalralin.util.UtilException;
import com.dalralin.util.crypto.CryptoException;
import com.dalralin.util.key.Feature;
import com.dalralin.util.key.KeyException;
import com.dalralin.util.om.Records;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PartitionBackupWorker extends TaskWorker {

	private static Logger log = Logger.getLogger(PartitionBackupWorker.class.getName());
	
	/**
	 * Capacity of blockRecords, and the batch size announced to the agent in transmitBlocks; a
	 * batch is flushed when mapIndex + 1 reaches this value, so one batch carries at most 10239
	 * entries.
	 */
	public static final int BLOCK_BATCH_SIZE = 10240;
	/**
	 * Number of times sendBlockBatch sends one batch before it gives up.
	 */
	public static final int RETRY_COUNT = 3;
	/**
	 * Share of a partition's progress slice reached after the handshake; with a 50-point slice and
	 * base 50, progress becomes (int)(50 + 2.5) = 52.
	 */
	public static final double SETUP_PROGRESS_SHARE = 0.05;
	/**
	 * Share of a partition's slice reached when block transfer starts; the remaining 1 - (0.05 +
	 * 0.1) = 0.85 of the slice is spread over the block numbers during transfer.
	 */
	public static final double SEND_PROGRESS_SHARE = 0.1;
	public static final double FINAL_PROGRESS_SHARE = 0.05;
	/**
	 * Progress is recomputed every 20 consumed blocks, and only if the current block number is
	 * past the last one reported.
	 */
	public static final int PROGRESS_UPDATE_INTERVAL = 20;
	
	/**
	 * Holds partition id Strings; doWork casts each element to String.
	 */
	protected Vector partitionIds;
	protected QuotaTracker quotaManager;
	protected AgentSocket agentSocket;
	protected ProtocolStream agentProtocol;
	protected Host host;
	protected Set backupSet;
	protected Incremental incremental;
	protected Incremental lastIncremental;
	/**
	 * streamCount, blockSize and blockCount are filled from the agent's final handshake message
	 * and are only valid after performHandshake returns.
	 */
	protected int streamCount;
	protected int blockSize;
	protected long blockCount;
	protected String mountPoint = null;
	/**
	 * Batch payload buffer of 20 bytes per entry, a 4-byte id followed by a 16-byte digest, so
	 * 10240 entries need 204800 bytes.
	 */
	protected byte[] dataBuffer;
	protected ByteBuffer dataByteBuffer;
	/**
	 * Reused entry objects that transmitBlocks copies into and sendBlockBatch serializes, so no
	 * objects are allocated per block.
	 */
	protected BlockEntry[] blockRecords;
	/**
	 * Shared by sendBlockBatch and receiveVerifiedData; each of them resets it before use, so the
	 * two must not run at the same time.
	 */
	protected Checksum digest;
	protected ByteBuffer digestBuffer;
	/**
	 * Receives the 16-byte batch digest; digestBuffer wraps the same array, so whatever digest
	 * writes here is what gets sent.
	 */
	protected byte[] digestBytes;
	/**
	 * Integer share of 100 per partition, so 3 partitions get 33 each and the total progress tops
	 * out at 99.
	 */
	protected int partitionProgressShare;
	protected int progressBase;
	protected long lastProgressBlock;
	protected int progressCounter;
	protected IncrementalGroup incrementalGroup;
	/**
	 * Filled by createMysqlIncrementals in instance order; the agent's per-instance statuses and
	 * config sections are read by index into this list, so that order must be kept.
	 */
	protected transient List mysqlIncrementals;
	/**
	 * Static, so the warning throttle is shared by every instance; the constructor resets both
	 * fields.
	 */
	protected static long missingBlockWarnings = 0;
	protected static boolean missingBlockWarningLogged = false;
	private static final String[] strings;
	
	// the string table is stored XOR-encoded and decoded once when the class loads
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		// The decoded table keeps the same length and index positions as the encoded one, so
		// strings[i] is always the decoded form of entry i.
		strings = new String[encoded.length];
		for(int index = 0; index < encoded.length; index++)
			strings[index] = decode(encoded[index]);
	}
	
	/**
	 * XORs each character with one of five keys, picked by its position modulo 5, so the index 0
	 * and index 5 characters use the same key; applying it twice gives back the input.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for(int index = 0; index < chars.length; index++) {
			int key;
			switch(index % 5) {
				case 0:
					key = 98;
					break;
				case 1:
					key = 28;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 41;
					break;
				default:
					key = 49;
					break;
			}
			chars[index] = (char)(chars[index] ^ key);
		}
		// Interning makes each decoded message share one String instance with any equal literal.
		return new String(chars).intern();
	}
	
	/**
	 * Resets the static missing-block throttle, allocates the batch and digest buffers sized from
	 * BLOCK_BATCH_SIZE, and fills blockRecords so transmitBlocks can copy into existing objects.
	 */
	public PartitionBackupWorker(final TaskSignal signal, final TaskRun run, final Vector partitionIds, final IncrementalGroup incrementalGroup) {
		super(signal, run);
		missingBlockWarnings = 0L;
		missingBlockWarningLogged = false;
		this.incrementalGroup = incrementalGroup;
		this.partitionIds = partitionIds;
		digest = new Checksum();
		digestBytes = new byte[16];
		digestBuffer = ByteBuffer.wrap(digestBytes);
		blockRecords = new BlockEntry[BLOCK_BATCH_SIZE];
		dataBuffer = new byte[BLOCK_BATCH_SIZE * 20];
		dataByteBuffer = ByteBuffer.wrap(dataBuffer);
		initRecords();
	}
	
	@Override
	public void doWork() throws DirtyException, ServerException, InterruptedException {
		try {
			host = run.getHost();
			signal.checkInterrupt();
			try {
				// Both lookup failures, a lookup error or a missing set, are logged against this
				// task run and turned into a ServerException that ends the whole run.
				backupSet = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK( host.getActiveSetID(), host );
			} catch (OMException e) {
				final ServerException e2 = new ServerException(strings[99], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), e2.getMessage()));
				throw e2;
			} catch (OMNotFoundException e) {
				ServerException e2 = new ServerException(strings[96] + host.getActiveSetID() + strings[91], e);
				log.error(new TaskLog4JMsg(run.getTaskRunID(), e2.getMessage()));
				throw e2;
			}
			
			// One tracker per run, shared by every partition's file layer, chain and journal and
			// closed in the finally block below.
			quotaManager = new QuotaTracker(signal, backupSet);
			signal.checkInterrupt();
			
			// backup partitions
			partitionProgressShare = 100 / partitionIds.size();
			int partitionProgressIndex = 0;
			Iterator iterator = partitionIds.iterator();
			do {
				if(!iterator.hasNext())
					break;
				final String partitionId = (String)iterator.next();
				Partition partition;
				try {
					signal.checkInterrupt();
					try {
						partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK( partitionId,  host );
					} catch (OMException e) {
						throw new ServerException( strings[85] + partitionId + strings[8], e );
					} catch (OMNotFoundException e) {
						// A partition that no longer exists is skipped without advancing
						// partitionProgressIndex, so the next partition takes over its progress
						// slot.
						log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[101] + partitionId + strings[88]));
						continue;
					}
					
					// Unsupported, disabled and non-backupable partitions are skipped but still
					// advance the progress index, so their share of progress is left unused.
					if(partition.isUnknownUnsupportedType()) {
						log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[92] + partition.getDevicePath() + strings[8]));
						partitionProgressIndex++;
						continue;
					}
					if(!partition.isEnabled() || !partition.isBackupable()) {
						// A partition that is enabled but not backupable gets one warning; a
						// disabled partition gets a different one.
						if(!partition.isBackupable() && partition.isEnabled())
							log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[84] + partition.getDevicePath() + strings[8]));
						else if(!partition.isEnabled())
							log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[86] + partition.getDevicePath() + strings[8]));
						partitionProgressIndex++;
						continue;
					}
					
					incremental = new Incremental( backupSet, partition, incrementalGroup );
					incremental.setScheduledTask( run.getScheduledTask() );
					
					// An incremental backup needs the set's last incremental for this partition to
					// be finished, since its records are the base for this one; otherwise the
					// whole run stops.
					if(!incremental.isSeed()) {
						lastIncremental = partition.getLastIncrementalForSet( backupSet );
						if(!lastIncremental.isIncrementalFinished()) {
							throw new ServerException(strings[90] + partitionId + strings[89]);
						}
					}
					
					signal.checkInterrupt();
					
					// Saved before the transfer so it has the id that backupPartition writes as
					// the owner of each new block entry.
					incremental.save();
					progressBase = partitionProgressShare * partitionProgressIndex;
					log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[87] + partition.getDevicePath() + strings[98] + backupSet.getSetID() + strings[97] + incremental.getIncrementalID() + strings[8]));
					
					// InvalidArgumentException is wrapped so that doWork only throws its declared
					// exception types; anything else is rethrown unchanged.
					try {
						backupPartition( partition );
					} catch (InvalidArgumentException e) {
						throw new ServerException(e);
					} catch (Throwable e) {
						throw e;
					}
					
					log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[100] + partition.getDevicePath() + strings[98] + backupSet.getSetID() + strings[97] + incremental.getIncrementalID() + strings[8]));
					try {
						// The incremental is marked finished and saved a second time, after
						// backupPartition has returned normally.
						incremental.setIncrementalFinished(true);
						incremental.save();
						// Each MySQL incremental whose agent-reported status is 0 gets flag 1 and
						// is saved. Any other status sets bit 0x10 on the run state unless that
						// state is -1, logs an error and purges that incremental's data; a purge
						// failure is only logged, so the loop goes on.
						for(int k = 0; k < mysqlIncrementals.size(); k++) {
							if( ((MYSQLIncremental)mysqlIncrementals.get(k)).getStatus() == 0L ) {
								((MYSQLIncremental)mysqlIncrementals.get(k)).setFlags(1);
								((MYSQLIncremental)mysqlIncrementals.get(k)).save();
								continue;
							}
							if( run.getRunState() != -1 )
								run.setRunState( run.getRunState() | 0x10 );
							log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[93] + ((MYSQLIncremental)mysqlIncrementals.get(k)).getMysqlInstance().getDescription() + ""));
							try {
								File f = PartitionFileLayer.getSetDirectory( host, backupSet, backupSet.getStorageDisk(), true );
								MysqlPurger.purge(signal, run, backupSet, f, (MYSQLIncremental)mysqlIncrementals.get(k), quotaManager);
							} catch(Throwable e) {
								log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[103]));
							}
						}

					} catch (OMException e) {
						throw new ServerException(strings[94], e);
					}
				} catch(InterruptedException e) {
					throw e;
				}
				// Only reached after a partition completes, so each backed-up partition moves the
				// next progress base up by one share.
				partitionProgressIndex++;
			} while(true);
		} 
		
		catch (DirtyException e) {
			if(log.isDebugEnabled())
				log.debug(strings[95]);
			throw e;
		} 
		catch (ServerException e) {
			if(log.isDebugEnabled())
				log.debug(strings[102]);
			// If the socket is still open, one more command is written to the agent before the
			// exception is rethrown; a failure of that write is ignored so the original exception
			// is kept.
			if(agentSocket != null)
				try {
					agentSocket.writeInt( 0xE1E7E5F3L );
				} catch (ServerException e2) {}
			throw e;
		} 
		
		finally {
			// Runs on success and on every failure, so the quota tracker is closed and the agent
			// connection dropped exactly once per run.
			if(quotaManager != null)
				quotaManager.close();
			if(agentSocket != null)
				agentSocket.disconnect();
		}
	}
	
	/**
	 * Handles one block flagged in the dirty bitmap. If the previous image has a record for the
	 * block, that record is read into record and carried forward; otherwise a fresh entry owned by
	 * the current incremental is encoded into it. Either way the record is then written at the
	 * block's number in the current layer.
	 */
	private void processBlock(Partition partition, Block block, RecordHandler record, ChainHandler chain, BlockRecordLayer current, BlockRecordLayer previous) throws ServerException {
		if( previous == null || !previous.readRecord(block.getNumber(), record )) {
			// File-system type 4 suppresses these warnings. Otherwise the first 100 missing blocks
			// are each logged; after that one summary is logged whenever the count is a multiple
			// of 5000 (5000, 10000, ...), until the count reaches 4200000. One final notice is
			// then logged once and the counter stops increasing.
			if( previous != null && partition.getFSType() != 4 ) {
				if( missingBlockWarnings < 100L  ) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[83] + block.getNumber() + strings[81]).toString());
					missingBlockWarnings++;
				} else if( missingBlockWarnings >= 100L && missingBlockWarnings < 4200000L ) {
					if( missingBlockWarnings % 5000L == 0L )
						log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[80]).toString());
					missingBlockWarnings++;
				} else if( missingBlockWarnings >= 4200000L && !missingBlockWarningLogged ) {
					log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[82]).toString());
					missingBlockWarningLogged = true;
				}
			}
			// normalize is called before chain.encode, so the encoded record is built from the
			// normalized entry.
			BlockEntry blockEntry = new BlockEntry();
			blockEntry.setBlock(block.getNumber());
			blockEntry.setOwner(incremental.getIncrementalID());
			blockEntry.normalize();
			chain.encode(record, blockEntry);
		}
		current.writeRecord(block.getNumber(), record);
	}
	
	/**
	 * Always replaces mysqlIncrementals with a new list, empty if no instances apply, so later
	 * code can iterate it safely. Instances are only fetched when the host enables the MySQL
	 * module and the key check reports the module as enabled. A missing result leaves the list
	 * empty, and a lookup error is logged at info level.
	 */
	private void createMysqlIncrementals(Partition partition) throws OMException, ServerException {
		Records instances = null;
		mysqlIncrementals = new Vector();
		try {
			if( host.isMySQLBackupModuleEnabled() && KeyCheckClientFactory.getKeyCheckClient().isModuleEnabled( 0xECEBE6EAL )) {
				instances = PeerClientFactory.getPeerClientFactory().getMYSQLInstancePeerClient().doGetAllHostPartitionPath(host, partition, 0, 2147483647);
			}
			if( instances != null && !instances.isEmpty() )
				if( !host.isMySQLBackupModuleEnabled() ) {
					log.warn(Feature.featureToString( 0xECEBE6EAL ) + strings[3]);
					instances = null;
				}
		} catch (KeyException e) {
			// A key check failure ends the backup, while the lookup failures below only skip MySQL
			// handling.
			throw new ServerException(strings[2]);
		} catch (OMNotFoundException e) {
		} catch (OMException e) {
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[0]));
		}
		if( instances == null )
			return;
		Iterator iterator = instances.iterator();
		do {
			if( !iterator.hasNext() )
				break;
			MYSQLInstance instance = (MYSQLInstance)iterator.next();
			// Disabled instances are logged and left out, so list indexes count only enabled
			// instances.
			if( instance.isDisabled() ) {
				log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[1] + instance.getDescription() + ""));
				continue;
			}
			MYSQLIncremental mysqlIncremental = new MYSQLIncremental( instance, incremental );
			mysqlIncrementals.add(mysqlIncremental);
			// Each MySQL incremental is saved as soon as it is created, before the agent is
			// contacted.
			mysqlIncremental.save();
		} while(true);
	}
	
	/**
	 * For a non-seed image, the existing layer, chain, journal and previous records are opened
	 * before the handshake because transmitBlocks needs them. For a seed image, the layer is
	 * created only after the handshake has supplied blockSize. Blocks are then consumed from the
	 * producer, and the dirty bitmap is applied last. Every resource is released in the finally
	 * block.
	 */
	private void backupPartition(Partition partition) throws DirtyException, ServerException, InterruptedException, InvalidArgumentException {
		PartitionFileLayer layer = null;
		ChainHandler chain = null;
		BlockJournal journal = null;
		BlockRecordLayer currentStorage = null;
		BlockRecordLayer previousStorage = null;
		long poolWaitTime = 0;
		RecordHandler outRecord = new RecordHandler();
		long startTime = System.currentTimeMillis();
		NetProducer producer = null;
		GenericObjectPool pool = null;
		ProducerConsumerQueue queue = null;
		long producerStartTime;
		long bytesWrittenStart;
		long bytesWrittenEnd;
		long producerEndTime;
		
		signal.checkInterrupt();
		
		createMysqlIncrementals( partition );
		
		signal.checkInterrupt();
		int numSent = 0;
		int numZero = 0;
		byte blockMetadatas[] = null;
		
		try {
			if(!incremental.isSeed()) { // for base-line(seed) images, there is no previous image
				layer = FileLayerManager.getInstance().openLayer( host, backupSet, partition, true );
				chain = new ChainHandler(layer, quotaManager);
				journal = new BlockJournal(layer, quotaManager);
				previousStorage = layer.getWriter().openPrevious( lastIncremental );
			}
			try {
				agentSocket = new AgentSocket(run.getTask(), host);
			} catch (CryptoException e) {
				throw new ServerException( e );
			}
			agentProtocol = new ProtocolStream( agentSocket );
			signal.checkInterrupt();
			// perform the handshake with the agent
			performHandshake( partition, chain, previousStorage );
			
			if( log.isDebugEnabled() )
				log.debug(strings[49]);
			
			// The first verified payload from the agent is the block metadata, passed whole to
			// appendRecords.
			blockMetadatas = receiveVerifiedData();
			signal.checkInterrupt();
			
			if( incremental.isSeed() )
				layer = FileLayerManager.getInstance().createLayer(host, backupSet, partition, backupSet.getEncryptionType(), backupSet.getCompressionType(), null, blockSize, true, quotaManager);
			assert layer != null : strings[57];
			try {
				// blockCount comes from the handshake, so the new record layer is sized to the
				// partition as the agent reported it.
				currentStorage = layer.getWriter().appendRecords( incremental, blockCount, blockMetadatas, blockMetadatas.length, quotaManager );
			} catch (UtilException e1) {
				throw new ServerException( e1 );
			}
			if( log.isDebugEnabled())
				log.debug(strings[68] + currentStorage.getOwner() + strings[8]);
			signal.checkInterrupt();
			if( incremental.isSeed() ) {
				chain = new ChainHandler(layer, quotaManager);
				journal = new BlockJournal(layer, quotaManager);
			}
			
			if( log.isDebugEnabled() )
				journal.dumpState();
				
			// Queue capacity is streamCount times an integer system property that defaults to 5;
			// with 4 streams that gives 20, a pool of at most 20 idle and 22 active blocks, and at
			// least 2 idle.
			final int numCore = streamCount * java.lang.Integer.getInteger(strings[54], 5);
			queue = new ProducerConsumerQueue(numCore);
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[43] + numCore + strings[41]).toString());
			pool = new GenericObjectPool(new ProducerConsumerBlockFactory(journal.getLayer().getEntryCount(), backupSet.getEncryptionType()));
			// In commons-pool, action 1 is WHEN_EXHAUSTED_BLOCK, so the producer waits for a block
			// to be returned when all are in use.
			pool.setWhenExhaustedAction((byte)1);
			pool.setMinIdle(2);
			pool.setMaxIdle(numCore);
			pool.setMaxActive(numCore + 2);
			producer = new NetProducer(queue, pool, signal, run, agentSocket, agentProtocol, journal.getLayer().getEntryCount(), streamCount, backupSet.getEncryptionType());
			producer.setName(strings[47]  + layer.getHost().getHostName()  + strings[56] + incremental.getIncrementalID() + "");
			producerStartTime = System.currentTimeMillis();
			// The socket's read counter is sampled before the producer starts, so only bytes read
			// during the transfer count toward the rate.
			bytesWrittenStart = agentSocket.getBytesRead();
			producer.start();
			BlockEntry blockEntry = new BlockEntry();
			RecordHandler inRecord = new RecordHandler();
			PageAddress address = new PageAddress();
			double startProgress = progressBase + (partitionProgressShare * SEND_PROGRESS_SHARE);
			updateProgress( (int)startProgress );
			progressCounter = 0;
			lastProgressBlock = 0L;
			long cur = 0L;
			// Consumer loop: it polls in 500 ms slices so interrupts are checked between polls,
			// and adds the time spent waiting to poolWaitTime. It ends when the queue reports that
			// the consumer should stop.
			do {
				if( queue.consumerShouldStop() )
					break;
				Block block = null;
				long lockWaitTimeStart = System.currentTimeMillis();
				do {
					if(queue.consumerShouldStop() || block != null)
						break;
					signal.checkInterrupt();
					try {
						block = (Block)queue.poll( 500L );
					} catch (InterruptedException interruptedexception) {}
				} while(true);
				long lockWaitTimeEnd = System.currentTimeMillis();
				poolWaitTime += lockWaitTimeEnd - lockWaitTimeStart;
				if(block != null) {
					try {
						inRecord.reset();
						address.reset();
						// An end-marker block reaching the consumer is treated as an error.
						if(block.isEnd())
							throw new FileLayerException(strings[55]);
						block.fillEntry(blockEntry);
						blockEntry.setOwner(incremental.getIncrementalID());
						chain.encode(inRecord, blockEntry);
						if(log.isTraceEnabled())
							log.trace(strings[42] + block.getNumber() + strings[53] + inRecord.owner + strings[73] + inRecord.index + "");
						// inRecord is rewound against outRecord before each use and compared with
						// it afterwards, so writeRecord and appendEntry must leave the record
						// matching that state; otherwise the block fails.
						inRecord.rewind(outRecord);
						currentStorage.writeRecord(block.getNumber(), inRecord);
						if(!inRecord.matches(outRecord))
							throw new FileLayerException(strings[66]);
						inRecord.rewind(outRecord);
						// Any appendEntry result other than 1 fails the backup; on success address
						// holds where the data went, and it is encoded into the record next.
						int result = journal.appendEntry(address, inRecord, block.getData(), block.getOffset(), block.getSize());
						if(result != 1)
							throw new ServerException(strings[61] + result);
						if(!inRecord.matches(outRecord))
							throw new FileLayerException(strings[62]);
						chain.encode(inRecord, address);
						if(log.isTraceEnabled())
							log.trace(strings[63] + block.getNumber() + strings[8]);
						numSent++;
						progressCounter++;
						if(progressCounter == PROGRESS_UPDATE_INTERVAL && block.getNumber() > lastProgressBlock) {
							lastProgressBlock = block.getNumber();
							double stopProgress = progressBase + (partitionProgressShare * SEND_PROGRESS_SHARE);
							// Example: share 50, base 50, block 500 of 1000 gives 55 + 0.5 × 42.5
							// = 76.25, reported as 76.
							double quantum = (double)lastProgressBlock / blockCount * (partitionProgressShare - partitionProgressShare * (SETUP_PROGRESS_SHARE + SEND_PROGRESS_SHARE));
							updateProgress( (int)(stopProgress + quantum) );
							progressCounter = 0;
						}
					} finally {
						// The block goes back to the pool even when processing fails, so the
						// producer is not left waiting on an exhausted pool.
						try {
							pool.returnObject(block);
							block = null;
						} catch (Throwable e) {
							log.error(strings[52], e);
						}
					}
				}
			} while(true);
			// Waits for the producer in 500 ms joins, checking for interrupts between them, then
			// rethrows any error the producer recorded.
			do {
				if(!producer.isAlive())
					break;
				signal.checkInterrupt();
				try {
					producer.join( 500L );
				} catch (InterruptedException interruptedexception1) {}
			} while(true);
			producer.throwExceptionIfError();
			bytesWrittenEnd = agentSocket.getBytesRead();
			producerEndTime = System.currentTimeMillis();
			signal.checkInterrupt();
			if(log.isDebugEnabled())
				log.debug(strings[67]);
			// read the incremental header data
			byte dirtyData[] = new byte[56];
			agentProtocol.readFully( dirtyData );
			PartitionFileLayer.writeIncrementalHeader(incremental, dirtyData);
			// wait for response containing dirty bitmap
			byte dirtyMap[] = receiveVerifiedData();
			if(agentSocket.supportsVersion(0x1000AL) && agentSocket.getHost().isLinuxHost()) {
				try {
					agentProtocol.receive();
				} catch (CryptoException e) {
					throw new ServerException( e );
				}
				// The agent sends one status per MySQL instance, stored by index into
				// mysqlIncrementals in the order the instances were sent.
				long mysqlCount = agentProtocol.readInt();
				for(int i = 0; (long)i < mysqlCount; i++)
					((MYSQLIncremental)mysqlIncrementals.get(i)).setStatus( agentProtocol.readInt() );
			}
			if(agentSocket.supportsVersion(0x10003L))
				agentSocket.expectCommand( 0xE1E7E8F5L );
			agentSocket.disconnect();
			// Cleared after a normal disconnect so the finally block does not disconnect again.
			agentSocket = null;
			RankBitmap bmap;
			try {
				bmap = new RankBitmap((int)blockCount);
			} catch (UtilException e) {
				throw new ServerException( e );
			}
			bmap.loadBytes(dirtyMap, dirtyMap.length);
			// One Block object, without data, is reused for every set bit; only its index changes
			// between calls.
			Block block = new Block();
			block.last = true;
			block.type = 0;
			block.compressed = false;
			block.data = null;
			for(int blockIndex = 0; (long)blockIndex < blockCount; blockIndex++) {
				if(!bmap.isSet( blockIndex ))
					continue;
				block.index = blockIndex;
				processBlock(partition, block, inRecord, chain, currentStorage, previousStorage);
				// numZero counts the blocks handled through the dirty bitmap, not blocks received.
				numZero++;
			}
			if(log.isDebugEnabled())
				DebugDumper.dump( journal.getDump(), log, 50);
			// The current records are saved only on the success path; on failure they are just
			// released below.
			currentStorage.save();
		} finally {
			// Cleanup order: stop the queue so the producer ends, drop the socket, close the pool,
			// chain and journal, release both record layers, then close the layer. Each failure is
			// logged so the later steps still run.
			if(queue != null)
				queue.setMustStop( true );
			if(agentSocket != null) {
				try {
					agentSocket.disconnect();
				} catch (Throwable e) {
					log.error(strings[44], e);
				}
				agentSocket = null;
			}
			if(pool != null) {
				try {
					pool.close();
				} catch (Throwable e) {
					log.error(strings[74], e);
				}
				pool = null;
			}
			if(chain != null) {
				try {
					chain.close();
				} catch (Throwable e) {
					log.error(strings[71], e);
				}
				chain = null;
			}
			if(journal != null) {
				try {
					journal.close();
				} catch (Throwable e) {
					log.error(strings[64], e);
				}
				journal = null;
			}
			if(currentStorage != null && layer != null) {
				try {
					layer.getWriter().release( currentStorage );
				} catch (Throwable e) {
					log.error(strings[48], e);
				}
				currentStorage = null;
			}
			// Previous records exist only for non-seed images.
			if(!incremental.isSeed() && previousStorage != null && layer != null) {
				try {
					layer.getWriter().release( previousStorage );
				} catch (Throwable e) {
					log.error(strings[70], e);
				}
				previousStorage = null;
			}
			if(layer != null) {
				try {
					FileLayerManager.getInstance().closeLayer( layer );
				} catch (Throwable e) {
					log.error(strings[60], e);
				}
				layer = null;
			}
		}
		incremental.setDirtyBytes( producer.getTotalBytesOfBlockDataRead() );
		incremental.setIncrementalFinished( true );
		long endTime = System.currentTimeMillis();
		long totalRunTime = endTime - startTime;
		// Zero durations are raised to 1 ms so the rate divisions below never divide by zero.
		if( totalRunTime == 0L )
			totalRunTime = 1L;
		long producerTotalTime = producerEndTime - producerStartTime;
		if(producerTotalTime == 0L)
			producerTotalTime = 1L;
		long totalBytesWritten = bytesWrittenEnd - bytesWrittenStart;
		// Example: 10,000,000 bytes over 2000 ms gives 10,000,000 / 2.0 = 5,000,000 bytes per
		// second.
		double bytesPerSecond = (double)totalBytesWritten / ((double)producerTotalTime / 1000D);
		double blocksPerSecond = producer.getBlocksPerSecond();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[46] + numSent + strings[72] + numZero + strings[8]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[59] + Quota.getFriendlyString( producer.getTotalBytesOfBlockDataRead() ) + strings[65]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[58] + poolWaitTime + strings[50]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[45] + producer.getQueueWaitTime() + strings[50]));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[69] + Quota.getFriendlyBPSString(bytesPerSecond) + ""));
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[51] + Quota.getFriendlyBlockPerSecondString(blocksPerSecond) + ""));
	}
	
	/**
	 * Called once from the constructor; transmitBlocks copies into these objects instead of
	 * replacing them.
	 */
	private void initRecords() {
		for(int i = 0; i < BLOCK_BATCH_SIZE; i++)
			blockRecords[i] = new BlockEntry();
	}
	
	/**
	 * Serializes the first mapIndex entries as a 4-byte id plus a 16-byte digest each, so 3
	 * entries take 60 bytes, then computes a 16-byte digest of the payload. The count and payload
	 * are then sent, each time followed by the digest, until the agent accepts, up to RETRY_COUNT
	 * attempts. An empty batch sends nothing and returns 0. The return value is the entry count,
	 * which transmitBlocks sums for its final check.
	 */
	private int sendBlockBatch(int mapIndex) throws ServerException, InterruptedException {
		int arrayIndex = 0;
		int retry = 0;
		boolean digestMatch = false;
		signal.checkInterrupt();
		dataByteBuffer.clear();
		digest.reset();
		if( mapIndex > 0 ) {
			for(int inputIndex = 0; inputIndex < mapIndex; inputIndex++) {
				try {
					BinaryIO.writeInt(dataBuffer, arrayIndex, blockRecords[inputIndex].getId());
				} catch (UtilException e2) {
					throw new ServerException( e2 );
				}
				arrayIndex += 4;
				System.arraycopy(blockRecords[inputIndex].getDigest(), 0, dataBuffer, arrayIndex, 0x10);
				arrayIndex += 0x10;
				if(log.isTraceEnabled())
					log.trace(strings[78] + blockRecords[inputIndex].getId() + strings[76] + BinaryIO.toHex(blockRecords[inputIndex].getDigest()) + strings[8]);
			}

			dataByteBuffer.position( 0 );
			// The limit makes writeBuffer send only the used arrayIndex bytes; rewind before each
			// attempt resets the position but keeps this limit.
			dataByteBuffer.limit( arrayIndex );
			digest.update(dataBuffer, 0, arrayIndex);
			digestBuffer.clear();
			
			try {
				digest.digest(digestBytes, 0, 0x10);
			} catch (DigestException e) {
				throw new ServerException( e );
			}
			
			agentSocket.writeInt( 0xE1E7E940L );
			agentSocket.writeInt( mapIndex );
			while(!digestMatch && retry < RETRY_COUNT ) {
				retry++;
				dataByteBuffer.rewind();
				agentSocket.writeBuffer( dataByteBuffer );
				agentSocket.writeInt( 0xE1E7E941L );
				digestBuffer.rewind();
				agentSocket.writeBuffer( digestBuffer );
				
				long cmd = agentSocket.readCommand();
				// The accept code ends the loop; a second known code logs a warning and causes a
				// resend; any other code fails at once.
				if( cmd == 0xE1E7E942L ) {
					digestMatch = true;
					break;
				} else if( cmd == 0xE1E7EAF1L )
					log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[79]));
				else
					throw new ServerException(strings[5] + cmd + strings[8]);
			}
			
			// Reached after all RETRY_COUNT attempts were rejected.
			if( !digestMatch )
				throw new ServerException(strings[75] + retry + strings[77]);
		}
		
		return mapIndex;
	}
	
	/**
	 * Sends the agent an id and digest for every usable block in the previous image, in batches.
	 * Records that cannot be read are skipped, and blocks whose inode lookup raises
	 * CorruptBlockException are counted instead of sent. The total sent must equal the previous
	 * entry count minus that corrupt count; for example, 1000 entries with 3 corrupt must send
	 * 997.
	 */
	private void transmitBlocks(ChainHandler chain, BlockRecordLayer previous, Partition partition) throws ServerException, InterruptedException {
		int mapIndex = 0;
		long totalBlocksSent = 0;
		long numNeedNewBlock = 0L;
		long curBlock = 0L;
		RecordCursor is = null;
		RecordHandler inRecord = new RecordHandler();
		BlockEntry entry = new BlockEntry();
		PageAddress address = new PageAddress();
		InodeCache inodeCache = chain.getInodeCache();
		
		try {
			agentSocket.writeInt( 0xE1E7E5F1L );
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[108]));
			agentProtocol.clearBuffer();
			// The agent receives the previous image's data size and the batch size before any
			// batch is sent.
			long numBlocks = previous.getDataSize();
			agentProtocol.writeInt( 0xE1E7E944L );
			agentProtocol.writeLong( numBlocks );
			agentProtocol.writeInt( (long)BLOCK_BATCH_SIZE );
			agentProtocol.sendBuffered();
			is = previous.createCursor();
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[111]));
			for(curBlock = 0L; curBlock < numBlocks; curBlock++) {
				if(!previous.readNextRecord(is, inRecord))
					continue;
				// The full batch is flushed before the next entry is added, so mapIndex never
				// reaches BLOCK_BATCH_SIZE.
				if(mapIndex + 1 == BLOCK_BATCH_SIZE) {
					totalBlocksSent += sendBlockBatch( mapIndex );
					mapIndex = 0;
				}
				try {
					inodeCache.update( inRecord, entry, address );
					entry.copyTo(blockRecords[mapIndex]);
					mapIndex++;
				} catch (CorruptBlockException e) {
					// File-system type 4 suppresses the per-block warning, but the block is still
					// counted.
					if( partition.getFSType() != 4 )
						log.warn(strings[110] + entry.getId() + strings[8]);
					numNeedNewBlock++;
					continue;
				}
			}
			// Sends whatever is left over, which may be an empty batch that sends nothing.
			totalBlocksSent += sendBlockBatch( mapIndex );
			if(totalBlocksSent != previous.getEntryCount() - numNeedNewBlock)
				throw new ServerException(strings[104] + totalBlocksSent + strings[107] + previous.getEntryCount() + strings[105]);
			agentSocket.writeInt( 0xE1E7E93FL );
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[106]));
		} finally {
			// The inode cache obtained from the chain is closed here whether or not the transfer
			// succeeds.
			if(inodeCache != null) {
				try {
					inodeCache.close();
				} catch (Throwable e) {
					log.error(strings[109], e);
				}
				inodeCache = null;
			}
		}
	}
	
	/**
	 * Reads a length-prefixed payload, digests it, then reads a separate protocol frame that must
	 * carry the digest command and 16 digest bytes. On a mismatch it logs a warning and reads the
	 * whole payload again; there is no retry limit. Any unexpected command ends the backup with a
	 * ServerException.
	 */
	private byte[] receiveVerifiedData() throws ServerException {
		byte digestResult1[] = null;
		byte digestResult2[] = new byte[16];
		boolean digestMatch = false;
		do {
			digest.reset();
			agentSocket.expectCommand( 0xE1E7E8F1L );
			long receivedLength = agentSocket.readInt();
			// The length is read as a long and must fit in a non-negative int before it is used to
			// size the array.
			if(receivedLength < 0L || receivedLength > Integer.MAX_VALUE)
				throw new ServerException("Invalid data length " + receivedLength);
			int dirtyBitmapLength = (int)receivedLength;
			if(log.isDebugEnabled())
				log.debug(strings[9] + dirtyBitmapLength + strings[8]);
			byte result1[] = new byte[dirtyBitmapLength];
			ByteBuffer result1Buffer = ByteBuffer.wrap( result1 );
			agentSocket.readBuffer( result1Buffer );
			if(log.isDebugEnabled())
				log.debug(strings[7] + result1[0]);
			digest.update(result1, 0, result1.length);
			// digestResult1 holds the computed digest until the comparison, then is replaced by
			// the payload when the digests match.
			digestResult1 = digest.digest();
			try {
				agentProtocol.receive();
			} catch (CryptoException e) {
				throw new ServerException( e );
			}
			long cmd = agentProtocol.readInt();
			if(cmd == 0xE1E7E5F3L)
				throw new ServerException(strings[6]);
			if(cmd != 0xE1E7E8F2L)
				throw new ServerException(strings[5] + cmd + strings[8]);
			agentProtocol.readFully( digestResult2 );
			digestMatch = Arrays.equals(digestResult2, digestResult1);
			if(digestMatch)
				digestResult1 = result1;
			else
				log.warn(new TaskLog4JMsg(run.getTaskRunID(), strings[4]));
		} while(!digestMatch);
		return digestResult1;
	}

	/**
	 * Reads a section count, then one length-prefixed XML document per section, mapped by index to
	 * mysqlIncrementals. Each document gets three elements set from its instance's data
	 * directories, then is written as one block into an archive file in the set directory. XML
	 * failures end the backup, while any failure writing the file only sets flag 1 on that
	 * incremental and moves on.
	 */
	private void writeMysqlConfigFiles() throws ServerException {
		IncrementalFileWriter writer = null;
		Document doc = null;
		ArchiveFile file = null;
		File setDir= null;
		long numSections = 0;
		try {
			agentProtocol.receive();
			numSections = agentProtocol.readInt();
			for(int i = 0; i < numSections; i++ ) {
				InputStream xmlData = null;
				MYSQLIncremental mysqlIncremental = (MYSQLIncremental)mysqlIncrementals.get(i);
				agentProtocol.receive();
				long receivedLength = agentProtocol.readInt();
				// The section length must be non-negative and no larger than the bytes already
				// received.
				if(receivedLength < 0L || receivedLength > agentProtocol.available())
					throw new ServerException("Invalid data length " + receivedLength);
				int length = (int)receivedLength;
				byte inBuf[] = new byte[length];
				agentProtocol.readFully( inBuf );
				
				DocumentBuilder builder;
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				XmlDocument xmlDoc;
				BlockBuffer configBlock;
				try{
					xmlData = new ByteArrayInputStream(inBuf);
					// the XML comes from the remote agent, so external entities stay disabled
					factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					builder = factory.newDocumentBuilder();
					doc = builder.parse( xmlData );
					doc.getDocumentElement().normalize();
					xmlDoc = new XmlDocument( doc );
					xmlDoc.setOrCreateElement( XmlDocument.ROOT, strings[33], mysqlIncremental.getMysqlInstance().getMysqlDataDir());
					xmlDoc.setOrCreateElement( XmlDocument.ROOT, strings[34], mysqlIncremental.getMysqlInstance().getInnoDataDir());
					xmlDoc.setOrCreateElement( XmlDocument.ROOT, strings[38], mysqlIncremental.getMysqlInstance().getInnoLogDir());
					configBlock = new BlockBuffer( xmlDoc.toBytes().length);
					// The serialized document is copied whole into a block buffer of exactly its
					// length.
					System.arraycopy(xmlDoc.toBytes(), 0, configBlock.getBytes(), 0, xmlDoc.toBytes().length);
				} catch (ParserConfigurationException e) {
						throw new ServerException( strings[27], e );
				} catch (SAXException e) {
					throw new ServerException( strings[31], e );
				} catch (IOException e) {
					throw new ServerException( strings[40], e );
				} catch (TransformerException e) {
					throw new ServerException( strings[35], e );
				} finally {
					if(xmlData != null) 
						try	{
							xmlData.close();
						} catch (IOException e) {}
				} 
				try {
					try {
						setDir = PartitionFileLayer.getSetDirectory(host, backupSet, backupSet.getStorageDisk(), true);
					} catch (FileLayerException e) {
						log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[32] + host.getActiveSetID() + strings[8]));
						log.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()));
						throw e;
					}
					File f1;
					try {
						f1 = new File(setDir, mysqlIncremental.getFileName() + strings[25]);
					} catch (NullPointerException e) {
						throw new ServerException( strings[37], e );
					}
					try {
						file = new ArchiveFile( f1, strings[30], false );
						writer = new IncrementalFileWriter(file);
						writer.writeHeader( incremental.getSet().getSetID(), incremental.getIncrementalID(), incremental.getDevice().getDeviceType(), quotaManager );
						if(log.isDebugEnabled())
							log.debug(strings[36] + writer.getPosition() + strings[29] + writer.getSize() + "");
						writer.writeBlock( configBlock, quotaManager );
					} catch (FileLayerException e) {
						String s3;
						// A null exception message becomes an empty string, so the text added
						// after the prefix is never the word null.
						s3 = ((s3 = e.getMessage()) == null) ? "" : s3;
						throw new ServerException(strings[28] + s3, e);
					}  finally {
						// Writer and file are closed even when the header or block write fails.
						if(writer != null)
							writer.closeWriter();
						if(file != null)
							file.close();
					}
				} catch (Throwable e) {
					mysqlIncremental.setFlags(1);
						log.error(new TaskLog4JMsg(run.getTaskRunID(), strings[26] + mysqlIncremental.getMysqlInstance().getDescription() + strings[39] + e.getMessage()), e);
				}
			} 
		} catch (CryptoException e) {
			throw new ServerException( e );
		}
	}
	
	/**
	 * Writes the instance count, then for each instance the length-prefixed user and password, the
	 * socket type, the port as a length-prefixed decimal string, and the length-prefixed socket
	 * path. Port 3306 is sent as length 4 followed by its digits. The order follows
	 * mysqlIncrementals, which the agent's later status and config replies depend on.
	 */
	private void sendMysqlInstanceInfo() throws ServerException {
		MYSQLInstance mysqlInfo;
		if(mysqlIncrementals.size() > 0)
			log.info(strings[23] + mysqlIncrementals.size() + strings[22]);
		agentProtocol.writeInt( mysqlIncrementals.size() );
		for(int i = 0; i < mysqlIncrementals.size(); i++) {
			log.info(strings[24]);
			mysqlInfo = ((MYSQLIncremental)mysqlIncrementals.get( i )).getMysqlInstance();
			agentProtocol.writeInt( mysqlInfo.getMysqlUser().getBytes().length );
			agentProtocol.write( mysqlInfo.getMysqlUser().getBytes() );
			agentProtocol.writeInt( mysqlInfo.getMysqlPass().getBytes().length );
			agentProtocol.write( mysqlInfo.getMysqlPass().getBytes() );
			agentProtocol.writeInt( mysqlInfo.getSocketType() );
			agentProtocol.writeInt( java.lang.Integer.toString(mysqlInfo.getMysqlPort()).length() );
			agentProtocol.write( java.lang.Integer.toString(mysqlInfo.getMysqlPort()).getBytes());
			agentProtocol.writeInt( mysqlInfo.getMysqlSocket().getBytes().length );
			agentProtocol.write( mysqlInfo.getMysqlSocket().getBytes() ); 
		}
		
	}
	
	/**
	 * Sends one buffered setup message: incremental count, device path, compression and encryption
	 * settings, a 56-byte incremental header, and, for newer Linux agents, the file-system type
	 * and MySQL instance info. The single reply must be exactly one command. The agent may then
	 * request previous-block data once, before its final message supplies the stream count, block
	 * size, block count and, for newer agents, the mount point. Those values are saved on the
	 * partition.
	 */
	private void performHandshake(Partition partition, ChainHandler chain, BlockRecordLayer previous) throws ServerException, InterruptedException, InvalidArgumentException {
		signal.checkInterrupt();
		boolean sendHasNewBlock = false;
		boolean useDirtyData = true;
		byte dirtyData[] = null;
		agentProtocol.clearBuffer();
		agentProtocol.writeInt( 0xE1E7E8EEL );
		agentProtocol.writeInt( incremental.getIncrementalCount() );
		agentProtocol.writeInt( incremental.getDevice().getDevicePath().getBytes().length );
		agentProtocol.write( incremental.getDevice().getDevicePath().getBytes() );
		agentProtocol.writeInt( incremental.getSet().getCompressionType() );
		agentProtocol.writeInt( incremental.getSet().getCompressionLevel() );
		agentProtocol.writeInt( incremental.getSet().getEncryptionType() );
		agentProtocol.writeInt( 0x00000000L );
		agentProtocol.writeInt( 0x00000000L );
		
		if(!incremental.isSeed())
			try {
				// A seed image, or a header that cannot be read, falls back to 56 zero bytes, so
				// the message layout stays the same.
				dirtyData = PartitionFileLayer.readIncrementalHeader( incremental );
			} catch (FileLayerException e) {
				useDirtyData = false;
				log.info(strings[20] + e.getMessage());
			}
		else
			useDirtyData = false;
		
		if(useDirtyData) {
			agentProtocol.write( dirtyData );
		} else {
			agentProtocol.write( new byte[ 56 ] );
		}
		
		if(agentSocket.supportsVersion(0x1000CL) && agentSocket.getHost().isLinuxHost()) 
			agentProtocol.writeInt( partition.getFSType() );
		
		if(agentSocket.supportsVersion(0x1000AL) && agentSocket.getHost().isLinuxHost())
			sendMysqlInstanceInfo();
		
		// flush our buffer
		agentProtocol.sendBuffered();
		
		// wait for a response now
		long cmd = 0;
		signal.checkInterrupt();
		try {
			agentProtocol.receive();
		} catch (CryptoException e) {
			throw new ServerException( e );
		}
		
		signal.checkInterrupt();
		
		// The reply frame must hold exactly one 4-byte command and nothing else.
		if(agentProtocol.available() != 4) {
			throw new ServerException(strings[16]);
		}
		
		cmd = agentProtocol.readInt();
		
		if(cmd == 0xE1E7E5F6L)
			throw new ServerException(strings[14]);
		if(cmd == 0xE1E7E5F0L)
			throw new ServerException(strings[17]);
		if(cmd != 0xE1E7E5F1L)
			throw new ServerException(strings[5] + cmd + strings[8]);
		
		// Config files are read right after the accept reply, before any block request, since the
		// agent sends them in that order.
		if(agentSocket.supportsVersion(0x1000BL) && agentSocket.getHost().isLinuxHost())
			writeMysqlConfigFiles();
		
		
		// serve remap requests until a different command arrives
		do {
			try {
				agentProtocol.receive();
			} catch (CryptoException e) {
				throw new ServerException( e );
			}
			cmd = agentProtocol.readInt();
			
			if(cmd == 0xE1E7E5F3L)
				throw new ServerException(strings[10]);
			
			// Any command other than the block request ends the loop and must be the final setup
			// message.
			if(cmd != 0xE1E7E93EL)
				break;
			if(incremental.isSeed())
				throw new ServerException(strings[15]);
			// Block data is sent at most once per handshake, and never for a seed image, which has
			// no previous records.
			if(sendHasNewBlock)
				throw new ServerException(strings[11]);
			transmitBlocks(chain, previous, partition);
			sendHasNewBlock = true;
		} while(true);
		if(cmd != 0xE1E7E8EFL)
			throw new ServerException(strings[5] + cmd + strings[8]);
		// if were still here, we have the final message
		signal.checkInterrupt();
		streamCount = (int)agentProtocol.readInt();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[12] + streamCount + strings[19]));
		blockSize = (int)agentProtocol.readInt();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[18] + blockSize + strings[8]));
		blockCount = agentProtocol.readLong();
		log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[21] + blockCount + strings[19]));
		// blockCount is a long, so the product does not overflow; 262144 blocks × 4096 bytes =
		// 1,073,741,824 bytes.
		partition.setSize( blockCount * blockSize );
		
		if(agentSocket.supportsVersion(0x10006L)) {
			mountPoint = agentProtocol.readString();
			log.info(new TaskLog4JMsg(run.getTaskRunID(), strings[13] + mountPoint + strings[8]));
			partition.setDeviceMountPoint( mountPoint );
		}
		// Saved so the size and mount point are stored before block transfer begins.
		partition.save();
		signal.checkInterrupt();
		updateProgress( (int)(progressBase + (partitionProgressShare * SETUP_PROGRESS_SHARE)) );
	}
}
