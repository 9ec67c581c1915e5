package com.dalralin.backup.server.filelayer.blockstore;

/** Options a block store is opened with. */
public class BlockStoreOptions {
}
