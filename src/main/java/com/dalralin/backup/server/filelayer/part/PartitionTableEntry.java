package com.dalralin.backup.server.filelayer.part;

/** One MBR partition table entry. */
public class PartitionTableEntry {
	private final Short bootIndicator, partitionType;
	private final long[] startChs, endChs;
	private final Long firstSector, sectors, sectorSize;

	public PartitionTableEntry(Short bootIndicator, long[] startChs, Short partitionType, long[] endChs, Long firstSector, Long sectors, Long sectorSize) {
		this.bootIndicator = bootIndicator;
		this.startChs = startChs;
		this.partitionType = partitionType;
		this.endChs = endChs;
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
