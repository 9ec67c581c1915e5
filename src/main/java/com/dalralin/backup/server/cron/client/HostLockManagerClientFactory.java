/*
 * Chooses where host locks live: on a worker server each call returns an RPC proxy for
 * HostLockManagerClient, so locking happens on the cron server side, while any other server gets
 * one shared local implementation whose lock map sits in this process.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClientFactory;

/** Hands out the host lock manager: the locks are kept on the control server (or this standalone server). */
public class HostLockManagerClientFactory {
	private static final HostLockManagerClient client = new HostLockManagerClientImpl();

	public static HostLockManagerClient getHostLockManagerClient() throws CronException {
		return BUServer.isWorkerServer() ? RpcClientFactory.getCronClient().newInstance(HostLockManagerClient.class) : client;
	}
}
