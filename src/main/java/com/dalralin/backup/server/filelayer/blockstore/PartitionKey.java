/*
 * Names a partition by host id, set id and device path and compares by value, so it can serve as a
 * hash-map key. A key can be built from raw values, from another key, or from Host, Set and
 * Partition objects, and update and copyFrom overwrite all three fields in place. All three fields
 * feed hashCode, so a key changed while stored in a hash-based collection stops being found there.
 */
package com.dalralin.backup.server.filelayer.blockstore;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.Set;
import com.dalralin.util.uuid.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class PartitionKey {
	protected UUID hostId;
	protected long setId;
	protected String devicePath;
	
	public PartitionKey(UUID hostId, long setId, String devicePath) {
		super();
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}

	/**
	 * The copy shares the same UUID and String objects as the source.
	 */
	public PartitionKey(PartitionKey k) {
		this(k.hostId, k.setId, k.devicePath);
	}
	
	public PartitionKey(Host client, Set set, Partition node) {
		this(client.getHostID(), set.getSetID(), node.getDevicePath());
	}
	
	public void update(UUID hostId, long setId, String devicePath) {
		this.hostId = hostId;
		this.setId = setId;
		this.devicePath = devicePath;
	}
	
	public void copyFrom(PartitionKey k) {
		this.update(k.hostId, k.setId, k.devicePath);
	}
	
	public String getDevicePath() {
		return devicePath;
	}

	public UUID getHostId() {
		return hostId;
	}

	public long getSetId() {
		return setId;
	}
	
	@Override
	public boolean equals(Object o) {
		// isAssignableFrom lets a subclass instance equal a PartitionKey with the same fields.
		if(o == null || !PartitionKey.class.isAssignableFrom(o.getClass())) {
			return false;
		}
		
		PartitionKey k = (PartitionKey)o;
		return new EqualsBuilder()
			.append(hostId, k.hostId)
			.append(setId, k.setId)
			.append(devicePath, k.devicePath)
			.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Built from the same three fields that equals compares, so equal keys give equal hash
		// codes.
		return new HashCodeBuilder()
			.append(hostId.hashCode())
			.append(setId)
			.append(devicePath)
			.toHashCode();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		// Output is a prefix, the host id, then set id and device path, each after the same
		// separator.
		buf.append(lookupStrings[0]);
		buf.append(hostId);
		buf.append(lookupStrings[1]);
		buf.append(setId);
		buf.append(lookupStrings[1]);
		buf.append(devicePath);
		buf.append("");
		return buf.toString();
	}
	
	private final static String[] lookupStrings = {decode_string(""), decode_string("")};

	/**
	 * XORs each character with a repeating five-value key.
	 * @param str the encoded string
	 * @return the decoded, interned string
	 */
	private static String decode_string(String str) {
		char temp[] = str.toCharArray();
		for (int x = 0, cnt = temp.length; x < cnt; x++) {
			int key;
			// Same five-value key cycle as elsewhere: index 6 uses 6 % 5 = 1, key 113.
			switch (x % 5) {
			case 0:
				key = 79;
				break;
			case 1:
				key = 113;
				break;
			case 2:
				key = 11;
				break;
			case 3:
				key = 55;
				break;
			default:
				key = 22;
				break;
			}
			temp[x] ^= key;
		}
		return (new String(temp)).intern();
	}

}
