/*
 * Builds its message from the resource's friendly name, quota bytes and usage at construction
 * time. The resource must return a Quota object.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.backup.server.filelayer.FileLayerException;

public class QuotaExceededException extends FileLayerException {
	public QuotaExceededException(LimitedResource resource) {
		super(msgFromLimitedResource(resource));
	}

	public static String msgFromLimitedResource(LimitedResource r) {
		return r.getFriendlyName() + " is over its quota of " + r.getQuota().getQuota() + " bytes (" + r.getUsage() + " used)";
	}
}
