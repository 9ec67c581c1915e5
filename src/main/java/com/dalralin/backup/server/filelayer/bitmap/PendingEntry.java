/*
 * A state-file record id that also carries the page index it maps while it waits to be written.
 */
package com.dalralin.backup.server.filelayer.bitmap;

/** A record queued for writing with the page index it maps. */
public class PendingEntry extends RecordHandler {
	/**
	 * Set only by setPageIndex; copyTo and writeKey in RecordHandler leave it as it was.
	 */
	private long pageIndex;

	public void setPageIndex(long pageIndex) {
		this.pageIndex = pageIndex;
	}

	public long getPageIndex() {
		return pageIndex;
	}
}
