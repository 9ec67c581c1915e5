/*
 * Writes an incremental header of HEADER_SIZE bytes, reads it back whole, then cuts the written
 * file to 10 bytes and expects reading to fail. The Incremental's overrides fix its set and device
 * name, so the file path depends only on the temporary storage disk.
 */
package com.dalralin.backup.server.filelayer.partition;

import static org.junit.jupiter.api.Assertions.*;

import com.dalralin.backup.server.filelayer.FileLayerException;
import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Incremental;
import com.dalralin.backup.server.om.Set;
import com.dalralin.backup.server.om.StorageDisk;
import com.dalralin.backup.server.om.Volume;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PartitionFileLayerTest {
	@TempDir
	File dir;

	/** The header an incremental backup keeps for the next one reads back whole, and a cut one is refused. */
	@Test
	void incrementalHeaderReadsBackOnlyWhole() throws Exception {
		Set backupSet = new Set(new Host(new Volume(null, "v"), "h", 0, new Quota()), 5, 1, 1, 1);
		backupSet.setStorageDisk(new StorageDisk(dir.getPath()));
		// The overrides give a fixed set and device name "sda1", so no stored objects are needed.
		Incremental inc = new Incremental(1L) {
			@Override
			public Set getSet() {
				return backupSet;
			}

			@Override
			public String getStorageDevName() {
				return "sda1";
			}
		};
		byte[] header = new byte[PartitionFileLayer.HEADER_SIZE];
		// Setting the first and last bytes shows that both ends of the header survive the round
		// trip.
		header[0] = 7;
		header[header.length - 1] = 9;
		PartitionFileLayer.writeIncrementalHeader(inc, header);
		assertArrayEquals(header, PartitionFileLayer.readIncrementalHeader(inc));
		// The header file is the device name plus FILE_SUFFIX inside the set's directory on the
		// storage disk.
		File written = new File(PartitionFileLayer.getSetDirectory(inc.getHost(), backupSet, backupSet.getStorageDisk(), false), "sda1" + PartitionFileLayer.FILE_SUFFIX);
		try (RandomAccessFile f = new RandomAccessFile(written, "rw")) {
			// 10 bytes is shorter than HEADER_SIZE, so the header read back would be cut short.
			f.setLength(10);
		}
		assertThrows(FileLayerException.class, () -> PartitionFileLayer.readIncrementalHeader(inc));
	}
}
