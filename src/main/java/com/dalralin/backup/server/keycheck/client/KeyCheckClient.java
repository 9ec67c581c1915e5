/*
 * Callers take it from KeyCheckClientFactory, so the same calls are answered locally or forwarded
 * to the control server, depending on the server's role.
 */
package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.util.key.KeyException;

/** Licence questions; a cluster worker asks the control server under this interface's name. */
public interface KeyCheckClient {
	boolean isModuleEnabled(long featureId) throws KeyException;

	boolean addAgent(Host host, boolean hostTypeChanged, boolean mysqlModuleChanged)
			throws KeyException, OMException, LicenseFeatureExceededException;

	boolean checkDiskUsageOK();
}
