/*
 * Forwards each lookup to the static DiskPeer method with its arguments unchanged; exceptions pass
 * through.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.DiskPeer;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public class DiskPeerClientImpl extends PeerClientImpl implements DiskPeerClient {
	@Override
	public Records doGetAllHost(Host host, int start, int limit) throws OMException, OMNotFoundException {
		return DiskPeer.doGetAllHost(host, start, limit);
	}

	@Override
	public Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException {
		return DiskPeer.doGetByPK(devicePath, host);
	}

	/**
	 * The interface method maps to DiskPeer.doGetAllPathsByHostEnabled, so searching DiskPeer for
	 * doGetPathsByHostEnabled finds nothing.
	 */
	@Override
	public Records doGetPathsByHostEnabled(Host host, int start, int limit) throws OMException, OMNotFoundException {
		return DiskPeer.doGetAllPathsByHostEnabled(host, start, limit);
	}
}
