package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.Set;
import com.dalralin.util.ServerException;

/** Keeps a disk safe within its maximum recovery points. Merging incrementals has no worker in the tree, so an over-limit run fails saying so. */
public class EnforceMaxIncrementalsTask extends SimpleTask {
	private static final long serialVersionUID = 1L;

	private final long setID;
	private final int maxIncrementals;

	public EnforceMaxIncrementalsTask(Set set, int maxIncrementals) {
		super("Enforce Max Recovery Points", TYPE_FAST_TASK, true, new int[] { 4 });
		this.setID = set.getSetID();
		this.maxIncrementals = maxIncrementals;
	}

	/** A negative maximum means no limit. */
	public static boolean isUnlimitedIncrementals(int maxIncrementals) {
		return maxIncrementals < 0;
	}

	@Override
	protected void work() throws ServerException {
		Set set = com.dalralin.backup.server.om.client.PeerClientFactory.getPeerClientFactory().getSetPeerClient().doGetByPK(setID, run.getHost());
		if (!isUnlimitedIncrementals(maxIncrementals) && set.getIncrementalCount() > maxIncrementals)
			throw new ServerException("Disk safe " + setID + " holds " + set.getIncrementalCount() + " recovery points, over "
					+ maxIncrementals + "; merging incrementals is not available");
	}
}
