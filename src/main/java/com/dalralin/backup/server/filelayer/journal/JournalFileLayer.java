/*
 * Keeps a journal of block records in memory, with one TreeSet per capacity level plus a NO_TAG
 * set for empty blocks, and stores it in one ArchiveFile. load() reads the header and entry sets
 * from the file, or rebuilds from the block cache when the file is missing or empty. save()
 * rewrites the header, writes each non-empty set and truncates the file to the bytes written.
 * Callers update records with applyUpdate, updateBlock and removeBlockFully, and query them with
 * takeLowest, peekLowest, totalSize and totalCost. Each change of file length is passed to a
 * QuotaTracker through updateQuota.
 */
package com.dalralin.backup.server.filelayer.journal;

import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.BlockKey;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.BitMap;
import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Journal of block records, grouped by capacity level, for a {@link PagedFileLayer}. The records are kept in
 * a single {@link ArchiveFile}; the journal can be rebuilt from the block cache and tracks its file size for quota.
 */
public class JournalFileLayer extends BaseRecordLayer
{
	private static Logger log = Logger.getLogger(JournalFileLayer.class.getName());

	/**
	 * Appended to the absolute path of the location directory to name the journal file; assigned
	 * in the static block.
	 */
	public static final String indexFileSuffix;

	/**
	 * A and B are written at offsets 0 and 4 and checked on read; C is written before every entry
	 * set.
	 */
	private static final long MAGIC_CODE_A = 3840338150L;
	private static final long MAGIC_CODE_B = 3840338152L;
	private static final long MAGIC_CODE_C = 3840338163L;

	/**
	 * Written into sizeRegion at OFFSET_SEQUENCE, and checkSlotSize compares the stored value with
	 * it on read.
	 */
	private static final int SLOT_SIZE = 15;
	/**
	 * sequence is reset to this value; it is written at OFFSET_FLAGS and checked by checkField
	 * when the header is read.
	 */
	private static final long INITIAL_DIRTY_VALUE = 65792L;

	/**
	 * Each offset adds the width of the field before it: 0, 4, 8, 10, 14, 16, 17, 21, so the entry
	 * sets start at OFFSET_DATA = 25.
	 */
	private static final long OFFSET_HEADER = 0L;
	private static final long OFFSET_COUNT = OFFSET_HEADER + 4;
	private static final long OFFSET_SEQUENCE = OFFSET_COUNT + 4;
	private static final long OFFSET_FLAGS = OFFSET_SEQUENCE + 2;
	private static final long OFFSET_DIRTY = OFFSET_FLAGS + 4;
	private static final long OFFSET_INDEX = OFFSET_DIRTY + 2;
	private static final long OFFSET_STORED = OFFSET_INDEX + 1;
	private static final long OFFSET_ENTRIES = OFFSET_STORED + 4;
	private static final long OFFSET_DATA = OFFSET_ENTRIES + 4;

	/**
	 * Computed once at class initialisation from the same 1000000-bit capacity used for the
	 * bitmaps.
	 */
	public static final int ENTRY_OVERHEAD = computeEntryOverhead();

	/**
	 * Key of the set of empty blocks. It equals 0, so level 0 and NO_TAG name the same set.
	 */
	protected static final int NO_TAG = 0;

	/**
	 * Supplies block size, page block size, block count, location and the owning set and archive.
	 */
	private PagedFileLayer config;
	/**
	 * Filled by LevelLayout.levels; its order sets the write order in writeEntries and the summing
	 * order in totalSize.
	 */
	private int[] levelIds;//list of capacity levels
	/**
	 * Indexed by block id cast to int, with room for 1000000 ids.
	 */
	private BitMap cacheTracker;//allocation bitmap
	/**
	 * Baseline for the size difference that updateQuota reports.
	 */
	private long fileSizeBytes = 0L;//last computed filesize for quota tracking
	/**
	 * Together with lastSignalCheck, limits how often checkInterrupt polls the global task signal.
	 */
	private boolean signalSet = false;
	private long lastSignalCheck = 0L;
	private static final long SIGNAL_CHECK_INTERVAL_MS = 30000L;
	private long sequence;
	private int storedCount;
	/**
	 * Keys are boxed ints: each level id and NO_TAG. Values are TreeSets of block records.
	 */
	private HashMap setsByLevel; //level -> TreeSet

	/**
     * Create a fresh JournalFileLayer for the given PagedFileLayer.
     * The journal file is NOT opened or loaded until {@link #load()} is called.
     */
    protected JournalFileLayer(PagedFileLayer config) throws InvalidArgumentException, FileLayerException {
        // The layer stays not ready until load() or reset() fills the sets.
        setReady(false);
        this.config = config;
        this.setId = config.getSet().getArchive().getSetID();
        // loadLevels also calls resetSets, so the sets exist before any other method uses them.
        loadLevels();
    }

     private void loadLevels() throws InvalidArgumentException
     {
        // levelIds must be set first because resetSets creates one set per entry.
        levelIds = LevelLayout.levels(config.getBlockSize(), config.getPageBlockSize());
        resetSets();
     }

    /**
     * Existing TreeSets are cleared and reused, and missing ones are created. sequence and
     * storedCount go back to their initial values.
     */
    protected synchronized void resetSets()
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        //setsByLevel maps each level to its set of block records.
		sequence = INITIAL_DIRTY_VALUE;
		storedCount = 0;
		if(setsByLevel == null)
        {
            setsByLevel = new HashMap();
		}

		for(int i = 0; i < levelIds.length; i++)
        {
            TreeSet set = (TreeSet)setsByLevel.get(levelIds[i]);
            if(set == null)
            {
                set = new TreeSet();
                setsByLevel.put(levelIds[i], set);
            }
            else
            {
                set.clear();
            }
			// With singleStep, only the first level's set is created or cleared.
			if(singleStep) break;
		}
        //proxy for set of 0 blocks
        TreeSet set = (TreeSet)setsByLevel.get(NO_TAG);
        if(set == null)
        {
            set = new TreeSet();
            setsByLevel.put(NO_TAG, set);
        }
        else
        {
            set.clear();
        }

		// The bitmap is created on the first call and only cleared on later calls.
		if(cacheTracker == null)
        {
            cacheTracker = new BitMap(1000000);
        }
        else
        {
            cacheTracker.clearAll();
        }
	}

	/**
	 * Does nothing when the archive file is already open.
	 */
	private void openFile() throws FileLayerException
    {
        if(archiveFile == null || !archiveFile.isOpen())
        {
            File file = new File(config.getLocation().getDirectory().getAbsolutePath() + indexFileSuffix);
            try
            {
                // createNewFile returns false without error when the file already exists, so an
                // existing journal is kept.
                file.createNewFile();
            }
            catch(IOException e)
            {
                throw new FileLayerException(strings[30], e);
            }
            //save total journal bytes for quota tracking
            fileSizeBytes = file.length();
            archiveFile = new ArchiveFile(file, strings[31], false);
        }
    }

    /**
     * Open the journal file and load all block records into memory sets.
     * On instantiation, the records are NOT loaded from disk (isReady == false)
     * Therefore we need a way to load all of the records into memory (set).
     * Calling the 'load' method will populate the TreeSets (levels) for block records.
     * If journal is 'dirty' a DirtyException will be thrown.
     */
    public synchronized void load() throws FileLayerException, DirtyException
    {
        // A second call after a successful load changes nothing.
        if(isReady()) return;
        openFile();
        resetSets();
        // A missing or empty file has no header, so the journal is rebuilt from the block cache.
        if(!archiveFile.getFile().exists() || archiveFile.getFile().length() == 0L)
        {
            rebuild();
        }
        else
        {
            // readHeader throws DirtyException when the stored dirty flag is set, and the entries
            // are then not read.
            readHeader();
            readEntries();
            if(log.isDebugEnabled())
            {
                log.debug(strings[12] + toString());

				if(PagedFileLayer.singleStep)
				{
		            rebuild();
				}
            }
        }
        // The journal stays flagged dirty while in use; save() clears the flag only after the
        // entries are written.
        setDirtyFlag(true);
        setReady(true);
    }

	/**
	 * Truncates the file to zero and reports the shrink to quota. It then writes a fresh header
	 * with a set count of 0 and empties every set.
	 */
	public synchronized void reset() throws FileLayerException
    {
        openFile();
        try
        {
            archiveFile.setLength(0L);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[5], e);
        }
        updateQuota();
        writeHeader();
        resetSets();
        setDirtyFlag(true);
        setReady(true);
    }

	/**
	 * A block with used count above 0 gets a record. Otherwise its id is marked in cacheTracker.
	 * For example, block 7 with used count 0 only sets bit 7.
	 */
	public synchronized void applyUpdate(JournaledFileLayer block) throws FileLayerException, DirtyException
    {
        if(block.getUsedCount() > 0)
        {
            recordBlock(block);
			if(!PagedFileLayer.singleStep) return;
        }
        cacheTracker.mark((int)block.getRecord().getBlockId());
    }

    /**
     * Rebuild the journal: reset it, then walk every block index of the paged file through the block cache
     * and record each block.
     * @throws FileLayerException
     */
    public synchronized void rebuild() throws FileLayerException, DirtyException
    {
	    // Rebuilds the journal by resetting it and applying every block the cache returns for
	    // indices 0 up to blockCount - 1.
	    boolean singleStep = PagedFileLayer.singleStep;
        if(log.isDebugEnabled())
        {
            log.debug(strings[16] + toString());
        }
        // reset empties the file and the sets before any block is applied, so no old record
        // survives.
        reset();
        BlockCache cache = config.getSet().getBlockCache();
        JournaledFileLayer block;
        //clear all the sets, store the dirty stuff back to file first, then rebuild
        for(int blockIdx = 0; blockIdx < config.getBlockCount(); blockIdx++)
        {
          	// Lets a global interrupt stop a long rebuild between blocks.
          	TaskSignal.checkGlobalInterrupt();
			// Each block taken from the cache is released in the finally block, even when
			// applyUpdate throws.
			block = (JournaledFileLayer)cache.get(config, blockIdx);
            try
            {
                this.applyUpdate(block);
            }
            finally
            {
                cache.release(block);
            }
			if(singleStep) return;
        }
    }

    /**
     * Writes storedCount as a single byte into tableBytes, then stores tableRegion at
     * OFFSET_INDEX.
     */
    private void readIndexHeader() throws FileLayerException
    {
        try
        {
            BinaryIO.writeByte(tableBytes, 0, storedCount);
            writeRegion(tableRegion, OFFSET_INDEX);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[29], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[24], e);
        }
    }

    /**
     * Stores the set count at OFFSET_ENTRIES; readEntries reads it back as setCount.
     */
    private void writeCount(int storeCount) throws FileLayerException
    {
        try
        {
            BinaryIO.writeLong(scratch, 0, (long)storeCount);
            writeRegion(headerRegion, OFFSET_ENTRIES);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[23], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[24], e);
        }
    }

    /**
     * Writes every header field in layout order. The set count is written as 0, and writeEntries
     * later writes the real count.
     */
    private void writeHeader() throws FileLayerException
    {
        setDirtyFlag(true);
        try
        {
            writeLongField(MAGIC_CODE_A, OFFSET_HEADER);
            writeLongField(MAGIC_CODE_B, OFFSET_COUNT);
            BinaryIO.writeInt(magicBytes, 0, SLOT_SIZE);
            writeRegion(sizeRegion, OFFSET_SEQUENCE);
            BinaryIO.writeLong(scratch, 0, INITIAL_DIRTY_VALUE);
            writeRegion(headerRegion, OFFSET_FLAGS);
            updateDirtyField();
            readIndexHeader();
            BinaryIO.writeLong(scratch, 0, setId);
            writeRegion(headerRegion, OFFSET_STORED);
            writeCount(0);
            updateQuota();
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[34], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[36], e);
        }
    }

    /**
     * Reads the fields in the order writeHeader writes them. Each magic value, the slot size and
     * the sequence are checked against the constants.
     */
    private void readHeader() throws FileLayerException, DirtyException
    {
        try
        {
            readLongField(MAGIC_CODE_A, OFFSET_HEADER);
            readLongField(MAGIC_CODE_B, OFFSET_COUNT);
            readRegion(sizeRegion, OFFSET_SEQUENCE);
            checkSlotSize(SLOT_SIZE, BinaryIO.readSlot(magicBytes, 0));
            readRegion(headerRegion, OFFSET_FLAGS);
            sequence = BinaryIO.readLong(scratch, 0);
            checkField(INITIAL_DIRTY_VALUE, sequence);
            setDirtyValue(readDirtyField());
            readRegion(tableRegion, OFFSET_INDEX);
            storedCount = BinaryIO.readInt(tableBytes, 0);
            readRegion(headerRegion, OFFSET_STORED);
            applySetId(BinaryIO.readLong(scratch, 0));
            // A journal still flagged dirty is rejected, and the set name is passed with the
            // exception.
            if(isDirty())
            {
                throw new DirtyException(strings[35], config.getSet().getSetName());
            }
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[34], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[36], e);
        }
    }

    /**
     * Reads each entry set: magic C, then the level, then the record count, then 6-byte records
     * read through a 1020-byte buffer.
     */
    private void readEntries() throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        if(log.isDebugEnabled())
        {
            log.debug(strings[6]);
        }
		int totalCount = 0;
		int off = 0;
		BlockRecord work = null;
		byte buffer[] = new byte[1020];
		ByteBuffer recordBuffer = ByteBuffer.wrap(buffer);
		int remainder = 0;
		long nextOff = 0L;
		
		// Every block id is marked first, and each record read unmarks its id. With 4 blocks and
		// records for ids 1 and 3, bits 0 and 2 stay marked.
		cacheTracker.markRange(0, config.getBlockCount() - 1);
        try
        {
            readRegion(headerRegion, OFFSET_ENTRIES);
            int setCount = (int)BinaryIO.readLong(scratch, 0);
            nextOff = OFFSET_DATA;
			int size = 0;
			work = new BlockRecord();
            for(int setIdx = 0; setIdx < setCount; setIdx++)
            {
                readLongField(MAGIC_CODE_C, nextOff);
                nextOff += 4L;
                readRegion(headerRegion, nextOff);
                size = (int)BinaryIO.readLong(scratch, 0);
                nextOff += 4L;
                readRegion(headerRegion, nextOff);
                remainder = (int)BinaryIO.readLong(scratch, 0);
                nextOff += 4L;
				
                //don't clear the level set, it's already clean once load is called. no other method should call this
                //start past the end so the buffer is filled before the first record of each set
                totalCount = buffer.length;
				for(int recordIdx = 0; recordIdx < remainder; recordIdx++)
                {
					// Polls the global interrupt once every 100 records.
					if((recordIdx % 100) == 0)
					{
						TaskSignal.checkGlobalInterrupt();
					}
					// Refills when fewer than 6 bytes remain. Offsets 0 to 1014 fit, so 170
					// records are read from each buffer load, starting at the file offset of the
					// next record.
					if(totalCount > buffer.length - 6)
                    {
						if(readRegion(recordBuffer, nextOff) == -1)
                        {
                            throw new FileLayerException(strings[7] + remainder + strings[11]);
                        }
						totalCount = 0;
                    }
					work.clear();
					work.read(buffer, totalCount);
					if(log.isDebugEnabled())
                    {
                        log.debug(strings[10] + work);
                    }
					// A level of 0 sends the record to the NO_TAG set.
					addToSet(work.getBlockId(), size, work.getSize(), size == 0);
					cacheTracker.unmark((int)work.getBlockId());
					totalCount += 6;//offset within the buffer
					nextOff += 6L;//offset within the file
					if(singleStep) return;
				}
            }
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[8], e);
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[9], e);
        }
	}

    /**
     * Writes the NO_TAG set first, then each level in levelIds order, skipping empty sets. The
     * file is cut at the end of the last set, so no bytes from a longer earlier journal remain.
     */
    private void writeEntries() throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        if(log.isDebugEnabled())
        {
            log.debug(strings[28]);
        }
		int setCount = 0;
		long nextOff;
		long off = OFFSET_DATA;
        try
        {
            setDirtyFlag(true);
            readIndexHeader();
            TreeSet entries = (TreeSet)setsByLevel.get(NO_TAG);
            if(!entries.isEmpty())
            {
                off = writeSet(entries, NO_TAG, off);
				setCount++;
			}
            for(int i = 0; i < levelIds.length; i++)
            {
                entries = (TreeSet)setsByLevel.get(levelIds[i]);
                if(!entries.isEmpty())
                {
                    off = writeSet(entries, levelIds[i], off);
					setCount++;
                }
				if(singleStep) break;
			}
            // The count covers non-empty sets only, which matches what readEntries loops over.
            writeCount(setCount);
			archiveFile.setLength(off);
			updateQuota();
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[2], e);
        }
	}

    /**
     * Writes one set as magic C, level and record count, each at a 4-byte step, followed by 6-byte
     * records. It returns the offset just past the last byte written.
     */
    private long writeSet(TreeSet set, int level, long offset) throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        long off = offset;
		byte b[] = new byte[1020];
		ByteBuffer recordBuffer = ByteBuffer.wrap(b);
		int work = 0;
        try
        {
            writeLongField(MAGIC_CODE_C, off);
            off += 4L;
            BinaryIO.writeLong(scratch, 0, (long)level);
            writeRegion(headerRegion, off);
            off += 4L;
            BinaryIO.writeLong(scratch, 0, (long)set.size());
            writeRegion(headerRegion, off);
            off += 4L;
            for(Iterator i = set.iterator(); i.hasNext();)
            {
                // Checks the global task signal, at most once per 30 seconds after it was first
                // seen set.
                checkInterrupt();
                BlockRecord record = (BlockRecord)i.next();
				record.write(b, work);
				if(log.isDebugEnabled())
                {
                    log.debug(strings[0] + record);
                }
				work += 6;
				// Flushes when work passes 1013. At 169 records, work is 1014 and the buffer is
				// written, and work restarts at 0.
				if(work > b.length - 6 - 1)
                {
					recordBuffer.limit(work);
					off += writeRegion(recordBuffer, off);
					work = 0;
                }
				if(singleStep) break;
            }
			// Writes the last partial buffer, for example 10 records as 60 bytes.
			if(work > 0)
            {
				recordBuffer.limit(work);
				off += writeRegion(recordBuffer, off);
            }
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[2], e);
        }
        catch(UtilException e)
        {
            throw new FileLayerException(strings[1], e);
        }
        return off;
    }

    /**
     * Keeps the dirty value at OFFSET_DIRTY, inside the header layout.
     */
    @Override
    protected synchronized void updateDirtyField() throws FileLayerException
    {
        writeDirtyValue(OFFSET_DIRTY);
    }

    @Override
    protected synchronized int readDirtyField() throws FileLayerException
    {
        return readDirtyValue(OFFSET_DIRTY);
    }

    /**
     * Does nothing when the journal is unmodified. The dirty flag is set before the header and
     * entries are rewritten and cleared only after they, and the optional flush, complete.
     */
    @Override
    public synchronized void save() throws FileLayerException
    {
        if(!isModified()) return;

        setDirtyFlag(true);
        writeHeader();
        if(log.isDebugEnabled())
        {
            log.debug(strings[4] + toString());
        }
        writeEntries();
        if(syncOnSave)
        {
            try
            {
                archiveFile.flush();
            }
            catch(IOException e)
            {
                throw new FileLayerException(strings[3], e);
            }
        }
        setDirtyFlag(false);
        updateQuota();
    }

    /**
     * The file is closed and the sets emptied even when save throws.
     */
    public synchronized void saveAndClose() throws FileLayerException
    {
		try
	    {
	        save();
		}
        finally
        {
            if(archiveFile != null)
            {
                archiveFile.close();
            }
            resetSets();
        }
    }

    /**
     * Two message strings are followed by the bitmap description, using a newline as separator.
     */
    @Override
    public synchronized String toString()
    {
        String s = "\n";
        StringBuffer sb = new StringBuffer();
        sb.append(strings[32]);
        sb.append(strings[33]);
        sb.append(cacheTracker.describe(s));
        return sb.toString();
    }

    /**
     * Files the block under its block size, or under NO_TAG when it is empty.
     */
    private void recordBlock(JournaledFileLayer block)
    {
        addToSet(block.getRecord().getBlockId(), block.getBlockSize(), block.getUsedCount(), block.isEmpty());
    }

    /**
     * blockSize must be a key of setsByLevel. A record that the TreeSet ordering finds equal to an
     * existing one is not added again.
     */
    private void addToSet(long blockId, int blockSize, int used, boolean empty)
    {
        TreeSet set = null;
		if(empty)
        {
            set = (TreeSet)setsByLevel.get(NO_TAG);
		}
        else
        {
            set = (TreeSet)setsByLevel.get(blockSize);
        }
		set.add(new BlockRecord(blockId, used));
    }

    /**
     * Removes the block from the set of empty blocks.
     */
    protected synchronized void removeBlock(long blockId)
    {
        TreeSet set = (TreeSet)setsByLevel.get(new Integer(NO_TAG));
        set.remove(new BlockKey(blockId, -1));
    }

    /**
     * A full block only gets its bit marked. It returns at once without debug logging, or after
     * logging when singleStep is off. A block that is not full is unmarked and recorded in its
     * level set again.
     */
    protected synchronized void updateBlock(JournaledFileLayer block)
    {
		if(block.isFull())
        {
            cacheTracker.mark((int)block.getRecord().getBlockId());
			if(!log.isDebugEnabled()) return;
            log.debug(strings[40] + block.getRecord().getBlockId() + strings[39] + block.getUsedCount() + strings[20]);
			if(!PagedFileLayer.singleStep) return;
        }
	    cacheTracker.unmark((int)block.getRecord().getBlockId());
		if(log.isDebugEnabled())
        {
            log.debug(strings[37] + block.getRecord().getBlockId() + strings[39] + block.getUsedCount() + strings[20]);
        }
		if(!block.isFull())
        {
            recordBlock(block);
            if(log.isDebugEnabled())
            {
                log.debug(strings[38] + block.getRecord().getBlockId() + strings[39] + block.getUsedCount() + strings[20]);
            }
        }
    }

    /**
     * Clears the block's long bit and removes its record from its level set. A full block is then
     * marked; otherwise it is unmarked and recorded again from its current state.
     */
    protected synchronized void removeBlockFully(JournaledFileLayer block)
    {
		Object b = null;
		int s = 0;
        cacheTracker.unmarkLong((int)block.getRecord().getBlockId());
        TreeSet set = (TreeSet)setsByLevel.get(new Integer(block.getBlockSize()));
        set.remove(new BlockKey(block.getRecord().getBlockId()));

		if(block.isFull())
        {
            cacheTracker.mark((int)block.getRecord().getBlockId());
			if(!PagedFileLayer.singleStep) return;
        }

        cacheTracker.unmark((int)block.getRecord().getBlockId());
        recordBlock(block);
    }

    /**
     * Removes and returns the lowest block id in the level's set, or -1 when the set is empty.
     */
    protected synchronized long takeLowest(int level) throws FileLayerException
    {
        return findLowest(level, true);
    }

    /**
     * Takes the set's first element, the lowest in its ordering. The level must be a key of
     * setsByLevel. If removing that element fails, a FileLayerException is thrown.
     */
    private long findLowest(int level, boolean remove) throws FileLayerException
    {
		Object obj = null;
		BlockKey blockKey = null;
		long blockId = -1L;
        TreeSet set = (TreeSet)setsByLevel.get(new Integer(level));
        if(log.isDebugEnabled())
        {
            log.debug(strings[15] + set);
        }
        if(!set.isEmpty())
        {
            blockKey = (BlockKey)set.first();
			blockId = blockKey.blockId;
            if(log.isDebugEnabled())
            {
                log.debug(strings[14] + blockKey);
            }
            if(remove)
            {
                if(!set.remove(blockKey))
                {
                    throw new FileLayerException(strings[13]);
                }
            }
        }
        return blockId;
    }

    /**
     * Same lookup as takeLowest, but the set is not changed.
     */
    protected synchronized long peekLowest(int level) throws FileLayerException
    {
        return findLowest(level, false);
    }

	/**
	 * Builds a new bitmap with one bit per block id in the NO_TAG set; cacheTracker is not
	 * touched.
	 */
	protected synchronized BitMap buildPoolSnapshot()
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        BitMap b = new BitMap(1000000);
        TreeSet s = (TreeSet)setsByLevel.get(new Integer(NO_TAG));
        BlockKey key = null;
        for(Iterator i = s.iterator(); i.hasNext();)
        {
            key = (BlockKey)i.next();
            b.mark((int)key.blockId);
			if(singleStep) break;
        }
        return b;
    }

	/**
	 * Level 0 is the NO_TAG key, so this takes the lowest empty block.
	 */
	protected synchronized long takeLowestLevelZero() throws FileLayerException
    {
        return takeLowest(0);
    }

    /**
     * A fixed 16 plus eight bitmaps sized for 1000000 bits.
     */
    private static int computeEntryOverhead()
    {
        return 16 + 8 * BitMap.bytesFor(1000000);
    }

    /**
     * Adds up the record sizes in the set. An empty set gives 0, and any record of size 0 raises a
     * FileLayerException naming its block id.
     */
    private long sumSizes(TreeSet set) throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        BlockKey key = null;
		long blockId = 0L;
        long size = 0L;
        if(set.isEmpty())
        {
            if(log.isDebugEnabled())
            {
                log.debug(strings[26]);
            }
            return size;
        }
        for(Iterator i = set.iterator(); i.hasNext();)
        {
            key = (BlockKey)i.next();
            if(key.getSize() == 0)
            {
                throw new FileLayerException(strings[25] + key.blockId + strings[27]);
            }
            size += key.getSize();
			if(singleStep) return size;
        }
        return size;
    }

    /**
     * Sums the NO_TAG set first, then every level set.
     */
    protected synchronized long totalSize() throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        long total = 0L;
        if(log.isDebugEnabled())
        {
            log.debug(strings[19]);
        }
        total += sumSizes((TreeSet)setsByLevel.get(new Integer(NO_TAG)));
        TreeSet set = null;
        for(int i = 0; i < levelIds.length; i++)
        {
            set = (TreeSet)setsByLevel.get(new Integer(levelIds[i]));
            if(log.isDebugEnabled())
            {
                log.debug(strings[21] + levelIds[i] + strings[20]);
            }
            total += sumSizes(set);
			if(singleStep) break;
        }
        if(log.isDebugEnabled())
        {
            log.debug(strings[18] + total + strings[17]);
        }
        return total;
    }

    /**
     * Each empty block costs slotCount, and each level adds its summed sizes times the level id.
     * Three empty blocks with slotCount 8 add 24, and level 4 with sizes summing to 10 adds 40.
     */
    protected synchronized long totalCost() throws FileLayerException
    {
	    boolean singleStep = PagedFileLayer.singleStep;
        long s = 0L;
        TreeSet set = (TreeSet)setsByLevel.get(new Integer(NO_TAG));
		try
		{
        	s += (long)LevelLayout.slotCount(config.getBlockSize(), config.getPageBlockSize()) * set.size();
		}
		catch(InvalidArgumentException e)
		{
			throw new FileLayerException(e);
		}
        for(int i = 0; i < levelIds.length; i++)
        {
            set = (TreeSet)setsByLevel.get(new Integer(levelIds[i]));
            s += sumSizes(set) * levelIds[i];
			if(singleStep) break;
        }
        return s;
    }

    protected synchronized boolean containsBlock(long blockId)
    {
        TreeSet set = (TreeSet)setsByLevel.get(new Integer(NO_TAG));
        return set.contains(new BlockKey(blockId));
    }

    /**
     * Reports the signed change in file length to a new QuotaTracker. A shrink from 500 to 100
     * bytes adds -400. The baseline moves only after add succeeds, and the tracker is closed in
     * the finally block.
     */
    private void updateQuota() throws FileLayerException
    {
        long lastSize = fileSizeBytes;
        long newSize = 0L;
        QuotaTracker tracker = null;
        try
        {
            newSize = archiveFile.getLength();
        }
        catch(IOException e)
        {
            throw new FileLayerException(strings[22], e);
        }
        long adder = newSize - fileSizeBytes;
        try
        {
            tracker = new QuotaTracker(null, config.getSet().getArchive(), true);
            tracker.add(adder);
            fileSizeBytes = newSize;
        }
        finally
        {
            if(tracker != null)
            {
                tracker.close();
            }
        }
    }

    /**
     * Until the global signal is seen set, each call polls it. Once it is seen at time t, calls
     * before t + 30000 ms return at once, and later calls run checkGlobalInterrupt.
     */
    private void checkInterrupt()
    {
        if(signalSet)
        {
            if(System.currentTimeMillis() <= lastSignalCheck + SIGNAL_CHECK_INTERVAL_MS) return;
			TaskSignal.checkGlobalInterrupt();
			if(!PagedFileLayer.singleStep) return;
        }
        signalSet = TaskSignal.getGlobalTaskSignal().isSignalSet();
        if(signalSet)
        {
            lastSignalCheck = System.currentTimeMillis();
        }
    }
	
	/**
	 * Messages used by index for logging and exceptions, built from decode during class
	 * initialisation.
	 */
	private static final String[] strings;
	static
	{
		indexFileSuffix = decode("");
		String[] temp = new String[41];
		for(int i = 0; i < temp.length; i++)
		{
			temp[i] = decode("");
		}
		strings = temp;
	}
	
	// XORs each character with a repeating five-value key
	private static String decode(String str)
	{
		char[] cer = str.toCharArray();
		for(int i = 0; i < cer.length; i++)
		{
			int key;
			// Position i uses the key at i mod 5, so positions 0 and 5 share a key. XOR undoes
			// itself, so decoding a result again gives back the input.
			switch(i % 5)
			{
				case 0:
					key = 39;
					break;
				case 1:
					key = 122;
					break;
				case 2:
					key = 53;
					break;
				case 3:
					key = 63;
					break;
				default:
					key = 27;
					break;
			}
			cer[i] = (char)(cer[i] ^ key);
		}
		// Interning returns the canonical pooled instance, so equal results are the same String
		// object.
		return new String(cer).intern();
	}
	
}
