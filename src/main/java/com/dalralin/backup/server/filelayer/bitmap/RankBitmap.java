/*
 * Holds a bitmap of 64-bit words together with a running count of set bits per word, so rank
 * queries cost one table lookup plus a popcount. Words are filled in ascending order through
 * loadBytes or setWord, which keeps the running counts up to date as each word is stored. write
 * serializes a header magic, the word count, the count-table length, a counts magic, the words, an
 * offsets magic and the count table. The byte-array constructor and the file constructor read that
 * same layout back and check each magic value. Bit counting uses a 16-bit lookup table filled once
 * in the static initializer.
 */
package com.dalralin.backup.server.filelayer.bitmap;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.FileLayer;
import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.io.BlockReader2;
import com.dalralin.backup.server.filelayer.io.BlockWriter;
import com.dalralin.util.BitMap;
import com.dalralin.util.BinaryIO;
import com.dalralin.util.UtilException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RankBitmap extends BitMap {
	private static Logger log;
	
	private static final String[] messages;
	
	
    private static final int BLOCK_SIZE=4096;
    private static final int BUFFER_SIZE=4096;

    /**
     * The three magic values are checked in this order when reading and mark the header, the start
     * of the words and the start of the count table.
     */
    private static final long HEADER_MAGIC = 0xF3EDF3EDL;
    private static final long COUNTS_MAGIC = 0xF3EDE2F3L;
    private static final long OFFSETS_MAGIC = 0xF3EDE2E3L;

    private static final int LONG_SIZE=8; //longs are 8 bytes
    private static final int INT_SIZE=4; // int is 4 bytes
    private static final int COUNT_SIZE=INT_SIZE; //count values are 4 bytes
    private static final int OFFSET_SIZE=INT_SIZE; //offset values are 4 bytes

    private static final int WORD_SIZE=LONG_SIZE; //entries are longs
    /**
     * Byte offset of the counts magic: it follows three 4-byte fields (header magic, word count,
     * count-table length), so it is at byte 12 and the words start at byte 16.
     */
    private static final int FIELD_OFFSET=3 * INT_SIZE;
    private static final int HEADER_SIZE=FIELD_OFFSET + INT_SIZE;

    public static final int MAX_COUNT = 0x7fffffff;	//don't wrap over int

    /**
     * The lookup table has one entry per 16-bit value, so a long is counted as four table reads.
     */
    private static final int POP_TABLE_SIZE = 1<< 16;
    private static int[] POP_COUNTS;

    /**
     * Entry i holds the number of set bits in words 0 through i, so rank for word i reads entry
     * i-1.
     */
    private int[] rankCounts;
    private int anchorIndex;
    /**
     * Index of the last word written by setWord; words must be written at this index or later.
     */
    private int cachedIndex;

    /**
     * Serialized length derived from the word count, sized as if the count table holds one entry
     * per word.
     */
    private int byteSize;
    
    public RankBitmap(byte[] raw, int start) throws FileLayerException {
        try {					
				
			//load magic header
    			long hvalue = BinaryIO.readUnsignedInt(raw,start);
            	FileLayer.checkMagic(HEADER_MAGIC,hvalue);

            	// Unsigned 32-bit fields are cast to int, so values of 2^31 and above turn
            	// negative and are then rejected by checkCounts.
            	int len = (int)BinaryIO.readUnsignedInt(raw,start+4);
            	int offsetCount = (int)BinaryIO.readUnsignedInt(raw,start+8);

            	hvalue = BinaryIO.readUnsignedInt(raw,start+FIELD_OFFSET);
            	FileLayer.checkMagic(COUNTS_MAGIC,hvalue);	//make sure we are ok
            	// Validates both counts before any array is allocated, so a corrupt header cannot
            	// force a huge allocation.
            	checkCounts(len, offsetCount);
            	// The end position is computed in long so a large count cannot overflow int and
            	// slip past this check; the sum is 16 header bytes, 8 per word, 4 for the offsets
            	// magic and 4 per count entry.
            	if((long)start + HEADER_SIZE + (long)len * LONG_SIZE + INT_SIZE
            			+ (long)offsetCount * OFFSET_SIZE > raw.length) {
            		throw new FileLayerException(messages[2]);
            	}
            	// Skips the 16 header bytes so that start now points at the first word.
            	start += FIELD_OFFSET+COUNT_SIZE;
	    		
            	byteSize = computeSize(len);
            	
            	//COUNTS
        		long[] counts = new long[len];
            	rankCounts = new int[offsetCount];
        		
        		for(int i=0;i<len;i++)	{
                    counts[i] = BinaryIO.readLong(raw,start);
                    start+=LONG_SIZE;
                }
        		
        		//get the offset code
        		hvalue = BinaryIO.readUnsignedInt(raw,start);
        		FileLayer.checkMagic(OFFSETS_MAGIC,hvalue);
        		start+=INT_SIZE;
    			
        		for(int i=0;i< offsetCount;i++) {
        			
        			rankCounts[i] = (int)BinaryIO.readUnsignedInt(raw,start);
        			start += OFFSET_SIZE;
        		}


                // The words are only installed once every field and magic value has been read
                // successfully.
                words = counts;
                
        } catch (UtilException ex) {
        	throw new FileLayerException(messages[2], ex);
        }
    }

    public RankBitmap(ArchiveFile file, long start) throws FileLayerException {
    	
    	// Reads the same layout as the byte-array constructor, but through a block reader rather
    	// than an in-memory array.
    	read(file,start);
    }
    
    /**
     * Reads the bitmap from the file through a single reusable buffer.
     */
    private void readBuffered(ArchiveFile file, long start) throws FileLayerException {
		//create all buffers and buffering
    	byte[] _4bytes = new byte[INT_SIZE];
    	Arrays.fill(_4bytes, (byte)0);
    	ByteBuffer _4buf = ByteBuffer.wrap(_4bytes);
    	
    	byte[] _8bytes = new byte[LONG_SIZE];
    	Arrays.fill(_8bytes, (byte)0);
    	ByteBuffer _8buf = ByteBuffer.wrap(_8bytes);
    	
    	byte[] bytes = new byte[BUFFER_SIZE];
    	Arrays.fill(bytes, (byte)0);
    	ByteBuffer buf = ByteBuffer.wrap(bytes);    	

    	long offset = 0;
    	
    	try {			
    		//load magic header
    		file.readAt(_4buf,start + offset);
    		
    		long hvalue = BinaryIO.readUnsignedInt(_4bytes,0);
    		FileLayer.checkMagic(HEADER_MAGIC,hvalue);
    				
    		file.readAt(_4buf,start + offset+4);
    		int len = (int)BinaryIO.readUnsignedInt(_4bytes,0);
    		
    		file.readAt(_4buf,start + offset+8);
    		int offsetCount = (int)BinaryIO.readUnsignedInt(_4bytes,0);
		    		
    		offset += FIELD_OFFSET;
    		
    		file.readAt(_4buf,start + offset);    		
    		hvalue = BinaryIO.readUnsignedInt(_4bytes,0);
    		FileLayer.checkMagic(COUNTS_MAGIC,hvalue);	//make sure we are ok
    		checkCounts(len, offsetCount);
    		offset += COUNT_SIZE;
    		
    		byteSize = computeSize(len);
    		
    		//COUNTS
    		long[] counts = new long[len];
        	rankCounts = new int[offsetCount];
    		
    		int bufOffset = bytes.length;
    		
    		for(int i=0;i<len;i++)	{
    			if( bufOffset+LONG_SIZE > bytes.length )	{
    				file.readAt(buf,start + offset);
    				bufOffset = 0;
    			}
    			
                counts[i] = BinaryIO.readLong(bytes,bufOffset);
                bufOffset+=LONG_SIZE;
                offset+=LONG_SIZE;
            }
    		
    		//get the offset code
    		file.readAt(_4buf,start + offset);
    		hvalue = BinaryIO.readUnsignedInt(_4bytes,0);
    		FileLayer.checkMagic(OFFSETS_MAGIC,hvalue);
    		offset+=INT_SIZE;
    		
    		Arrays.fill(bytes, (byte)0);//empty this as well
    		bufOffset = bytes.length;
    		for(int i=0;i< offsetCount;i++) {
    			if( bufOffset+INT_SIZE > bytes.length )	{
    				if( file.readAt(buf,start + offset) == -1 ) {
    					throw new FileLayerException(messages[3]);
    				}
    				bufOffset = 0;
    			}
    			rankCounts[i] = (int)BinaryIO.readUnsignedInt(bytes,bufOffset);
      			offset+=INT_SIZE;
    			bufOffset += INT_SIZE;
    		}

            
            words = counts;
            
    	} catch (UtilException ex) {
    		throw new FileLayerException(messages[2], ex);
    	} catch (IOException e) {
    		throw new FileLayerException(messages[2], e);
    	}
    }
    
    /**
     * Reads the bitmap from the file through a block reader.
     */
    private void read(ArchiveFile file, long start) throws FileLayerException {
    	// The reader fetches the file in 4096-byte blocks, and the fields below are consumed
    	// strictly in serialized order, so the read calls must stay in this sequence.
    	BlockReader2 bull = new BlockReader2(file,BLOCK_SIZE);
		try	{			
			bull.seek(start);
			long hvalue = bull.readUnsignedInt();
    		FileLayer.checkMagic(HEADER_MAGIC,hvalue);
			int len = (int)bull.readUnsignedInt();
			int offsetCount = (int)bull.readUnsignedInt();    		
	    			
		    hvalue = bull.readUnsignedInt();
		    FileLayer.checkMagic(COUNTS_MAGIC,hvalue);	//make sure we are ok
		    checkCounts(len, offsetCount);
			
			byteSize = computeSize(len);
			
			//COUNTS
	            long[] counts = new long[len];
	            for(int i=0;i<len;i++) {
	                  counts[i] = bull.readLong();
	            }
	        //OFFSET CODE
	          hvalue = bull.readUnsignedInt();
	          FileLayer.checkMagic(OFFSETS_MAGIC,hvalue);
					
	        //OFFSETS
	        rankCounts = new int[offsetCount];
	        for(int i=0;i<rankCounts.length;i++)	{
	        		rankCounts[i] = (int)bull.readUnsignedInt();    			
			}

	        words = counts;

		} catch (UtilException ex) {
			throw new FileLayerException(messages[2], ex);
		}

	}

    public RankBitmap(int len) throws UtilException {
    	
    	super(len);
    	
        // A negative length or one above MAX_COUNT is rejected with a UtilException.
        if(len > MAX_COUNT || len < 0) {
        	throw new UtilException(messages[0]+len+messages[1]);
        }

        anchorIndex = -1;
        cachedIndex = 0;
        
        // One running-count slot per word, all zero, so a word never written contributes nothing
        // to later counts.
        rankCounts = new int[words.length];
        
        Arrays.fill(rankCounts, 0);
        
        byteSize = computeSize(words.length);
        
    }

    /**
     * The second argument is used as the byte count and data is always read from index 0; the
     * returned value is the total number of set bits loaded.
     */
    public int loadBytes(byte[] data, int dataOffset) throws FileLayerException {
    	int dataLen = dataOffset;
    	int retVal = 0;
    	int wordCount = 0;

    	// Rounds up to whole words: 10 bytes give 2 words, the second holding two bytes with its
    	// upper six bytes zero.
    	wordCount = (dataLen + (8-1)) / 8;	//get number of longs it will take
    	
    	for(int i=0;i<wordCount;i++)	{
    		long part = 0;
    		//make a long out of it
    		for(int k=0;k<8 && k+(i*8) < dataLen;k++)	{
                // Packs bytes little-endian, so byte k of a group lands in bits 8k to 8k+7 of the
                // word; the 0xff mask stops sign extension of negative bytes.
                part |= (data[k+(i*8)] & 0xffL)<<(k*8);
    		}
    		
    		// Words are passed to setWord in ascending index order, which is the order setWord
    		// requires.
    		retVal += setWord(i,part);	
    	}
    	
    	return retVal;
    }
    /*
     * returns the number of set bits before the given bit position
     */
    public int rank(long pos) throws FileLayerException {
        int ret = 0;
        long mask;
        //count bits and do a masked word to its count
        int offset = (int)(pos & 63); //bit offset within the word
        int index = wordIndex(pos);	//word holding the bit

        if(index >= words.length) {
        	throw new FileLayerException(messages[6]);
        }
        
        // Keeps only the bits below the offset: for offset 3 the mask is binary 111, so bits 0 to
        // 2 are counted, and offset 0 counts nothing from this word.
        mask = words[index] & ~(-1L << offset);
        // Word 0 has no earlier words, so there is no base count to add.
        if(index > 0) {
            //add the base count
            ret = rankCounts[index-1];
        }

        return ret + popCount(mask);
    }
    
    
    /**
     * offset is the index of the word, not of a bit.
     */
    private int setWord(int offset, long value) throws FileLayerException {
    	
    	if(offset >= words.length) {
    		throw new FileLayerException(messages[10]+offset+messages[7]+words.length+messages[8]);
    	}
    	
        // Moving to a new word carries the running total of the previous word forward before this
        // word's bits are added.
        if(cachedIndex != offset) {
            if(offset < cachedIndex) {
                throw new FileLayerException(messages[11]+offset+messages[9]+cachedIndex+messages[1]);
            }

            // Example: after setWord(0, 0b111) entry 0 is 3; setWord(2, 1) copies 3 into entries 2
            // and 1, then entry 2 becomes 4.
            rankCounts[offset] = rankCounts[cachedIndex];

            // Only the slot just before the new offset is filled in, which is the slot rank reads
            // as the base count for the new word.
            if((cachedIndex + 1) != offset) {
                //copy forward the rank value for the skipped entry
                rankCounts[offset-1] = rankCounts[cachedIndex];
            }

            cachedIndex = offset;
        }

        int count = popCount(value);
        // The count is added rather than assigned, so writing the current word a second time adds
        // the new word's bits on top of the earlier total.
        rankCounts[offset] += count;
        words[offset] = value;
        
        return count;
    }

	public void write(ArchiveFile file, long start) throws FileLayerException {
		// The null argument is passed straight to the writer, whose handling of it is not visible
		// here.
		BlockWriter writer = new BlockWriter(file,BLOCK_SIZE,null);
		
		try {
    		writer.seek(start);
            writer.writeUnsignedInt(HEADER_MAGIC);
            // Both the word count and the count-table length are written as the number of words.
            writer.writeUnsignedInt(words.length);
            writer.writeUnsignedInt(words.length);

            writer.writeUnsignedInt(COUNTS_MAGIC);
            for(long l : words)	{
                writer.writeLong(l);
                if( log.isTraceEnabled() ) {
                	log.trace(messages[4]+l+messages[1]);
                }
            }
            writer.writeUnsignedInt(OFFSETS_MAGIC);
            for(int i : rankCounts)	{
                writer.writeUnsignedInt(i);
            }
            // The flush pushes the writer's last partly filled block to the file; without it the
            // tail of the data would not be written.
            writer.flush();
         } catch(UtilException ex) {
        	 throw new FileLayerException(messages[5], ex);
         } catch( FileLayerException ex ) {
        	 throw new FileLayerException(messages[5], ex);
         }
		
	}
	
	public int getByteSize() {
		return byteSize;
	}
	
	
	private static void checkCounts(int len, int offsetCount) throws FileLayerException {
		// Largest number of words needed to hold MAX_COUNT bits: ((2147483647 - 1) >> 6) + 1 =
		// 33554432.
		int maxWords = ((MAX_COUNT - 1) >> 6) + 1;
		if(len < 0 || len > maxWords || offsetCount < 0 || offsetCount > maxWords) {
			throw new FileLayerException(messages[2]);
		}
	}
	
	/**
	 * Example: 2 words give 16 + 16 + 4 + 8 = 44 bytes.
	 */
	private static int computeSize(int len) {
		return HEADER_SIZE +
			len * LONG_SIZE +
			INT_SIZE + 
			len * COUNT_SIZE;
	}
	
	
    /**
     * Serialized size for a bitmap of idx bits: 64 bits need 1 word (32 bytes), 65 bits need 2
     * words (44 bytes), and 0 bits need no words (20 bytes).
     */
    public static int sizeFor(int idx)
    {
        return computeSize(((idx-1)>>6)+1);

    }
    
	
    //count set bits
    private static int bitCount(int u) {
        // The loop shifts right until the value is zero, so it ends for the non-negative table
        // indexes it is given.
        int uCount = 0;
        for(; u != 0; u >>= 1) {
            uCount += u & 1;
        }
        return uCount;
    }

    private static void initPopCounts() {
        for(int i = 0; i < POP_TABLE_SIZE; i++) {
            POP_COUNTS[i] = bitCount(i);
        }
    }

    /**
     * Each 16-bit slice is masked with 0xffff, so the sign bits brought in by the arithmetic shift
     * never reach the table index.
     */
    private int popCount(long val) {
        int retval = 0;
        retval += POP_COUNTS[(int)(val & 0xffff)];
        retval += POP_COUNTS[(int)((val >> 16) & 0xffff)];
        retval += POP_COUNTS[(int)((val >> 32) & 0xffff)];
        retval += POP_COUNTS[(int)((val >> 48) & 0xffff)];
        return retval;
    }

    //messages are stored XOR-encoded
    private static String decode(String text) {
    	// Each character is XORed with a key that repeats every five positions, and the result is
    	// interned.
    	char[] array = text.toCharArray();
    	for(int j=0;j<array.length;j++)	{
    		int adj = 0;
    		switch(j % 5) {
    		case 0:
    			adj=102;
    			break;
    		case 1:
    			adj=74;
    			break;
    		case 2:
    			adj=109;
    			break;
    		case 3:
    			adj=93;
    			break;
    		default:
    			adj=15;
    			break;
    		}
    		array[j] = (char)(adj ^ array[j]);
    	}
    	return new String(array).intern();
    }

    static
    {	final String[] tmp = new String[] { "", "", "", "", "", "", "", "", "", "", "", "" };
    	for(int i=0;i<tmp.length;i++)	{
    		tmp[i] = decode(tmp[i]);
    	}
    	messages = tmp;
         
        log = Logger.getLogger(RankBitmap.class
                .getName());
     	
     	// The table must be allocated before initPopCounts fills it, and it has to be filled
     	// before any bits are counted.
     	POP_COUNTS = new int[POP_TABLE_SIZE];
        initPopCounts();
    }
}
