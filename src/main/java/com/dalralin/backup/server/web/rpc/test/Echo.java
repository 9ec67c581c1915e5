/*
 * A single String-to-String call, implemented by EchoImpl.
 */
package com.dalralin.backup.server.web.rpc.test;

/** Connection test of the cluster RPC server. */
public interface Echo {
	String echo(String message);
}
