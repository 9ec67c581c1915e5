/*
 * The two kinds of layer pages, index pages and data pages.
 */
package com.dalralin.backup.server.filelayer;

public enum PageType {
	IDX_PAGE_TYPE, DATA_PAGE_TYPE
}
