/*
 * Hands openFileSystem small hand-built volume images and checks which file system claims each
 * one. For each image it also checks the root listing, one file's metadata and content, and how
 * many blocks the block iterator yields. volume wraps a byte array as a BlockInfo of 512-byte
 * blocks, while fat12 and ext2 lay out just the structures their readers need. put writes
 * little-endian integers into an image. A zeroed image is claimed by no file system.
 */
package com.dalralin.backup.server.fs;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.blockstore.BlockInfo;
import com.dalralin.backup.server.fs.compact.CompactFileSystem;
import com.dalralin.backup.server.fs.extended.ExtendedFileSystem;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** AbstractFileSystem.openFileSystem tries each file system; the one that owns the volume reads it. */
class FileSystemTest {
	private static BlockInfo volume(byte[] image) {
		// Blocks are 512 bytes whatever the image's own block size, so the 64 KiB ext2 image has
		// 128 blocks and the FAT image 64; no digests are offered.
		return new BlockInfo() {
			public long getBlockCount() {
				return image.length / 512;
			}

			public byte[] getDigest(long index) {
				return null;
			}

			public byte[] readBlock(long index) {
				// Each read returns a copy of one 512-byte slice, so a reader cannot alter the
				// image.
				return Arrays.copyOfRange(image, (int) index * 512, (int) index * 512 + 512);
			}

			public void close() {
			}
		};
	}

	/** FAT12, 512-byte sectors and clusters: boot, FAT, root directory, then "Long name.txt" (600 bytes) in clusters 2 and 3. */
	private static byte[] fat12(byte[] content) {
		byte[] img = new byte[64 * 512];
		// Offset-value pairs written into the boot sector, one byte each.
		int[] boot = { 11, 0, 12, 2, 13, 1, 14, 1, 16, 1, 17, 16, 19, 64, 22, 1, 510, 0x55, 511, 0xAA };
		for (int i = 0; i < boot.length; i += 2)
			img[boot[i]] = (byte) boot[i + 1];
		byte[] fat = { (byte) 0xF8, (byte) 0xFF, (byte) 0xFF, 0x03, (byte) 0xF0, (byte) 0xFF };
		System.arraycopy(fat, 0, img, 512, fat.length);
		// The root directory starts at byte 1024, the sector after the boot sector and the one FAT
		// sector at 512.
		int root = 1024;
		// The first 32-byte entry holds the long name; at lists where its 13 characters go within
		// the entry, one per two-byte slot.
		img[root] = 0x41;
		img[root + 11] = 0x0F;
		String name = "Long name.txt";
		int[] at = { 1, 3, 5, 7, 9, 14, 16, 18, 20, 22, 24, 28, 30 };
		for (int i = 0; i < 13; i++)
			img[root + at[i]] = (byte) name.charAt(i);
		// The short entry follows at root + 32, holding its 8.3 name, first cluster 2 at offset
		// 26, and the size, low byte first, at 28 and 29: 600 is written as 0x58 then 0x02.
		System.arraycopy("LONGNA~1TXT".getBytes(StandardCharsets.US_ASCII), 0, img, root + 32, 11);
		img[root + 32 + 11] = 0x20;
		img[root + 32 + 26] = 2;
		img[root + 32 + 28] = (byte) (content.length & 0xff);
		img[root + 32 + 29] = (byte) (content.length >> 8);
		// Cluster 2 starts at sector 3, right after the root directory sector, and the 600 bytes
		// run on into cluster 3.
		System.arraycopy(content, 0, img, 3 * 512, content.length);
		return img;
	}

	private static void put(byte[] img, int off, long value, int bytes) {
		for (int i = 0; i < bytes; i++)
			img[off + i] = (byte) (value >> 8 * i);
	}

	/** ext2, 1 KiB blocks, one group: inode table in blocks 5-6, root directory in block 7, "hello.txt" (inode 12, 100 bytes) in block 8. */
	private static byte[] ext2(byte[] content) {
		byte[] img = new byte[64 * 1024];
		// Offset-value pairs for the superblock at byte 1024, each written as a 4-byte
		// little-endian field.
		int[] sb = { 0, 16, 4, 64, 20, 1, 32, 8192, 40, 16 };
		for (int i = 0; i < sb.length; i += 2)
			put(img, 1024 + sb[i], sb[i + 1], 4);
		put(img, 1024 + 56, 0xEF53, 2);
		// The group descriptor at byte 2048 holds block 3 at offset 0 and block 5, the start of
		// the inode table, at offset 8.
		put(img, 2048, 3, 4);
		put(img, 2048 + 8, 5, 4);
		img[3 * 1024] = (byte) 0xFF;
		// Inodes are 128 bytes and numbered from 1, so the root, inode 2, starts one slot into the
		// table and inode 12 starts eleven slots in.
		int root = 5 * 1024 + 128, file = 5 * 1024 + 11 * 128;
		put(img, root, 0x41ED, 2);
		put(img, root + 4, 1024, 4);
		// Offset 40 of each inode holds its first block: 7 for the root directory and 8 for the
		// file. Offset 4 holds the size, and offset 2 of the file holds the user ID 1000 that the
		// test reads back.
		put(img, root + 40, 7, 4);
		put(img, file, 0x81A4, 2);
		put(img, file + 2, 1000, 2);
		put(img, file + 4, content.length, 4);
		put(img, file + 40, 8, 4);
		int dir = 7 * 1024;
		// Two directory entries fill block 7: "." for inode 2 with record length 12, then
		// hello.txt for inode 12 with record length 1012, which runs to the block's end (12 + 1012
		// = 1024). Each entry keeps its name length at offset 6 and its name at offset 8.
		put(img, dir, 2, 4);
		put(img, dir + 4, 12, 2);
		img[dir + 6] = 1;
		img[dir + 8] = '.';
		put(img, dir + 12, 12, 4);
		put(img, dir + 16, 1012, 2);
		img[dir + 18] = 9;
		System.arraycopy("hello.txt".getBytes(StandardCharsets.US_ASCII), 0, img, dir + 20, 9);
		System.arraycopy(content, 0, img, 8 * 1024, content.length);
		return img;
	}

	@Test
	void extVolumeIsReadByExtendedFileSystem() throws Exception {
		byte[] content = "hello".repeat(20).getBytes(StandardCharsets.US_ASCII);
		FileSystem fs = AbstractFileSystem.openFileSystem(volume(ext2(content)));
		assertInstanceOf(ExtendedFileSystem.class, fs);
		// The root listing holds only hello.txt, so "." is not among getEntries' keys.
		assertEquals(Set.of("hello.txt"), ((Directory) fs.getEntry(fs.toKey(fs.getRootNode()))).getEntries().keySet());
		Inode file = fs.toKey(fs.getNode("/hello.txt"));
		assertEquals(1000, file.getUserId());
		byte[] read = new byte[200];
		// read is asked for 200 bytes but returns 100, the size stored in the inode.
		assertEquals(100, ((RecordSource) fs.getEntry(file)).getContent().read(read, 0, 200));
		assertArrayEquals(content, Arrays.copyOf(read, 100));
		BlockIterator used = fs.getBlockIterator();
		long count = 0;
		// The iterator is walked by passing the last block back in, starting from -1, until it
		// answers -1.
		for (long b = -1; (b = used.next(b)) != -1;)
			count++;
		assertEquals(9, count);
	}

	@Test
	void volumeOfNoFileSystemIsRefused() {
		assertThrows(FsException.class, () -> AbstractFileSystem.openFileSystem(volume(new byte[64 * 512])));
	}

	@Test
	void fatVolumeIsReadByCompactFileSystem() throws Exception {
		byte[] content = new byte[600];
		// The first 512 bytes stay zero and the last 88 are 7, so content read from cluster 2
		// alone, or with the clusters in the wrong order, would not match.
		Arrays.fill(content, 512, 600, (byte) 7);
		FileSystem fs = AbstractFileSystem.openFileSystem(volume(fat12(content)));
		assertInstanceOf(CompactFileSystem.class, fs);
		assertEquals(Set.of("Long name.txt"), ((Directory) fs.getEntry(fs.toKey(fs.getRootNode()))).getEntries().keySet());
		Inode file = fs.toKey(fs.getNode("/Long name.txt"));
		assertEquals(32768, FileTypeResolver.getFileType(file));
		byte[] read = new byte[700];
		assertEquals(600, ((RecordSource) fs.getEntry(file)).getContent().read(read, 0, 700));
		assertArrayEquals(content, Arrays.copyOf(read, 600));
		BlockIterator used = fs.getBlockIterator();
		long count = 0;
		for (long b = -1; (b = used.next(b)) != -1;)
			count++;
		assertEquals(5, count);
	}
}
