/*
 * Implements the lookup by calling the static BaseDevicePeer method directly, so results and
 * exceptions pass through unchanged.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.BaseDevicePeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;

public class BaseDevicePeerClientImpl extends PeerClientImpl implements BaseDevicePeerClient {
	/**
	 * Nothing is cached, so every call reaches the peer.
	 */
	@Override
	public BaseDevice doGetBaseDeviceByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return BaseDevicePeer.doGetBaseDeviceByPK(devicePath, host);
	}
}
