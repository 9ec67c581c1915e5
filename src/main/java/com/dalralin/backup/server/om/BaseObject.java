/*
 * Gives every stored object its peer hook and the new and modified flags, both of which are true
 * at construction. save does not use getPeer; instead it passes this object to doSave on the
 * factory's general peer client.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.om.client.PeerClientFactory;

import java.io.Serializable;

/** State every stored object shares: new until inserted, modified until saved. */
public abstract class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean isNew = true;
	private boolean modified = true;

	protected abstract Peer getPeer();

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void save() throws OMException {
		PeerClientFactory.getPeerClientFactory().getPeerClient().doSave(this);
	}
}
