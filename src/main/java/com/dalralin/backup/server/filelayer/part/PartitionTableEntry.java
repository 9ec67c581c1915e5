/*
 * Keeps only the start sector, sector count and sector size of a partition entry. The boot
 * indicator, CHS addresses and type are accepted and dropped. The kept values are boxed and may be
 * null.
 */
package com.dalralin.backup.server.filelayer.part;

/** One MBR partition table entry: where it starts and how long it is, in sectors of the given size. */
public class PartitionTableEntry {
	private final Long firstSector, sectors, sectorSize;

	public PartitionTableEntry(Short bootIndicator, long[] startChs, Short partitionType, long[] endChs, Long firstSector, Long sectors, Long sectorSize) {
		this.firstSector = firstSector;
		this.sectors = sectors;
		this.sectorSize = sectorSize;
	}

	public Long getFirstSector() {
		return firstSector;
	}

	public Long getLengthInSectors() {
		return sectors;
	}

	public Long getSectorSize() {
		return sectorSize;
	}
}
