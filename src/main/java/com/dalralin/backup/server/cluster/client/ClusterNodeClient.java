package com.dalralin.backup.server.cluster.client;

import com.dalralin.util.ServerException;

/** What any cluster node answers. */
public interface ClusterNodeClient {
	/** Returns the text it was given: proves the node answers. */
	String echoTest(String text) throws ServerException;
}
