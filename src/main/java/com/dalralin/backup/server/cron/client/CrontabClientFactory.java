/*
 * Workers get a new RPC proxy on every call, while other roles share one in-process client created
 * at class load.
 */
package com.dalralin.backup.server.cron.client;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.cron.CronException;
import com.dalralin.backup.server.web.rpc.RpcClientFactory;

/** Hands out the scheduler client: on a worker a proxy to the control server, elsewhere this server's scheduler. */
public class CrontabClientFactory {
	private static final CrontabClient client = new CrontabClientImpl();

	public static CrontabClient getCrontabClient() throws CronException {
		return BUServer.isWorkerServer() ? RpcClientFactory.getCronClient().newInstance(CrontabClient.class) : client;
	}
}
