/*
 * Computes the byte size of a backed-up disk from the block index of a finished incremental.
 * getDiskSize loads the set and the incremental through the peer clients and opens the
 * incremental's index file in the set directory. It reads the MBR partition table from block 0 and
 * takes the furthest partition end, then raises that to the end of the furthest stored block. The
 * protected helpers decode the table's little-endian sector fields and packed CHS fields bit by
 * bit, and the error messages come from a string table filled once by the static initializer.
 */
package com.dalralin.backup.server.filelayer.part;

import com.dalralin.backup.server.filelayer.ArchiveFile;
import com.dalralin.backup.server.filelayer.StorageFiles;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PartitionTableReader {

	/**
	 * Returns the larger of two byte extents: the furthest partition end and the furthest stored
	 * block end. Lookup failures become ServerException, and so does an incremental not marked
	 * finished. Once the reader and archive file exist, they are closed on every exit path.
	 */
	public static Long getDiskSize(Host host, Disk disk, Long setId, Long incrementalId) throws ServerException {
		List<PartitionTableEntry> entries = new ArrayList<PartitionTableEntry>();
		Set set;
		try {
			set = PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setId, host);
		} catch (OMException e) {
			throw new ServerException(strings[2], e);
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[7] + setId + strings[10], e);
		}
		File setDirectory = StorageFiles.SetLocator.getSetDirectory(host, set, set.getStorageDisk(), true);
		Incremental incremental;
		try {
			incremental = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient()
					.doGetByPK(incrementalId.longValue(), set, disk);
		} catch (OMException e) {
			throw new ServerException(strings[1] + incrementalId + strings[4] + disk.getDevicePath() + "");
		} catch (OMNotFoundException e) {
			throw new ServerException(strings[9] + incrementalId + strings[5] + disk.getDevicePath() + "");
		}
		if (!incremental.isIncrementalFinished()) {
			throw new ServerException(strings[6] + incrementalId + strings[12] + setId + strings[0] + disk.getDevicePath() + strings[3]);
		}
		ArchiveFile archiveFile = null;
		BlockIndexReader reader = null;
		try {
			File indexFile;
			try {
				// The index file lives in the set directory, and its name is the incremental's
				// file name plus a suffix from the string table.
				indexFile = new File(setDirectory, incremental.getFileName() + strings[11]);
			} catch (NullPointerException e) {
				throw new ServerException(strings[8], e);
			}
			archiveFile = new ArchiveFile(indexFile, "", true);
			reader = new BlockIndexReader(archiveFile);
			reader.open();
			// The block buffer is sized to the reader's block size, so the read below takes bytes
			// 446 to 509 and needs block 0 to be at least 510 bytes long.
			IndexBlock firstBlock = new IndexBlock((int) reader.getBlockSize());
			reader.readBlock(0L, firstBlock);
			ByteBuffer buffer = firstBlock.getBuffer();
			// The MBR partition table: four 16-byte entries starting at offset 446
			byte[] partitionTable = new byte[64];
			buffer.position(446);
			buffer.get(partitionTable, 0, 64);
			ByteBuffer tableBuffer = ByteBuffer.wrap(partitionTable);
			// Each pass reads one 16-byte entry: a boot byte, the start CHS, a type byte, the end
			// CHS, then the first sector and the sector count as unsigned little-endian 32-bit
			// values.
			for (int offset = 0; offset < partitionTable.length; offset += 16) {
				tableBuffer.position(offset);
				byte[] entryBytes = new byte[16];
				tableBuffer.get(entryBytes, 0, 16);
				ByteBuffer entryBuffer = ByteBuffer.wrap(entryBytes);
				// Masking with 0xff keeps the byte in the range 0 to 255 rather than letting it
				// sign-extend.
				Short bootIndicator = (short) (0xff & entryBuffer.get());
				byte[] startChsBytes = new byte[3];
				entryBuffer.get(startChsBytes, 0, 3);
				long[] startChs = decodeChs(startChsBytes);
				Short partitionType = (short) (0xff & entryBuffer.get());
				byte[] endChsBytes = new byte[3];
				entryBuffer.get(endChsBytes, 0, 3);
				long[] endChs = decodeChs(endChsBytes);
				Long firstSector = readUnsignedInt(entryBuffer);
				Long sectorCount = readUnsignedInt(entryBuffer);
				// The sector size is fixed at 512 bytes for every entry.
				entries.add(new PartitionTableEntry(bootIndicator, startChs, partitionType, endChs, firstSector, sectorCount,
						Long.valueOf(512L)));
			}
			// An unused entry has zeros and so adds 0. For example, first sector 2048 with 1000000
			// sectors gives 1002048 * 512 = 513048576 bytes.
			long size = 0L;
			for (PartitionTableEntry entry : entries) {
				size = Math.max(size,
						(entry.getFirstSector().longValue() + entry.getLengthInSectors().longValue())
						* entry.getSectorSize().longValue());
			}
			// Every index block is scanned, so stored data that lies past the last partition still
			// counts. With block size 4096 and block offset 10 on a Linux host, end is 40960 and
			// the size is at least 45056.
			for (long index = 0L; index < reader.getBlockCount(); index++) {
				IndexBlock block = new IndexBlock((int) reader.getBlockSize());
				reader.readBlock(index, block);
				long end = block.getOffset();
				// Linux hosts store block numbers rather than byte offsets
				if (host.isLinuxHost()) {
					end *= reader.getBlockSize();
				}
				size = Math.max(size, end + reader.getBlockSize());
			}
			return size;
		} finally {
			// Either object may still be null if creating or opening it threw, so each close is
			// guarded. The reader is closed before the archive file it wraps.
			if (reader != null) {
				reader.close();
			}
			if (archiveFile != null) {
				archiveFile.close();
			}
		}
	}

	/**
	 * bytesToBits puts bit j of byte k at index k*8+j, least significant bit first. So the first
	 * byte gives the head, the low six bits of the second byte give the sector, and the remaining
	 * ten bits give the cylinder. For example, {0x20, 0x21, 0x00} gives head 32, sector 33 and
	 * cylinder 0.
	 */
	protected static long[] decodeChs(byte[] sectorBytes) {
		boolean[] sectorBitArray = bytesToBits(sectorBytes);
		long[] cylinderInfo = new long[3];
		ArrayList<boolean[]> chsBitArrays = new ArrayList<boolean[]>();
		chsBitArrays.add(0, new boolean[8]); //SideBits
		chsBitArrays.add(1, new boolean[6]); //SectorBits
		chsBitArrays.add(2, new boolean[10]); //CylinderBits
		for (int x = 0; x < 24; x++) {
			if (x < 8) {
				chsBitArrays.get(0)[x] = sectorBitArray[x];
			} else if (x >= 8 && x < 14) {
				chsBitArrays.get(1)[x - 8] = sectorBitArray[x];
			} else {
				chsBitArrays.get(2)[x - 14] = sectorBitArray[x]; //CylinderBits
			}
		}
		
		/**
		 * After converting the Bits to a Long lets reorder
		 * positition 0 = Number of Cylinders
		 * position 1 = Head
		 * position 2 = Sectors
		 */
		cylinderInfo[0] = bitsToLong(chsBitArrays.get(2));
		cylinderInfo[1] = bitsToLong(chsBitArrays.get(0));
		cylinderInfo[2] = bitsToLong(chsBitArrays.get(1));
		return cylinderInfo;
	}


	/**
	 * Index i adds 2 to the power i, so {true, false, true} gives 5. Arrays longer than 64 wrap,
	 * because Java masks the shift count.
	 */
	protected static Long bitsToLong(boolean[] bits) {
		Long value = 0L;

		for (int bit = 0; bit < bits.length; bit++) {
		    if (bits[bit]) {
		        value |= 1L << bit;
		    }
		}
		return value;
	}

	/**
	 * Consumes four bytes from the buffer's current position, least significant byte first. For
	 * example, 00 08 00 00 gives 2048, and the result is always between 0 and 4294967295.
	 */
	protected static Long readUnsignedInt(ByteBuffer buf) {
		int[] ints = new int[4];
		for (int i=0; i<4; i++){
			ints[i] = 0xff & buf.get();
		}
		long b = (long)ints[3]<<24 | ints[2]<<16 | ints[1]<<8 | ints[0];
		return b & 0xffffffffL;
	}

	protected static boolean[] bytesToBits (byte[] bytes){
		boolean[] bits = new boolean[bytes.length * 8];
		for (int cnt = 0; cnt < bytes.length; cnt++) {
			boolean[] sector = byteToBits(bytes[cnt]);
			for (int j = 0; j < sector.length; j++) {
		    	bits[cnt * 8 + j] = sector[j];
			}
		}
		return bits;
	}

	/**
	 * Index 0 holds the least significant bit, so 0x05 gives {true, false, true, false, ...}.
	 */
	protected static boolean[] byteToBits(Byte aByte) {
		boolean[] bits = new boolean[8];
		for (int bitMask =0; bitMask < 8; ++bitMask) {
		    bits[bitMask] = (aByte & (1 << bitMask)) != 0;
		}
		return bits;
	}

	/**
	 * Holds 13 messages indexed by the calls in getDiskSize. It is set once, when the static
	 * initializer finishes.
	 */
	private static final String[] strings;
	static {
		String[] table = new String[13];
		String[] target = table;
		int slot = 0;
		String encoded = "";
		int state = -1;
		// Each pass turns the current encoded text into an interned string and stores it in the
		// current slot. state then picks the next slot: the start value -1 leads to slot 0, and
		// then the slots fill in order through 12.
		decode: while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int limit = length;
			char[] buffer = chars;
			int mode;
			if (length == 1) {
				mode = 0;
			} else {
				mode = 1;
			}
			while (true) {
				// Mode 0 rewrites the char at pos with an XOR key chosen by pos % 5, then returns
				// to mode 1, which checks whether the whole buffer is done.
				if (mode == 0) {
					char[] work = buffer;
					int at = pos;
					while (true) {
						char c = work[at];
						int key;
						switch (pos % 5) {
						case 0:
							key = 125;
							break;
						case 1:
							key = 25;
							break;
						case 2:
							key = 29;
							break;
						case 3:
							key = 91;
							break;
						default:
							key = 99;
							break;
						}
						work[at] = (char) (c ^ key);
						pos++;
						if (limit != 0) {
							break;
						}
						work = buffer;
						at = limit;
					}
					mode = 1;
					continue;
				}
				if (limit <= pos) {
					String value = new String(buffer).intern();
					switch (current) {
					case 0:
						target[slot] = value;
						target = table;
						slot = 2;
						encoded = "";
						state = 1;
						continue decode;
					case 1:
						target[slot] = value;
						target = table;
						slot = 3;
						encoded = "";
						state = 2;
						continue decode;
					case 2:
						target[slot] = value;
						target = table;
						slot = 4;
						encoded = "";
						state = 3;
						continue decode;
					case 3:
						target[slot] = value;
						target = table;
						slot = 5;
						encoded = "";
						state = 4;
						continue decode;
					case 4:
						target[slot] = value;
						target = table;
						slot = 6;
						encoded = "";
						state = 5;
						continue decode;
					case 5:
						target[slot] = value;
						target = table;
						slot = 7;
						encoded = "";
						state = 6;
						continue decode;
					case 6:
						target[slot] = value;
						target = table;
						slot = 8;
						encoded = "";
						state = 7;
						continue decode;
					case 7:
						target[slot] = value;
						target = table;
						slot = 9;
						encoded = "";
						state = 8;
						continue decode;
					case 8:
						target[slot] = value;
						target = table;
						slot = 10;
						encoded = "";
						state = 9;
						continue decode;
					case 9:
						target[slot] = value;
						target = table;
						slot = 11;
						encoded = "";
						state = 10;
						continue decode;
					case 10:
						target[slot] = value;
						target = table;
						slot = 12;
						encoded = "";
						state = 11;
						continue decode;
					// After slot 12 is stored, the finished table is published to strings and the
					// outer loop ends.
					case 11:
						target[slot] = value;
						strings = table;
						break decode;
					default:
						target[slot] = value;
						target = table;
						slot = 1;
						encoded = "";
						state = 0;
						continue decode;
					}
				}
				mode = 0;
			}
		}
	}
}
