/*
 * The contract each volume format implements. openSource must run first, to bind the block source
 * and learn the layout. Callers then go from getRootNode or getNode to an InodeRef, turn it into
 * attributes with toKey, and turn those into a directory listing, file content or special file
 * with getEntry. getBlockIterator walks the allocated blocks.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/** A file system read from the blocks of a volume. */
public interface FileSystem {
	/** Reads the volume's description; throws FsException if the volume is not of this file system. */
	VolumeInfo openSource(BlockSource source) throws FsException, IOException;

	void close() throws IOException;

	InodeRef getRootNode();

	InodeRef getNode(String fileName) throws FsException, IOException;

	InodeRef resolvePath(List pathList) throws IOException, FsException;

	Inode toKey(InodeRef ref) throws FsException, IOException;

	FsEntry getEntry(Inode key) throws FsException, IOException;

	void configure(Map argMap);

	List toPathList(String name);

	char getPathSeparator();

	/** The volume's blocks in use, in the file system's own block units. */
	BlockIterator getBlockIterator() throws IOException;

	/**
	 * The default methods are other names that forward to the core methods, so a file system need
	 * only implement the core set.
	 */
	default VolumeInfo setReader(BlockSource source) throws FsException, IOException {
		return openSource(source);
	}

	default InodeRef getRootRef() {
		return getRootNode();
	}

	default Inode getInode(InodeRef ref) throws FsException, IOException {
		return toKey(ref);
	}

	default FsEntry openInode(Inode key) throws FsException, IOException {
		return getEntry(key);
	}

	default void cacheEntries(Map entries) {
		configure(entries);
	}
}
