/*
 * Decodes ext volumes. openSource reads the superblock at byte 1024 and then the group descriptor
 * table, through which inode() finds a numbered inode's record. getEntry turns a block map or
 * extent tree into one byte offset per logical block, with -1 for holes, and serves it as file
 * content, a link target or a parsed directory. The block iterator reads each group's allocation
 * bitmap.
 */
package com.dalralin.backup.server.fs.extended;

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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The ext2/ext3/ext4 file systems: block maps or extents, directories read entry by entry. */
public class ExtendedFileSystem extends BlockVolume {
	private static final int MAGIC = 0xEF53;
	private static final int EXTENT_MAGIC = 0xF30A;
	private static final long EXTENTS_FLAG = 0x80000;
	private int blockSize;
	private int inodeSize;
	private int inodesPerGroup;
	private int blocksPerGroup;
	private int descSize;
	private long firstDataBlock;
	private long blockCount;
	private byte[] descriptors;
	private int bitmapGroup = -1;
	private byte[] bitmap;

	@Override
	public VolumeInfo openSource(BlockSource source) throws FsException, IOException {
		this.source = source;
		byte[] sb = read(1024, 1024);
		long log = u32(sb, 24);
		blockCount = u32(sb, 4);
		firstDataBlock = u32(sb, 20);
		blocksPerGroup = (int) u32(sb, 32);
		inodesPerGroup = (int) u32(sb, 40);
		// A log above 6 is rejected, so blocks span 1024 to 65536 bytes; log 2 gives 4096.
		if (u16(sb, 56) != MAGIC || log > 6 || blocksPerGroup <= 0 || inodesPerGroup <= 0 || blockCount <= firstDataBlock)
			throw new FsException("not an ext2/3/4 volume");
		blockSize = 1024 << log;
		// Revision 0 volumes have 128-byte inodes; later ones give the size in the superblock.
		inodeSize = u32(sb, 76) == 0 ? 128 : u16(sb, 88);
		// With the 64-bit feature, descriptors may be wider than 32 bytes.
		descSize = (u32(sb, 96) & 0x80) != 0 ? Math.max(32, u16(sb, 254)) : 32;
		int groups = (int) ((blockCount - firstDataBlock + blocksPerGroup - 1) / blocksPerGroup);
		// The table starts in the block after firstDataBlock: at byte 2048 when that field is 1
		// with 1 KiB blocks, and at byte 4096 when it is 0 with 4 KiB blocks.
		descriptors = read((firstDataBlock + 1) * blockSize, groups * descSize);
		return new VolumeInfo(blockSize, blockCount);
	}

	@Override
	public InodeRef getRootNode() {
		return new InodeRef(2);
	}

	private byte[] inode(long number) throws IOException {
		// Inodes are numbered from 1, so with 8192 per group, inode 2 is index 1 of group 0. The
		// inode table's block is at descriptor byte 8, and only the first 128 bytes of the record
		// are read.
		long group = (number - 1) / inodesPerGroup, index = (number - 1) % inodesPerGroup;
		if (number < 1 || group * descSize >= descriptors.length)
			throw new FsException("no inode " + number);
		return read(u32(descriptors, (int) group * descSize + 8) * blockSize + index * inodeSize, 128);
	}

	private static long size(byte[] in) {
		// The high 32 size bits at byte 108 count only for regular files.
		return (u16(in, 0) & 0xF000) == 0x8000 ? u32(in, 4) | u32(in, 108) << 32 : u32(in, 4);
	}

	@Override
	public Inode toKey(InodeRef ref) throws FsException, IOException {
		byte[] in = inode(ref.getInodeNumber());
		return new Inode(ref.getInodeNumber(), u16(in, 0), size(in), u16(in, 2) | u16(in, 120) << 16, u16(in, 24) | u16(in, 122) << 16, u32(in, 16));
	}

	@Override
	public FsEntry getEntry(Inode key) throws FsException, IOException {
		byte[] in = inode(key.getNumber());
		int type = u16(in, 0) & 0xF000;
		long size = size(in);
		// A short link target with no blocks is kept in the inode's block area at byte 40 instead
		// of in data blocks.
		if (type == 0xA000 && size < 60 && u32(in, 28) == 0)
			return new Special(new String(in, 40, (int) size, StandardCharsets.UTF_8));
		long[] offsets = new long[(int) ((size + blockSize - 1) / blockSize)];
		Arrays.fill(offsets, -1);
		// Without extents, level 0 walks the 12 direct pointers, and levels 1 to 3 each take one
		// pointer, from slots 12, 13 and 14, threading the next logical block through idx.
		if ((u32(in, 32) & EXTENTS_FLAG) != 0)
			extents(in, 40, offsets);
		else
			for (int level = 0, idx = 0; level < 4; level++)
				for (int i = level == 0 ? 0 : 11 + level; i < (level == 0 ? 12 : 12 + level); i++)
					idx = (int) map(u32(in, 40 + 4 * i), level, idx, offsets);
		RegularFile file = new RegularFile(source, blockSize, offsets, size);
		if (type == 0x8000)
			return file;
		if (type == 0xA000)
			return new Special(new String(file.readAll(), StandardCharsets.UTF_8));
		// Devices, pipes and sockets become empty special files.
		if (type != 0x4000)
			return new Special("");
		byte[] data = file.readAll();
		Map<String, InodeRef> entries = new HashMap<String, InodeRef>();
		// Each entry holds the inode at 0, the record length at 4, the name length at 6 and the
		// name at 8. A record length under 8 stops the scan, so a zero cannot loop forever, and
		// inode 0 marks an unused entry.
		for (int p = 0, len; p + 8 <= data.length; p += len) {
			len = u16(data, p + 4);
			if (len < 8)
				break;
			String name = new String(data, p + 8, Math.min(data[p + 6] & 0xff, data.length - p - 8), StandardCharsets.UTF_8);
			if (u32(data, p) != 0 && !name.equals(".") && !name.equals(".."))
				entries.put(name, new InodeRef(u32(data, p)));
		}
		return new Dir(entries);
	}

	/** Maps a block-map pointer of the given indirection level from logical block idx; returns the next logical block. */
	private long map(long block, int level, long idx, long[] out) throws IOException {
		// A pointer at level L covers (blockSize/4)^L logical blocks, 1024 at level 1 with
		// 4096-byte blocks; a zero pointer leaves that whole span as holes.
		long span = 1;
		for (int i = 0; i < level; i++)
			span *= blockSize / 4;
		if (block == 0 || idx >= out.length)
			return idx + span;
		if (level == 0) {
			out[(int) idx] = block * blockSize;
			return idx + 1;
		}
		byte[] pointers = read(block * blockSize, blockSize);
		for (int i = 0; i < blockSize / 4 && idx < out.length; i++)
			idx = map(u32(pointers, 4 * i), level - 1, idx, out);
		return idx;
	}

	private void extents(byte[] node, int off, long[] out) throws IOException {
		if (u16(node, off) != EXTENT_MAGIC)
			throw new FsException("bad extent header");
		// The header holds the magic, the entry count at +2 and the depth at +6. The 12-byte
		// entries after it are index entries when the depth is above 0.
		for (int e = 0, p = off + 12; e < u16(node, off + 2); e++, p += 12) {
			if (u16(node, off + 6) > 0) {
				extents(read((u32(node, p + 4) | (long) u16(node, p + 8) << 32) * blockSize, blockSize), 0, out);
				continue;
			}
			long first = u32(node, p), start = u32(node, p + 8) | (long) u16(node, p + 6) << 32;
			int len = u16(node, p + 4);
			// A length above 32768 marks an uninitialised extent, which is left as holes and so
			// reads as zeros.
			for (int k = 0; len <= 32768 && k < len && first + k < out.length; k++)
				out[(int) (first + k)] = (start + k) * blockSize;
		}
	}

	@Override
	public BlockIterator getBlockIterator() {
		return prev -> {
			for (long b = Math.max(0, prev + 1); b < blockCount; b++) {
				if (b < firstDataBlock)
					return b;
				// Bitmaps count from firstDataBlock and are cached in bitmapGroup and bitmap,
				// which every iterator of this instance shares. With firstDataBlock 1 and 8192
				// blocks per group, block 8195 is group 1, bit 2.
				int group = (int) ((b - firstDataBlock) / blocksPerGroup), bit = (int) ((b - firstDataBlock) % blocksPerGroup);
				if (group != bitmapGroup) {
					// a group whose block bitmap was never written counts as all in use
					boolean unwritten = (u16(descriptors, group * descSize + 18) & 2) != 0;
					bitmap = unwritten ? null : read(u32(descriptors, group * descSize) * blockSize, blockSize);
					bitmapGroup = group;
				}
				if (bitmap == null || (bitmap[bit >> 3] >> (bit & 7) & 1) != 0)
					return b;
			}
			return -1;
		};
	}
}
