/*
 * Maps a range of source blocks of a chunked backup file to the segments that hold them. It also
 * maps each block to its position when those segments are read back to back. getNeededSegments
 * produces the ordered segment list that mapBlockLocations expects.
 */
package com.dalralin.backup.server.filelayer.journal;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the source blocks of a chunked backup file lie: segment n holds source blocks
 * n*chunk .. n*chunk+chunk-1 (chunk 256 unless given).
 */
public class SegmentLocator {
	public static final int SEGMENT_BLOCKS = 256;

	public static int[] getNeededSegments(int startBlock, int endBlock) {
		return getNeededSegments(startBlock, endBlock, SEGMENT_BLOCKS);
	}

	/** The segments holding source blocks startBlock..endBlock (inclusive), in order. */
	public static int[] getNeededSegments(int startBlock, int endBlock, int chunk) {
		int first = startBlock / chunk;
		// Blocks 300..700 with chunk 256 give segments 1 and 2. An end that lies before the
		// start's segment gives an empty array.
		int[] segments = new int[Math.max(0, endBlock / chunk - first + 1)];
		for (int i = 0; i < segments.length; i++)
			segments[i] = first + i;
		return segments;
	}

	public static Map<Integer, Integer> mapBlockLocations(int startBlock, int endBlock, int[] segments) {
		return mapBlockLocations(startBlock, endBlock, segments, SEGMENT_BLOCKS);
	}

	/** Source block to its block slot when the given segments are read one after another. */
	public static Map<Integer, Integer> mapBlockLocations(int startBlock, int endBlock, int[] segments, int chunk) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < segments.length; i++) {
			int base = segments[i] * chunk;
			// Only the part of each segment inside the range is mapped. Segment 1 (base 256) at
			// list position 0 maps block 300 to 44; segment 2 at position 1 maps block 512 to 256.
			for (int b = Math.max(startBlock, base); b <= Math.min(endBlock, base + chunk - 1); b++)
				map.put(b, i * chunk + b - base);
		}
		return map;
	}
}
