/*
 * Extended by every client interface in this package, so each client also offers save and delete.
 */
package com.dalralin.backup.server.om.client;

import com.dalralin.backup.server.om.BaseObject;
import com.dalralin.backup.server.om.OMException;

/** Saves and deletes any stored object. */
public interface PeerClient {
	BaseObject doSave(BaseObject obj) throws OMException;

	int doDelete(BaseObject obj) throws OMException;
}
