/*
 * Packs the five coordinates of a restore tree node into one comma-joined string and reads it
 * back; toKey and parse are inverses. For example, set 3, parent 7, no database or table and
 * instance "abc" give "3,7,-1,-1,abc", and parse restores the same fields.
 */
package com.dalralin.backup.server.web.treeview;

/**
 * The key of a node of the MySQL restore tree: instance, set, parent (the MySQL backup's incremental),
 * database index and table index in the schema document; -1 where the node lies above that level.
 */
public class NodeKey {
	private String instanceId = "";
	/**
	 * A new key prints as "-1,-1,-1,-1," until set is called.
	 */
	private long setId = -1L, parentId = -1L, xmlIndex = -1L, tableIndex = -1L;

	public void set(String instanceId, long setId, long parentId, long xmlIndex, long tableIndex) {
		this.instanceId = instanceId;
		this.setId = setId;
		this.parentId = parentId;
		this.xmlIndex = xmlIndex;
		this.tableIndex = tableIndex;
	}

	/** Fields joined by commas, the instance ID last. */
	public String toKey() {
		return setId + "," + parentId + "," + xmlIndex + "," + tableIndex + "," + instanceId;
	}

	/** Reads a key made by toKey; throws IllegalArgumentException when it is not one. */
	public static NodeKey parse(String key) {
		// The limit of 5 keeps any commas in the instance ID inside the last field. A key with
		// fewer than five fields, such as "3,7", is rejected, and a non-numeric field throws
		// NumberFormatException, which is itself an IllegalArgumentException.
		String[] f = key.split(",", 5);
		if (f.length != 5) {
			throw new IllegalArgumentException("not a tree key: " + key);
		}
		NodeKey k = new NodeKey();
		k.set(f[4], Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3]));
		return k;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public long getSetId() {
		return setId;
	}

	public long getParentId() {
		return parentId;
	}

	public long getXmlIndex() {
		return xmlIndex;
	}

	/**
	 * The database index is stored in the xmlIndex field, so both getters return the same value.
	 */
	public long getDatabaseIndex() {
		return getXmlIndex();
	}

	public long getTableIndex() {
		return tableIndex;
	}
}
