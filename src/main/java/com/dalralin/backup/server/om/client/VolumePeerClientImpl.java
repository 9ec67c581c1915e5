package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumePeer;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

public class VolumePeerClientImpl extends PeerClientImpl implements VolumePeerClient {
	@Override
	public int doChangeUsage(Volume v, long change) throws OMException, OMNotFoundException {
		VolumePeer.doChangeUsage(v, change);
		return 0;
	}

	@Override
	public Records doGetAllByUser(User u, int start, int limit) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllByUser(u, start, limit);
	}

	@Override
	public Records doGetAllOrderByName(int start, int limit) throws OMException, OMNotFoundException {
		return VolumePeer.doGetAllOrderByName(start, limit);
	}

	@Override
	public Volume doGetByPK(UUID volumeID) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByPK(volumeID);
	}

	@Override
	public Volume doGetByVolumeName(String volumeName) throws OMException, OMNotFoundException {
		return VolumePeer.doGetByVolumeName(volumeName);
	}

	@Override
	public Volume doLoadUsageAndQuota(Volume v) throws OMException, OMNotFoundException {
		return VolumePeer.doLoadUsageAndQuota(v);
	}

	@Override
	public long doSumDiskUsageAllVolumes() throws OMException {
		return VolumePeer.doSumDiskUsageAllVolumes();
	}
}
