/*
 * Checks the form errors gathered by ArchiveDownloadPage before letting it load path lists.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.util.ServerException;
import com.dalralin.util.web.WebException;

/** A download page: its parameters are validated before the worker server is asked for the paths. */
public class DownloadScreen extends ArchiveDownloadPage {
	public String getDisplayString() {
		return description;
	}

	/** A form error found so far stops the download. */
	protected void validateParameters() throws WebException {
		if (errors.size() > 0) {
			throw new WebException(errors.toString());
		}
	}

	@Override
	protected void loadPathLists() throws ServerException {
		// Runs before the parent's load, so any recorded error stops the download first.
		validateParameters();
		super.loadPathLists();
	}
}
