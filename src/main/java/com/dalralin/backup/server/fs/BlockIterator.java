package com.dalralin.backup.server.fs;

import java.io.IOException;

/** Walks the blocks in use of a volume. */
public interface BlockIterator {
	/** The first block in use after prev (start with -1); -1 when there is none. */
	long next(long prev) throws IOException;
}
