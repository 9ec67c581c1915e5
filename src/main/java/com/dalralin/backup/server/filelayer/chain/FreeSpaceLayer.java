/*
 * Keeps a record of which blocks of the associated IndexFile still have free bytes, in memory and
 * in a journal file stored next to the data file. In memory, freeSpans holds a sorted set of
 * BlockAddress entries and dirtyBitmap marks blocks that have no free bytes. load reads the header
 * and the entries when the file has content; when the file is empty it rebuilds by scanning every
 * block through the block cache. save writes the header and then the entries, and close saves
 * before closing the file and resetting memory. Callers take or peek the first free entry, and
 * every change in file length is reported to a QuotaTracker.
 */
package com.dalralin.backup.server.filelayer.chain;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.BaseRecordLayer;
import com.dalralin.backup.server.filelayer.BlockKey;
import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.cache.BlockCache;
import com.dalralin.backup.server.filelayer.quota.QuotaTracker;
import com.dalralin.backup.server.om.Util;
import com.dalralin.backup.server.task.TaskSignal;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.BitMap;
import com.dalralin.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * <b>Free space file header</b>
 *    [0..3]   - MAGIC_1 - unsigned int
 *    [4..7]   - MAGIC_2 - unsigned int
 *    [8..9]   - RESERVED_SIZE - unsigned short
 *    [10..13] - stored value - unsigned int
 *    [14..15] - Dirty flag
 *    [16]     - Flags
 *    [17..20] - set ID - unsigned int
 *    [21..24] - Free entry count - unsigned int
 *    [25..28] - MAGIC_3 marker
 *    [29..]   - Free entries, 6 bytes each
 *
 * QUOTA INFORMATION
 * 	Dirty flag is removed - Quota tracker is called to update the displayed disk usage.
 */
public class FreeSpaceLayer extends BaseRecordLayer
{
	private static Logger log;
	/**
	 * Suffix appended to the data file's absolute path in openFile to name the journal file.
	 */
	public final static String journalFileName;
	/**
	 * MAGIC_1 and MAGIC_2 are checked at offsets 0 and 4 by readHeader; MAGIC_3 marks where the
	 * entries begin.
	 */
	private final static long MAGIC_1 = 0xe9f8e8e6L;
	private final static long MAGIC_2 = 0xe9f8e8e8L;
	private final static long MAGIC_3 = 0xe9e8e5f3L;
	/**
	 * Written as an unsigned short at offset 8 and compared by checkVersion when the header is
	 * read.
	 */
	private final static int RESERVED_SIZE        = 0xf;
	private final static long INITIAL_STORED_VALUE = 0x10100L;
	private final static long OFFSET_ZERO          = 0;
	private final static long OFFSET_SECOND_MAGIC  = 0x4;
	/**
	 * The short at this offset holds RESERVED_SIZE, not a computed value.
	 */
	private final static long OFFSET_CHECKSUM      = 0x8;
	private final static long OFFSET_STORED_VALUE  = 0xa;
	private final static long OFFSET_DIRTY         = 0xe;
	private final static long OFFSET_FLAGS         = 0x10;
	private final static long OFFSET_SET_ID        = 0x11;
	private final static long OFFSET_ENTRY_COUNT   = 0x15;
	private final static long OFFSET_MARKER_A      = 0x19;
	private final static long OFFSET_MARKER_B      = 0x19;
	/**
	 * 0x1d is 29: the MAGIC_3 marker at 25 plus its 4 bytes.
	 */
	private final static long OFFSET_ENTRIES       = 0x1d;
	/**
	 * Bit of flags that writeEntries clears before writing entries; readEntries asserts that it is
	 * clear.
	 */
	private final static int DIRTY_BIT = 1;
	private final static long MAGIC_4 = 0x2fffffffaL;
	private final static long MAGIC_5 = 0x10000008L;
	private final static long MAGIC_6 = 0x2aaaaacL;
	/**
	 * Throttle state for checkInterrupt, with SIGNAL_CHECK_INTERVAL in milliseconds.
	 */
	private boolean signalSet = false;
	private long lastSignalCheck = 0;
	private static final long SIGNAL_CHECK_INTERVAL = 30000;
	// Indexfile instance this class is associated with
	private IndexFile context;
	// free space entries
	private TreeSet freeSpans;
	// bitmap of blocks that have no free space entry
	private BitMap dirtyBitmap;
	/**
	 * File length last reported to the quota tracker; updateQuota reports only the difference from
	 * it.
	 */
	private long previousLength = 0;
	private long storedValue;
	/**
	 * In-memory copy of the byte at OFFSET_FLAGS.
	 */
	private int flags;
	
	/**
	 * Takes the set ID from the backup set and only resets memory; the file is opened later by
	 * load or clear.
	 */
	protected FreeSpaceLayer( IndexFile context ) throws FileLayerException
	{
		this.context = context;
		setID = context.getRepository().getBackupSet().getSetID();
		initialize();
	}
	
	private void initialize()
	{
		reset();
	}
	
	private void openFile() throws FileLayerException
	{
		// Opens the file only when there is none or it was closed, so repeated load and clear
		// calls reuse one handle.
		if( archiveFile == null || !archiveFile.isOpen() )
		{
			File file = new File( context.getDataFile().getFile().getAbsolutePath() + journalFileName );
			// createNewFile leaves an existing file as it is; a new file has length 0, which makes
			// load rebuild.
			try { file.createNewFile(); } catch( IOException ex ) { throw new FileLayerException(strings[15], ex); }
			// Starting from the existing length means bytes already on disk are not counted
			// against the quota again.
			previousLength = file.length();
			archiveFile = new ArchiveFile( file, strings[14], false );
		}
	}
	
	/**
	 * Does nothing once loaded. openFile must come first because reset and the reads below use the
	 * open archiveFile.
	 */
	public synchronized void load() throws FileLayerException, DirtyException
	{
		if( isLoaded() )
			return;
		openFile();
		reset();
	
		// A missing or zero-length file has no header to check, so the state is rebuilt from the
		// blocks.
		if( archiveFile.getFile().exists() && archiveFile.getFile().length() > 0 )
		{
			readHeader();
			readEntries();
			
			if( log.isDebugEnabled() )
			{
				log.debug( strings[3] + toString() );
				if( PageAddress.flags != 0 )
					rebuild();
			}
		}
		else
		{
			rebuild();
		}
		
		setDirty(true);
		setLoaded(true);
	}
	
	/**
	 * Truncates the file to zero and reports the shrink before writing a fresh header with zero
	 * entries, then empties the in-memory set and bitmap.
	 */
	public synchronized void clear() throws FileLayerException
	{
		openFile();
		try { archiveFile.setLength( 0L ); } catch( IOException ex ) { throw new FileLayerException(strings[19], ex); }
	
		updateQuota();
		writeHeader();
		reset();
		
		setDirty(true);
		setLoaded(true);
	}
	
	/**
	 * Rebuild the freeSpans information
	 */
	public synchronized void rebuild() throws FileLayerException, DirtyException
	{
		if( log.isDebugEnabled() )
			log.debug( strings[18] + toString() );
	
		// clear empties both the file and memory, so the scan below starts from nothing.
		clear();
		BlockCache cache = context.getRepository().getBlockCache();
	
		for( int i = 0; i < context.getBlockCount(); i++ )
		{
			// Checked once per block so a long scan over many blocks can be interrupted.
			TaskSignal.checkGlobalInterrupt();
			ChainedRecordFile record = (ChainedRecordFile) cache.acquire( context, i );
			try
			{
				// Uses the block index as the position; a block with zero free bytes only gets its
				// bitmap bit set.
				addFreeSpace((long) i, record.getFreeCount());
			}
			finally
			{
				// Released in finally so an exception from addFreeSpace does not leave the record
				// held in the cache.
				cache.release(record);
			}
			
			if( PageAddress.flags != 0 )
				break;
		}
	}
	
	private void writeFlags() throws FileLayerException
	{
		try
		{
			BinaryIO.writeUnsignedByte(flagBytes, 0, flags);
			write(flagBuffer, OFFSET_FLAGS);
		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[21], e);
		} catch( UtilException ex ) { throw new FileLayerException(strings[20], ex); }
	}
	
	private void writeEntryCount(int entryCount) throws FileLayerException
	{
		try
		{
			// Widened to long and stored as an unsigned 4-byte int at offset 21.
			BinaryIO.writeUnsignedInt(intBytes, 0, (long) entryCount);
			write(intBuffer, OFFSET_ENTRY_COUNT);
		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[22], e);
		} catch( UtilException ex ) { throw new FileLayerException(strings[20], ex); }
	}
	
	/**
	 * Writes every field at its fixed offset, with the entry count set to 0, so the header on its
	 * own describes an empty list until writeEntries rewrites the count. On a new file the header
	 * grows it to 29 bytes, and that growth is reported to the quota.
	 */
	private void writeHeader() throws FileLayerException
	{
		setDirty(true);
		try
		{
			writeMagic(MAGIC_1, OFFSET_ZERO);
			writeMagic(MAGIC_2, OFFSET_SECOND_MAGIC);
			BinaryIO.writeUnsignedShort(shortBytes, 0, RESERVED_SIZE);
			write(shortBuffer, OFFSET_CHECKSUM);
			BinaryIO.writeUnsignedInt(intBytes, 0, INITIAL_STORED_VALUE);
			write(intBuffer, OFFSET_STORED_VALUE);
			// Writes the current dirty state at offset 14 through the base class.
			updateDirtyField();
			writeFlags();
			BinaryIO.writeUnsignedInt(intBytes, 0, setID);
			write(intBuffer, OFFSET_SET_ID);
			writeEntryCount(0);
			// marker to mark beginning of entries
			writeMagic(MAGIC_3, OFFSET_MARKER_A);
			updateQuota();
		}
		catch (IOException e)
		{
			throw new FileLayerException(strings[16], e);
		} catch( UtilException ex ) { throw new FileLayerException(strings[17], ex); }
	}
	
	/**
	 * Reads the fields in the same order as writeHeader and passes each one to the base-class
	 * check for its expected value. If the stored dirty flag marks the file as dirty, it raises
	 * DirtyException with the repository name.
	 */
	private void readHeader() throws FileLayerException, DirtyException
	{
		try
		{
			checkMagic(MAGIC_1, OFFSET_ZERO);
			checkMagic(MAGIC_2, OFFSET_SECOND_MAGIC);
			read(shortBuffer, OFFSET_CHECKSUM);
			checkVersion(RESERVED_SIZE, BinaryIO.readUnsignedShort(shortBytes, 0));
			read(intBuffer, OFFSET_STORED_VALUE);
			
			storedValue = BinaryIO.readUnsignedInt(intBytes, 0);
			checkStoredValue(INITIAL_STORED_VALUE, storedValue);
			// The value applied here is what isFileDirty tests below.
			applyDirtyField(readDirtyField());
			read(flagBuffer, OFFSET_FLAGS);
			flags = BinaryIO.readUnsignedByte(flagBytes, 0);
			read(intBuffer, OFFSET_SET_ID);
			checkSetID(BinaryIO.readUnsignedInt(intBytes, 0));

			if( isFileDirty() )
				throw new DirtyException(strings[1], context.getRepository().getName());
		}
		catch (IOException e) { throw new FileLayerException(strings[0], e); } catch( UtilException ex ) { throw new FileLayerException(strings[2], ex); }
	}
	
	/**
	 * Read the BlockAddress information from the RecordFile
	 */
	private void readEntries() throws FileLayerException
	{
		if (log.isDebugEnabled())
			log.debug(strings[31]);
		byte[] buffer = null;
		ByteBuffer bbuff = null;
		// 1020 bytes hold exactly 170 six-byte entries.
		buffer = new byte[1020];
		bbuff = ByteBuffer.wrap(buffer);
		long pageBegin = 0;
		int pos2;
		
		// Every block starts marked as having no free space; addFreeSpace clears the bit for each
		// entry read, so only blocks without an entry stay set.
		dirtyBitmap.setRange(0, context.getBlockCount() - 1);
	
		try
		{
			assert ( Util.getBits(flags, DIRTY_BIT) ) == false : strings[34];
	
			checkMagic(MAGIC_3, OFFSET_MARKER_A);
			read(intBuffer, OFFSET_ENTRY_COUNT);
			int entryCount = (int) BinaryIO.readUnsignedInt(intBytes, 0);

			long filePos = OFFSET_ENTRIES;
			BlockAddress BlockAddress = new BlockAddress();

			pos2 = buffer.length;
			// start with a full buffer so the first entry triggers a page read
			int memPos = pos2;
			for( int x = 0; x < entryCount; x++ )
			{
				// Interrupt is checked every 100 entries to keep the overhead low.
				if( x % 100 == 0 )
					TaskSignal.checkGlobalInterrupt();
				if( memPos > pos2 - 6 )
				{
					pageBegin = filePos;

					// Reaching end of file before entryCount entries have been read raises an
					// exception that reports the expected count.
					if( read(bbuff, pageBegin) == -1 )
						throw new FileLayerException(strings[35] + entryCount + strings[33]);
					memPos = 0;
				}

				BlockAddress.reset();
				BlockAddress.read(buffer, memPos);

				if( log.isDebugEnabled() )
					log.debug(strings[29] + BlockAddress);
			
				addFreeSpace( BlockAddress.getPosition(), BlockAddress.getFreeBytes() );

				memPos += 6;
				filePos += 6;
				
				if( PageAddress.flags != 0 )
					break;
			} // for( x < entryCount )
		}
		catch (UtilException e) { throw new FileLayerException(strings[32], e); }
		catch (IOException e) { throw new FileLayerException(strings[30], e); }
	}
	
	/**
	 * Writes the flags, the entry count and the free entries after the header.
	 */
	private void writeEntries() throws FileLayerException
	{
		if (log.isDebugEnabled())
			log.debug(strings[28]);
	
		setDirty(true);
		// The flag byte and entry count are written before the entries, so the count matches
		// freeSpans.size() at this moment.
		flags = Util.setBits(flags, false, DIRTY_BIT);
		writeFlags();
		writeEntryCount(freeSpans.size());
		
		byte[] buffer = new byte[1020];
		ByteBuffer bbuffer = ByteBuffer.wrap( buffer );

		int bpos = 0;
		long filePos = (int) OFFSET_ENTRIES;
	
		// write each node.
		try {
			for (Iterator i = freeSpans.iterator(); i.hasNext();)
			{
				// Throttled check, see checkInterrupt.
				checkInterrupt();
				BlockAddress BlockAddress = (BlockAddress) i.next();
				BlockAddress.write(buffer, bpos);
	
				if (log.isDebugEnabled())
					log.debug(strings[27] + BlockAddress);
	
				bpos += 6;
				if( bpos > buffer.length - 6 - 1 )
				{
					bbuffer.limit( bpos );
					filePos += write( bbuffer, filePos );
					bpos = 0;
				}
				
				if( PageAddress.flags != 0 )
					break;
			}
			if (bpos > 0)
			{
				bbuffer.limit( bpos );
				filePos += write( bbuffer, filePos );
			}
				
			// Cuts off stale entries left by an earlier, longer list.
			archiveFile.setLength(filePos);
			updateQuota();
		} catch( IOException ex ) {
			throw new FileLayerException(strings[26], ex);
		}
	}
	
	@Override
	protected synchronized void updateDirtyField() throws FileLayerException
	{
		// The dirty state lives in the header at offset 14.
		writeDirtyFlag(OFFSET_DIRTY);
	}
	
	@Override
	protected synchronized int readDirtyField() throws FileLayerException
	{
		return readDirtyFlag(OFFSET_DIRTY);
	}
	
	@Override
	public synchronized void save() throws FileLayerException
	{
		// writeHeader resets the stored count to 0, and writeEntries then writes the real count
		// and the entries.
		if( needsSave() )
		{
			setDirty(true);
			writeHeader();
			
			if (log.isDebugEnabled())
				log.debug(strings[9] + toString());
	
			writeEntries();
			if( syncOnSave )
			{
				try { archiveFile.sync(); }
				catch (IOException e) { throw new FileLayerException(strings[10], e); }
			}
			// Cleared only after the entries are written, so an exception above leaves the layer
			// marked dirty.
			setDirty(false);
			updateQuota();
		}
	}
	
	public synchronized void close() throws FileLayerException
	{
		try
		{
			// The file is closed and memory reset in finally even when save fails.
			save();
		} finally {
			if( archiveFile != null )
				archiveFile.close();
			initialize();
		}
	}
	
	/**
	 * Add the given free span to the RecordFile entry
	 * If the free space is zero, nothing is stored in freeSpans; only the
	 * dirtyBitmap is updated to mark the block as having no free space.
	 * Otherwise creates a new BlockAddress for the free space
	 * and stores it for later storage in the Free Entry page. See writeEntries() for
	 * details.
	 */
	public synchronized void addFreeSpace(long position, int freeBytes) throws FileLayerException
	{
		if( freeBytes == 0 )
		{
			dirtyBitmap.set( (int) position );
			
			if( !log.isDebugEnabled() )
				return;
			log.debug(strings[8] + position + strings[7] + freeBytes + strings[5]);
			
			if( PageAddress.flags == 0 )
				return;
		}
	
		dirtyBitmap.clear( (int) position );
	
		if (log.isDebugEnabled())
			log.debug(strings[4] + position + strings[7] + freeBytes + strings[5]);
	
		// freeSpans is a TreeSet, so an entry that compares equal to one already stored is not
		// added; replaceFreeSpace removes the old entry first.
		freeSpans.add(new BlockAddress(position, freeBytes));
	
		if (log.isDebugEnabled())
			log.debug(strings[6] + position + strings[7] + freeBytes + strings[5]);
	}
	
	/**
	 * Adds the given record to the free span information for the record file.
	 */
	protected synchronized void addFreeSpace(ChainedRecordFile record) throws FileLayerException
	{
		// Uses the position of the record's page address and its current free count.
		addFreeSpace(record.getPageAddress().getPosition(), record.getFreeCount());
	}
	
	/**
	 * Replace the old free space information with the new specified
	 * free space(s)
	 */
	protected synchronized void replaceFreeSpace( ChainedRecordFile record ) throws FileLayerException
	{
		// TreeSet removal uses the set's ordering, so a BlockKey carrying only the position
		// matches the stored entry at that position.
		freeSpans.remove( new BlockKey( record.getPageAddress().getPosition() ) );
		addFreeSpace( record );
	}
	
	/*
	 * Retrieve the free byte information throughout all pages
	 */
	protected synchronized long getFreeBytes() throws FileLayerException
	{
		// Sums the free bytes over all entries; for example, entries of 100 and 40 give 140. A
		// stored entry with 0 free bytes raises an exception, because addFreeSpace keeps zero
		// counts in the bitmap instead.
		checkLoaded();
		long freeCount = 0;

		if( freeSpans.isEmpty() )
		{
			if( log.isDebugEnabled() )
				log.debug( strings[23] );
			return freeCount;
		}
		
		for( Iterator i = freeSpans.iterator(); i.hasNext(); )
		{
			BlockAddress ba = (BlockAddress) i.next();
			if( ba.getFreeBytes() == 0 )
				throw new FileLayerException( strings[24] + ba.position + strings[25] );

			freeCount += ba.getFreeBytes();
			
			if( PageAddress.flags != 0 )
				break;
		}
		
		return freeCount;
	}
	
	protected synchronized long takeFirstOffset() throws FileLayerException
	{
		// Returns the position of the first entry in set order and removes it, or -1 when the set
		// is empty.
		return firstFreeOffset(true);
	}
	
	private synchronized long firstFreeOffset(boolean remove) throws FileLayerException
	{
		BlockKey entry = null;
		long first = -1;
		if( log.isDebugEnabled() )
			log.debug(strings[12] + freeSpans);
	
		if( !freeSpans.isEmpty() )
		{
			entry = (BlockKey) freeSpans.first();
			first = entry.position;
	
			if( log.isDebugEnabled() )
				log.debug(strings[11] + entry);
	
			// Raises an exception if the entry just read by first() cannot be removed.
			if( remove && !freeSpans.remove(entry) )
				throw new FileLayerException(strings[13]);
		}
		return first;
	}
	
	protected synchronized long peekFirstOffset() throws FileLayerException
	{
		// Same as takeFirstOffset, but the entry stays in the set.
		return firstFreeOffset(false);
	}
	
	protected synchronized void reset()
	{
		// Restores the default header values and empties the set and bitmap, creating them on the
		// first call from the constructor.
		storedValue = INITIAL_STORED_VALUE;
		flags = 0;
		if( freeSpans == null )
		{
			freeSpans = new TreeSet();
			if( PageAddress.flags != 0 )
				freeSpans.clear();
		}
		else
		{
			freeSpans.clear();
		}

		if( dirtyBitmap == null )
		{
			dirtyBitmap = new BitMap();
			if( PageAddress.flags == 0 )
				return;
		}

		dirtyBitmap.clearAll();
	}
	
	@Override
	public synchronized String toString()
	{
		// Lines are joined with the value of a system property.
		String newLine = System.getProperty( strings[36] );
	
		StringBuffer sb = new StringBuffer();
		sb.append(strings[40]).append(newLine);
		sb.append(strings[39]).append(context.getBlockCount()).append(newLine);
		sb.append(strings[38]).append(freeSpans.size()).append(newLine);
		sb.append(strings[37]).append(newLine);
		sb.append(dirtyBitmap.toString( newLine )).append(newLine);
		return sb.toString();
	}

	/**
	 * Update the quota taken up by the FreeSpaceLayer.
	 */
	private void updateQuota() throws FileLayerException
	{
		long newLength, diffLength;
		
		try
		{
			newLength = archiveFile.length();
		} catch( IOException ioe ) {
			throw new FileLayerException(strings[41], ioe);
		}
		// A negative difference after truncation reduces the tracked usage; for example, going
		// from 1229 to 0 bytes adjusts by -1229.
		diffLength = newLength - previousLength;

		QuotaTracker tracker = null;
		try
		{
			tracker = new QuotaTracker( null, context.getRepository().getBackupSet(), true );
			tracker.adjust(diffLength);
			// Updated only after adjust succeeds, so a failed adjustment is counted again on the
			// next call.
			previousLength = newLength;
		} finally {
			// A new tracker is used for each call and is always closed.
			if( tracker != null )
				tracker.close();
		}
	}
	
	private void checkInterrupt()
	{
		// Once a signal has been seen, checkGlobalInterrupt runs only after 30000 ms have passed
		// since it was recorded; until then each call polls isSignalSet.
		if( signalSet )
		{
			if( System.currentTimeMillis() <= (lastSignalCheck + SIGNAL_CHECK_INTERVAL) )
				return;
			TaskSignal.checkGlobalInterrupt();
			if( PageAddress.flags == 0 )
				return;
		}
		signalSet = TaskSignal.getGlobalTaskSignal().isSignalSet();
		if(signalSet)
			lastSignalCheck = System.currentTimeMillis();
	}
	
	// XOR-decodes an encoded string constant
	private static String decodeString(String encoded)
	{
		char[] chars = encoded.toCharArray();
		int pos = 0;
		// The guard skips the do-while for empty input, so an empty string is returned without
		// indexing.
		if (chars.length > 0) do
		{
			// XORs each character with a key value chosen by pos % 5, so the five key values
			// repeat along the string.
			chars[pos] = (char)(chars[pos] ^
					(pos % 5 == 0 ? 0x5c :
					(pos % 5 == 1 ? 0x3e :
					(pos % 5 == 2 ? 0x43 :
					(pos % 5 == 3 ? 0x5a :
					0x46)))));
			pos++;
		}
		while( pos < chars.length );
		// The result is interned.
		return new String(chars).intern();
	}
	
	private static final String[] strings;
	static
	{
		journalFileName = decodeString("");
		strings = new String[] {
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString(""),
			decodeString("")
		};
		// The logger is assigned last in the static block, after the strings are built.
		log = Logger.getLogger(FreeSpaceLayer.class.getName());
	}
}
