/*
 * Implements save and delete for every client, by calling the static doSave and doDelete on Peer.
 * Every client implementation in this package extends this class to inherit them.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.Peer;

/** Saves and deletes through the object's own Peer, in this server's database. */
public class PeerClientImpl implements PeerClient {
	@Override
	public BaseObject doSave(BaseObject obj) throws OMException {
		return Peer.doSave(obj);
	}

	@Override
	public int doDelete(BaseObject obj) throws OMException {
		Peer.doDelete(obj);
		// Whatever Peer.doDelete reports is dropped; callers always get 0 once the delete returns
		// without throwing.
		return 0;
	}
}
