/*
 * Each destination pairs a description with its writer class and a fixed list of input options.
 * The option names are built from a per-destination prefix, and the list's shape depends on
 * whether the destination is remote.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUIInputOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Arrays;
import java.util.List;

/** The places an archive can be written to; each option's name is a field of the wrapper class. */
public enum DestinationType {
	LOCAL("Local", LocalFSOutputStreamWrapper.class, "local", false),
	FTP("FTP", FTPOutputStreamWrapper.class, "ftp", true),
	SFTP("SFTP", SFTPOutputStreamWrapper.class, "sftp", true),
	CIFS("CIFS", CIFSDestinationOutputStreamWrapper.class, "cifs", true);

	/** Read by loops over the values; stays 0. */
	public static int guardCounter = 0;

	private final String description;
	private final Class outputStreamClass;
	private final List inputOptions;

	/**
	 * A local destination gets two options, name then path, for example localArchiveName and
	 * localArchivePath. A remote destination gets six, in this order: host, port (an integer from
	 * 1 to 65535), user name, password, path and name, so FTP has ftpRemoteHost through
	 * ftpArchiveName. Arrays.asList returns a fixed-size list that is shared by every caller of
	 * getInputOptions.
	 */
	private DestinationType(String description, Class outputStreamClass, String prefix, boolean remote) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		UIInputOption name = new UIInputOption(prefix + "ArchiveName", String.class);
		UIInputOption path = new UIInputOption(prefix + (remote ? "RemotePath" : "ArchivePath"), String.class);
		this.inputOptions = !remote ? Arrays.asList(name, path)
				: Arrays.asList(new UIInputOption(prefix + "RemoteHost", String.class), new IntegerUIInputOption(prefix + "RemotePort", 1, 65535),
						new UIInputOption(prefix + "Username", String.class), new UIInputOption(prefix + "Password", String.class), path, name);
	}

	public String getDescription() {
		return description;
	}

	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	public List getInputOptions() {
		return inputOptions;
	}
}
