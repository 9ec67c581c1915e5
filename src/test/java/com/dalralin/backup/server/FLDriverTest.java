/*
 * Runs the command-line file-layer driver against a real backup built in the JUnit temporary
 * directory. A source file is written, backed up by BackupTask and restored by RestoreTask, then
 * the driver's check, scan, segment dump, range, block-map and key-file commands run and their
 * printed text is captured through out. Assertions match substrings of that text, so the driver's
 * output format is part of what is tested. Under JUnit 5's default per-method lifecycle each test
 * gets its own driver and temporary directory.
 */
package com.dalralin.backup.server;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.task.test.BackupTask;
import com.dalralin.backup.server.task.test.RestoreTask;
import com.dalralin.util.ServerException;
import com.dalralin.util.crypto.CipherKey;
import com.dalralin.util.crypto.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** FLDriver's commands. Backup and restore first read blank-named properties, so they run the tasks FLDriver would make (block size 4096, 256 blocks a segment). */
class FLDriverTest {
	@TempDir
	Path dir;
	/**
	 * Under JUnit's default lifecycle a new driver is made for each test method, so nothing
	 * carries over between tests.
	 */
	private final FLDriver fl = new FLDriver();

	/** Every third block random, the rest compressible text; 2.5 segments long. */
	private byte[] source(File f) throws Exception {
		// At 2 × 256 × 4096 + 5000 = 2,102,152 bytes, this is two full 256-block segments (blocks
		// 0..511) plus 5000 bytes. Those 5000 bytes are block 512 (4096 bytes) and block 513 (904
		// bytes), which is why segment 2 reports 2 blocks.
		byte[] data = new byte[2 * 256 * 4096 + 5000];
		// The fixed seed makes the random blocks identical on every run.
		Random r = new Random(1);
		// The block number is i / 4096, and blocks 0, 3, 6 and so on are random. Text blocks
		// repeat "backup " with period 7, so block 301 starts at 301 × 4096 = 1,232,896 = 7 ×
		// 176,128, that is at the letter b.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) ((i / 4096) % 3 == 0 ? r.nextInt() : "backup ".charAt(i % 7));
		Files.write(f.toPath(), data);
		return data;
	}

	/**
	 * Swaps System.out for an autoflushing buffer and restores it in finally, even when the
	 * command throws, so a failing command cannot leave later output redirected. Returns
	 * everything printed, decoded with the default charset.
	 */
	private static String out(Executable run) throws Throwable {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.execute();
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}

	@Test
	void compressedBackupRestoresCheckScansAndDumps() throws Throwable {
		File src = dir.resolve("src").toFile(), backup = dir.resolve("backup").toFile(), restored = dir.resolve("restored").toFile();
		byte[] data = source(src);
		new BackupTask(4096, 256, src, dir.toFile(), "backup", 1, 2, 0, null).execute();
		// Only two blocks in three are compressible text, yet the whole backup must still come out
		// smaller than the source.
		assertTrue(backup.length() < data.length);
		new RestoreTask(256, restored, dir.toFile(), "backup", null).execute();
		// The restore must reproduce the source byte for byte, including the short last block.
		assertArrayEquals(data, Files.readAllBytes(restored.toPath()));

		// On the intact backup this must return without throwing; the same call after the file is
		// altered below must throw.
		fl.checkBackup(backup.getPath());
		assertTrue(out(() -> fl.scanFile(backup.getPath())).contains("segment 2: 2 blocks"));
		// segment 1 begins with its index and block count, then block 256's index
		assertTrue(out(() -> fl.processSegment(1, 0, 16, backup.getPath())).contains(" 01 00 00 00 00 01 00 00 00 01 00 00 00 00 00 00"));
		// With start and end both 301, exactly one block is printed. Its first line shows offset
		// 0x0012d000 (301 × 4096) and the bytes of "back".
		String range = out(() -> fl.processFileRange(backup.getPath(), 301L, 301L));
		assertTrue(range.contains(String.format("%08x  62 61 63 6b", 301 * 4096)), range);
		assertFalse(range.contains("block 300"));
		assertTrue(out(() -> fl.processFileWithFlag(backup.getPath(), 1L, 1L, true)).contains("block 1 segment 0"));

		// Reads the byte at the end and writes it back with its low bit changed. This alters the
		// file's tail, so the check must now fail with ServerException.
		try (RandomAccessFile raf = new RandomAccessFile(backup, "rw")) {
			raf.seek(backup.length() - 1);
			raf.write(raf.read() ^ 1);
		}
		assertThrows(ServerException.class, () -> fl.checkBackup(backup.getPath()));
	}

	@Test
	void encryptedBackupRestoresOnlyWithItsKey() throws Exception {
		File src = dir.resolve("src").toFile(), restored = dir.resolve("restored").toFile();
		byte[] data = source(src);
		KeyPair pair = CryptoUtil.generateKeyPair(1024);
		// The same backup as the first test, but given a cipher key made from a fresh 1024-bit
		// pair and the passphrase "secret".
		new BackupTask(4096, 256, src, dir.toFile(), "backup", 1, 1, 1, CryptoUtil.createCipherKey(pair, "secret")).execute();
		new RestoreTask(256, restored, dir.toFile(), "backup", CryptoUtil.createCipherKey(pair, "secret")).execute();
		assertArrayEquals(data, Files.readAllBytes(restored.toPath()));
		// checkBackup is not given a key, yet it must accept the encrypted backup.
		fl.checkBackup(dir.resolve("backup").toString());
		// A key from the same pair but another passphrase must make the restore fail rather than
		// produce wrong data.
		assertThrows(ServerException.class, () -> new RestoreTask(256, restored, dir.toFile(), "backup", CryptoUtil.createCipherKey(pair, "wrong")).execute());
	}

	@Test
	void blockMapListsSegmentsAndSlots() throws Throwable {
		// blocks 600..700 lie in segment 2; block 600 is slot 88 of it (separator strings are blank)
		String[] lines = out(() -> fl.printBlockMap("600", "700")).split("\\R");
		// With blank separators the segment number and the block-and-slot pairs print run
		// together. The slot is the block number minus 2 × 256 = 512, so 600 gives 88 and 700
		// gives 188.
		assertEquals("2", lines[1]);
		assertEquals("60088", lines[3]);
		assertEquals("700188", lines[lines.length - 1]);
	}

	@Test
	void keyFileCommands() throws Exception {
		String key = dir.resolve("key").toString(), locked = dir.resolve("locked").toString(), unlocked = dir.resolve("unlocked").toString();
		// The key file is text that CryptoUtil.decodeKeyPair reads back into the pair the rest of
		// the test uses.
		fl.generateKeyFile(key, 1024);
		KeyPair pair = CryptoUtil.decodeKeyPair(Files.readString(Path.of(key)));
		// Encrypting with "pass" and decrypting with "pass" must give back the key file's exact
		// text, while "other" must throw.
		fl.encryptFile(key, locked, "pass");
		fl.decryptFile(locked, unlocked, "pass");
		assertEquals(Files.readString(Path.of(key)), Files.readString(Path.of(unlocked)));
		assertThrows(ServerException.class, () -> fl.decryptFile(locked, unlocked, "other"));

		// exportPublicKey, writeEncodedPublicKey and printKey name the key file in a blank-named property; these are their calls on the file's key pair
		KeyPair loaded = CryptoUtil.decodeKeyPair(Files.readString(Path.of(key)));
		// The public key must survive encoding and decoding unchanged.
		assertEquals(pair.getPublic(), CryptoUtil.decodePublicKey(CryptoUtil.encodePublicKey(loaded.getPublic())));
		CipherKey fresh = new CipherKey(1, 64);
		// A fresh cipher key is sealed with the loaded public key, and opening it with the private
		// key must give an equal key.
		byte[] sealed = fresh.encodeKey(loaded.getPublic());
		assertTrue(new CipherKey(pair.getPrivate(), sealed, 0, sealed.length).matches(fresh));
		// Keys made from the same pair match only when the passphrase is the same too.
		assertTrue(CryptoUtil.createCipherKey(loaded, "pass").matches(CryptoUtil.createCipherKey(pair, "pass")));
		assertFalse(CryptoUtil.createCipherKey(loaded, "pass").matches(CryptoUtil.createCipherKey(pair, "other")));
	}
}
