/*
 * Opening reads a FileHeader record of its own length from byte 0 and keeps it for getRootNode.
 * Every call that would need the layout after the header throws FsException, so only openSource
 * and getRootNode give results.
 */
package com.dalralin.backup.server.fs.header;

import com.dalralin.backup.server.fs.BinaryCodec;
import com.dalralin.backup.server.fs.BlockIterator;
import com.dalralin.backup.server.fs.BlockVolume;
import com.dalralin.backup.server.fs.FsEntry;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeRef;
import com.dalralin.backup.server.fs.VolumeInfo;
import com.dalralin.backup.server.fs.block.BlockSource;

import java.io.IOException;

/**
 * A volume that begins with a {@link FileHeader} record; FileHeader decides whether it is one (its magic
 * texts and charset are blank strings, so at run time it refuses every volume). Nothing in the tree shows
 * what follows the header, so an accepted volume offers only its header's description.
 */
public class HeaderFileSystem extends BlockVolume {
	private FileHeader header;

	@Override
	public VolumeInfo openSource(BlockSource source) throws FsException, IOException {
		this.source = source;
		FileHeader h = new FileHeader();
		h.setCodec(new BinaryCodec());
		h.readFrom(read(0, h.getRecordLength()), 0);
		// Stored only after readFrom returns, so a failed open keeps the previous header, or null
		// if there was none.
		header = h;
		// The block size comes from the source itself and the count from the header.
		return new VolumeInfo(source.getBlockSize(), h.getBlockCount());
	}

	@Override
	public InodeRef getRootNode() {
		return header == null ? null : new InodeRef(header.getInode());
	}

	@Override
	public Inode toKey(InodeRef ref) throws FsException {
		throw new FsException("no layout known after the volume header");
	}

	@Override
	public FsEntry getEntry(Inode key) throws FsException {
		throw new FsException("no layout known after the volume header");
	}

	@Override
	public BlockIterator getBlockIterator() throws FsException {
		throw new FsException("no layout known after the volume header");
	}
}
