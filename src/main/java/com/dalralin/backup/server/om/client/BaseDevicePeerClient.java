/*
 * A lookup contract for a base device keyed by device path and host, declaring both object-layer
 * exceptions.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

public interface BaseDevicePeerClient extends PeerClient {
	BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException;
}
