/*
 * Decodes FAT volumes. openSource reads the boot sector into the layout fields and loads the first
 * FAT, which next and chain walk to turn a cluster chain into byte offsets. toKey and getEntry
 * read the 32-byte directory entry at the byte offset an InodeRef holds, and getEntry scans
 * directories into name maps, joining long names.
 */
package com.dalralin.backup.server.fs.compact;

import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.BlockVolume;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.VolumeInfo;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The FAT12/16/32 file systems. An inode is a directory entry, numbered by its byte offset on the
 * volume; the root directory is inode 0. Blocks are sectors.
 */
public class CompactFileSystem extends BlockVolume {
	/**
	 * Where the 13 UTF-16 characters sit in a long-name entry.
	 */
	private static final int[] NAME_CHARS = { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 };
	private int sectorSize;
	private int clusterSize;
	private int fatBits;
	private long firstDataSector;
	private long totalSectors;
	private long clusters;
	private long rootOffset;
	private int rootSize;
	private long rootCluster;
	private byte[] fat;

	@Override
	public VolumeInfo openSource(BlockSource source) throws FsException, IOException {
		this.source = source;
		byte[] boot = read(0, 512);
		sectorSize = u16(boot, 11);
		int perCluster = boot[13] & 0xff, reserved = u16(boot, 14), fats = boot[16] & 0xff;
		totalSectors = u16(boot, 19) != 0 ? u16(boot, 19) : u32(boot, 32);
		long fatSectors = u16(boot, 22) != 0 ? u16(boot, 22) : u32(boot, 36);
		// bitCount also rejects zero, so later divisions by sector size or by sectors per cluster
		// never divide by zero.
		if ((boot[510] & 0xff) != 0x55 || (boot[511] & 0xff) != 0xAA || Integer.bitCount(sectorSize) != 1 || sectorSize < 512 || sectorSize > 4096
				|| Integer.bitCount(perCluster) != 1 || reserved == 0 || fats == 0 || fatSectors == 0 || totalSectors == 0)
			throw new FsException("not a FAT volume");
		clusterSize = perCluster * sectorSize;
		// With 512-byte sectors, 1 reserved sector, 2 FATs of 9 sectors and 224 root entries, the
		// root starts at byte 9728, the root size is 7168 and data starts at sector 33.
		rootOffset = (reserved + fats * fatSectors) * sectorSize;
		rootSize = (u16(boot, 17) * 32 + sectorSize - 1) / sectorSize * sectorSize;
		firstDataSector = rootOffset / sectorSize + rootSize / sectorSize;
		clusters = (totalSectors - firstDataSector) / perCluster;
		// The type follows from the cluster count alone: 4084 clusters gives FAT12, 4085 gives
		// FAT16 and 65525 gives FAT32.
		fatBits = clusters < 4085 ? 12 : clusters < 65525 ? 16 : 32;
		rootCluster = fatBits == 32 ? u32(boot, 44) : 0;
		fat = read((long) reserved * sectorSize, (int) (fatSectors * sectorSize));
		return new VolumeInfo(sectorSize, totalSectors);
	}

	private long next(long cluster) {
		if (fatBits == 12) {
			// FAT12 entries take 12 bits: cluster 3 starts at byte 4 and, being odd, uses the high
			// 12 bits of that pair.
			int v = u16(fat, (int) (cluster + cluster / 2));
			return (cluster & 1) != 0 ? v >> 4 : v & 0xFFF;
		}
		return fatBits == 16 ? u16(fat, (int) cluster * 2) : u32(fat, (int) cluster * 4) & 0x0FFFFFFF;
	}

	/** The byte offsets of a cluster chain. */
	private long[] chain(long cluster) {
		List<Long> offsets = new ArrayList<Long>();
		long end = fatBits == 12 ? 0xFF8 : fatBits == 16 ? 0xFFF8 : 0x0FFFFFF8;
		// Stops at values 0 or 1, at end-of-chain values, at numbers past the last cluster, or
		// after clusters+1 steps, so a looping chain still ends.
		for (; cluster >= 2 && cluster < clusters + 2 && cluster < end && offsets.size() <= clusters; cluster = next(cluster))
			offsets.add((firstDataSector + (cluster - 2) * (clusterSize / sectorSize)) * sectorSize);
		return offsets.stream().mapToLong(Long::longValue).toArray();
	}

	@Override
	public InodeRef getRootNode() {
		return new InodeRef(0);
	}

	@Override
	public Inode toKey(InodeRef ref) throws FsException, IOException {
		// Byte 0 is the boot sector and never a directory entry, so 0 stands for the root, with a
		// fixed directory mode.
		if (ref.getInodeNumber() == 0)
			return new Inode(0, 0x41ED, 0, 0, 0, 0);
		byte[] e = read(ref.getInodeNumber(), 32);
		boolean dir = (e[11] & 0x10) != 0;
		return new Inode(ref.getInodeNumber(), dir ? 0x41ED : 0x81A4, dir ? 0 : u32(e, 28), 0, 0, seconds(u16(e, 24), u16(e, 22)));
	}

	/** A FAT date and time as seconds since 1970 (0 if none or not a date). */
	private static long seconds(int date, int time) {
		try {
			// Date bits hold years since 1980, the month and the day; time bits hold hours,
			// minutes and two-second units. Date 0 gives month 0, which throws, so the result is
			// 0.
			return LocalDateTime.of(1980 + (date >> 9), date >> 5 & 15, date & 31, time >> 11, time >> 5 & 63, (time & 31) * 2).toEpochSecond(ZoneOffset.UTC);
		} catch (DateTimeException e) {
			return 0;
		}
	}

	@Override
	public FsEntry getEntry(Inode key) throws FsException, IOException {
		long[] offsets;
		int unit = clusterSize;
		// FAT12/16 roots are one fixed region, read as a single piece; a FAT32 root follows
		// rootCluster's chain.
		if (key.getNumber() == 0 && fatBits != 32) {
			offsets = new long[] { rootOffset };
			unit = rootSize;
		} else {
			byte[] e = key.getNumber() == 0 ? null : read(key.getNumber(), 32);
			offsets = chain(e == null ? rootCluster : (long) u16(e, 20) << 16 | u16(e, 26));
			if (e != null && (e[11] & 0x10) == 0)
				return new RegularFile(source, clusterSize, offsets, u32(e, 28));
		}
		Map<String, InodeRef> entries = new HashMap<String, InodeRef>();
		// Long-name entries come before their short entry. The one with bit 0x40 sets the length,
		// and sequence number n fills characters (n-1)*13 onward.
		char[] longName = new char[13 * 64];
		int longLength = 0;
		for (long piece : offsets) {
			byte[] data = read(piece, unit);
			for (int p = 0; p < unit; p += 32) {
				int first = data[p] & 0xff, attr = data[p + 11] & 0xff;
				if (first == 0)
					return new Dir(entries);
				if (attr == 0x0F && first != 0xE5) {
					for (int i = 0, at = ((first & 0x3F) - 1) * 13; i < 13 && at + i < longName.length; i++)
						longName[at + i] = (char) u16(data, p + NAME_CHARS[i]);
					longLength = (first & 0x40) != 0 ? Math.min(longName.length, (first & 0x3F) * 13) : longLength;
					continue;
				}
				String name = longLength > 0 ? new String(longName, 0, longLength) : shortName(data, p);
				longLength = 0;
				int nul = name.indexOf('\0');
				name = nul >= 0 ? name.substring(0, nul) : name;
				// Skips deleted entries, the volume label and the dot entries; the short entry's
				// byte offset becomes its inode number.
				if (first != 0xE5 && (attr & 0x08) == 0 && !name.equals(".") && !name.equals(".."))
					entries.put(name, new InodeRef(piece + p));
			}
		}
		return new Dir(entries);
	}

	private static String shortName(byte[] d, int p) {
		String base = new String(d, p, 8, StandardCharsets.ISO_8859_1).trim(), ext = new String(d, p + 8, 3, StandardCharsets.ISO_8859_1).trim();
		// Byte 12's 0x08 and 0x10 flags lowercase the base and the extension, so README TXT with
		// 0x18 gives readme.txt.
		base = (d[p] & 0xff) == 0x05 ? '\u00e5' + base.substring(1) : base;
		base = (d[p + 12] & 0x08) != 0 ? base.toLowerCase() : base;
		ext = (d[p + 12] & 0x10) != 0 ? ext.toLowerCase() : ext;
		return ext.isEmpty() ? base : base + "." + ext;
	}

	@Override
	public BlockIterator getBlockIterator() {
		return prev -> {
			// Sectors before the data area always count as in use, and data sectors count when
			// their cluster's FAT entry is non-zero. With 4 sectors per cluster and data at 33,
			// sector 41 is cluster 4.
			for (long s = Math.max(0, prev + 1); s < totalSectors; s++) {
				long cluster = 2 + (s - firstDataSector) / (clusterSize / sectorSize);
				if (s < firstDataSector || cluster < clusters + 2 && next(cluster) != 0)
					return s;
			}
			return -1;
		};
	}
}
