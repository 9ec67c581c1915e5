package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public interface VolumePeerClient extends PeerClient {
	int doChangeUsage(Volume v, long change) throws OMException, OMNotFoundException;

	Records doGetAllByUser(User u, int start, int limit) throws OMException, OMNotFoundException;

	Records doGetAllOrderByName(int start, int limit) throws OMException, OMNotFoundException;

	Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException;

	Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException;

	Volume doLoadUsageAndQuota(Volume v) throws OMException, OMNotFoundException;

	long doSumDiskUsageAllVolumes() throws OMException;
}
