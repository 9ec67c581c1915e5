/*
 * Each format pairs a description with its writer class and exactly one input option. Tar takes a
 * Boolean flag named tarUseCompression, and Zip takes an integer choice named zipCompressionLevel
 * from 0 to 9.
 */
package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Collections;
import java.util.List;

/** The archive formats; each option's name is a field of the writer class. */
public enum FileArchiveType {
	TAR("Tar", TarArchiveOutputStream.class, new UIInputOption("tarUseCompression", Boolean.class)),
	ZIP("Zip", ZipArchiveOutputStreamWrapper.class, new IntegerUISelectOption("zipCompressionLevel", 0, 9));

	private final String description;
	private final Class outputStreamClass;
	private final List inputOptions;

	private FileArchiveType(String description, Class outputStreamClass, Object option) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		// singletonList gives an immutable one-element list, so adding to the options throws
		// UnsupportedOperationException; the option is typed Object so either option class fits.
		this.inputOptions = Collections.singletonList(option);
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
