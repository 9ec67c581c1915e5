/*
 * A lookup contract for a host's disks: a range of all of them, one disk by device path, or a
 * range of the paths of the enabled ones, each range given by start and limit.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.util.om.Records;

public interface DiskPeerClient extends PeerClient {
	Records doGetAllHost(Host host, int start, int limit) throws OMException, OMNotFoundException;

	Disk doGetByPK(String devicePath, Host host) throws OMException, OMNotFoundException;

	Records doGetPathsByHostEnabled(Host host, int start, int limit) throws OMException, OMNotFoundException;
}
