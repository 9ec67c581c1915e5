/*
 * Answers in-process by returning the very text it was given, null included.
 */
package com.dalralin.backup.server.cluster.client;

public class ClusterNodeClientImpl implements ClusterNodeClient {
	public String echoTest(String text) {
		return text;
	}
}
