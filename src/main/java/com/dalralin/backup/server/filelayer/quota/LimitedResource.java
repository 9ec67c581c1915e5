/*
 * Describes a resource whose usage is held against a quota: loadUsageAndQuota reads both values,
 * and updateUsage applies a change to the usage.
 */
package com.dalralin.backup.server.filelayer.quota;

import com.dalralin.util.ServerException;

/** Something with a usage held against a quota (host, volume, disk safe, storage disk). */
public interface LimitedResource {
	Quota getQuota();

	long getUsage();

	void loadUsageAndQuota() throws ServerException;

	void updateUsage(long change) throws ServerException;

	String getType();

	Object getIdentifier();

	String getFriendlyName();
}
