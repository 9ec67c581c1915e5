/*
 * Holds optional host search criteria and sort settings and turns them into SQL text.
 * getFilterString joins one clause per active criterion, and getOrderByString builds the sort
 * clause from orderByCol and orderByDir. A criterion is active when hostName, description,
 * volumeID or deleted is non-null, when hostType differs from NO_HOST_TYPE, or when a use flag is
 * true for the three flag filters. The private builders share the token table filterSqlTokens,
 * which decode fills when the class loads, before any instance exists.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class HostsFilter implements Serializable{
	@SuppressWarnings("unused")
	private static transient Logger logger = Logger.getLogger(HostsFilter.class.getName());
	private static final long serialVersionUID = 1L;


	

	public Boolean isCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean checkPointModuleEnabled) {
		this.cpModuleEnabled = checkPointModuleEnabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getDeleted() {
		return deleted;
	}


	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}


	public Boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String host) {
		this.hostName = host;
	}




	public Integer getHostType() {
		return hostType;
	}

	public void setHostType(Integer hostType) {
		this.hostType = hostType;
	}

	public Boolean isMySQLModuleEnabled() {
		return mySQLModuleEnabled;
	}

	public void setMySQLModuleEnabled(Boolean mySQLModuleEnabled) {
		this.mySQLModuleEnabled = mySQLModuleEnabled;
	}


	/**
	 * Column choices read by getOrderByString, which maps each of these six values to one HostPeer
	 * or VolumePeer column.
	 */
	public final static int ORDER_BY_HOST_NAME = 0;
	public final static int ORDER_BY_DESCRIPTION = 1;
	public final static int ORDER_BY_LAST_FINISHED = 2;
	public final static int ORDER_BY_DISK_USAGE = 3;
	public final static int ORDER_BY_VOLUME =4;
	public final static int ORDER_BY_HOST_TYPE =5;
	
	/**
	 * Any orderByDir other than ORDER_DESC takes the ascending token, so unexpected values behave
	 * like ORDER_ASC.
	 */
	public final static int ORDER_ASC=0;
	public final static int ORDER_DESC=1;
	private int orderByDir = ORDER_ASC;
	private String hostName = null;

	
	private String description = null;
	private UUID volumeID = null;
	private Boolean enabled = null;
	/**
	 * Gates the enabled clause, so enabled is ignored until this is true. While it is true,
	 * enabled must be non-null, because getEnabledFilterString calls equals on it.
	 */
	private Boolean useEnabled = false;
	/**
	 * Sentinel meaning no host-type clause; getFilterString adds the type clause for any other
	 * value.
	 */
	public final static int NO_HOST_TYPE = -9;
	private Integer hostType = NO_HOST_TYPE;
	private Boolean cpModuleEnabled = null;
	/**
	 * Gates the CP module clause the same way; while true, cpModuleEnabled must be non-null
	 * because equals is called on it.
	 */
	private Boolean useCpModuleEnabled = false;
	private Boolean mySQLModuleEnabled = null;
	/**
	 * Gates the MySQL module clause the same way; while true, mySQLModuleEnabled must be non-null
	 * for the same reason.
	 */
	private Boolean useMySQLModuleEnabled = false;
	private User user =null;
	/**
	 * Starts as false rather than null, so a fresh filter already adds a deleted-flag clause; only
	 * null drops that clause.
	 */
	private Boolean deleted = false;



	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}


	/**
	 * Defaults to sorting by host name.
	 */
	private int orderByCol = ORDER_BY_HOST_NAME;


	
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public UUID getVolumeID() {
		return volumeID;
	}

	public void setVolumeID(UUID volumeID) {
		this.volumeID = volumeID;
	}




	/**
	 * Appends clauses in a fixed order: host name, host type, description, CP module, MySQL
	 * module, enabled, volume, deleted. Before every clause except the first it adds the separator
	 * filterSqlTokens[7], found by checking whether the buffer is still empty. Example: with only
	 * hostName set and other fields at their defaults, the result is the host-name clause, the
	 * separator, then the deleted clause, because deleted starts as false.
	 */
	public String getFilterString(){
		StringBuffer buffer = new StringBuffer("");

		

		if (hostName != null) {
			buffer.append(getHostNameFilterString());
		}

		// hostType must not be null here, since comparing it with the int sentinel unboxes it.
		if (hostType != HostsFilter.NO_HOST_TYPE) {
			if (!buffer.toString().equals(""))
				buffer.append(filterSqlTokens[7] );

			buffer.append( getHostTypeFilterString() );
		}
		
		if (description != null) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append(getDescriptionFilterString());
		}
		
		if (useCpModuleEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append(getCPModuleEnabledFilterString());
		}
		
		if (useMySQLModuleEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append(getMySQLModuleEnabledFilterString());
		}

		if (useEnabled) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append(getEnabledFilterString());
		}
		
		if (volumeID != null) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append( getVolumeFilterString() );
		}
		
		
		if (deleted != null) {
			if (!buffer.toString().equals(""))
				buffer.append( filterSqlTokens[7] );

			buffer.append(getDeletedFilterString());
		}



		return buffer.toString();
	}

	/**
	 * Starts with filterSqlTokens[9], then adds the column chosen by orderByCol, a space and a
	 * direction token: filterSqlTokens[10] for ORDER_DESC, filterSqlTokens[11] otherwise. A value
	 * outside 0 to 5 leaves col null, which StringBuffer appends as the text null.
	 */
	public String getOrderByString() {
		StringBuffer buffer = new StringBuffer( filterSqlTokens[9] );
		String col = null;
		switch(orderByCol) {
		case ORDER_BY_HOST_NAME:
			col=HostPeer.HOST_NAME_COL;
			break;
		case ORDER_BY_DESCRIPTION:
			col=HostPeer.DESCRIPTION_COL;
			break;
		case ORDER_BY_LAST_FINISHED:
			col=HostPeer.LAST_BACKUP_TASK_FINISH_TIME_COL;
			break;
		case ORDER_BY_DISK_USAGE:
			col=HostPeer.DISK_USAGE_COL;
			break;
		case ORDER_BY_VOLUME:
			col=VolumePeer.VOLUME_NAME;
			break;
		case ORDER_BY_HOST_TYPE:
			// Host type is the only column given a prefix, filterSqlTokens[8].
			col=filterSqlTokens[8]+HostPeer.HOST_TYPE_COL+"";
			break;
		}
		buffer.append( col).append(" ").append( (orderByDir==ORDER_DESC)?filterSqlTokens[10]:filterSqlTokens[11]);
		return buffer.toString();
	}



	/**
	 * These use methods return the gate flags that decide whether the matching value filters take
	 * part in getFilterString; the isX getters return the values being matched.
	 */
	public Boolean useEnabled() {
		return useEnabled;
	}

	public void setUseEnabled(Boolean enabled) {
		this.useEnabled = enabled;
	}

	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean cpModuleEnabled) {
		this.useCpModuleEnabled = cpModuleEnabled;
	}

	public Boolean useMySQLModuleEnabled() {
		return useMySQLModuleEnabled;
	}

	public void setUseMySQLModuleEnabled(Boolean useMySQLModuleEnabled) {
		this.useMySQLModuleEnabled = useMySQLModuleEnabled;
	}



	// /////////////////////////////////////////////////
	// PRIVATE METHODS
	// ////////////////////////////////////////////////

	private String getDescriptionFilterString() {
		// Puts the column and the value between tokens 1, 2 and 0. The value is passed through
		// escapeSql, which doubles single quotes, and is then upper-cased.
		StringBuffer buffer = new StringBuffer(  filterSqlTokens[1] );
		buffer.append(HostPeer.DESCRIPTION_COL).append(  filterSqlTokens[2] ).append(StringEscapeUtils.escapeSql(description).toUpperCase()).append(  filterSqlTokens[0] );

		return buffer.toString();
	}
	

	/**
	 * The deleted, CP module, MySQL module and enabled clauses share one shape. Each is
	 * filterSqlTokens[4], the flags column, a constant (8 here, 32, 64 and 1 in the others), then
	 * filterSqlTokens[5] when the Boolean is true or filterSqlTokens[3] when it is false.
	 */
	private String getDeletedFilterString() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append(  filterSqlTokens[4] ).append(HostPeer.FLAGS_COL).append("");
		buffer.append( 8 ).append("");

		// equals(true) autoboxes true, so only Boolean.TRUE takes this branch. deleted is non-null
		// here because getFilterString checks it first.
		if (deleted.equals(true))
			buffer.append(  filterSqlTokens[5] );
		else
			buffer.append( filterSqlTokens[3] );

		return buffer.toString();
	}

	private String getHostNameFilterString() {
		StringBuffer buffer = new StringBuffer(  filterSqlTokens[1] );
		// Unlike the description clause, the value is upper-cased before escaping; hostName is
		// non-null because getFilterString checks it.
		buffer.append(HostPeer.HOST_NAME_COL).append(  filterSqlTokens[2] ).append(StringEscapeUtils.escapeSql(hostName.toUpperCase())).append(  filterSqlTokens[0] );

		return buffer.toString();
	}
	private String getHostTypeFilterString() {
		StringBuffer buffer = new StringBuffer("");
		// Column, comparison token filterSqlTokens[6], then the number, appended without escaping
		// since hostType is an Integer.
		buffer.append(HostPeer.HOST_TYPE_COL).append(  filterSqlTokens[6] ).append(hostType.toString());
		

		return buffer.toString();
	}

	private String getCPModuleEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append(  filterSqlTokens[4] ).append(HostPeer.FLAGS_COL).append("");
		buffer.append( 32 ).append("");

		if (cpModuleEnabled.equals(true))
			buffer.append(  filterSqlTokens[5] );
		else
			buffer.append( filterSqlTokens[3] );

		return buffer.toString();
		
	}
	
	private String getMySQLModuleEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append(  filterSqlTokens[4] ).append(HostPeer.FLAGS_COL).append("");
		buffer.append( 64 ).append("");

		if (mySQLModuleEnabled.equals(true))
			buffer.append(  filterSqlTokens[5] );
		else
			buffer.append( filterSqlTokens[3] );

		return buffer.toString();
		
	}
	
	private String getEnabledFilterString() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append(  filterSqlTokens[4] ).append(HostPeer.FLAGS_COL).append("");
		buffer.append( 1 ).append("");

		if (enabled.equals(true))
			buffer.append(  filterSqlTokens[5] );
		else
			buffer.append( filterSqlTokens[3] );

		return buffer.toString();
	}



	/**
	 * Matches the UUID as two 64-bit halves in separate columns, most significant bits against
	 * VOLUME_ID_MOST and least against VOLUME_ID_LEAST. The two tests are joined by the same
	 * separator getFilterString puts between clauses.
	 */
	private String getVolumeFilterString() {
		StringBuffer buffer = new StringBuffer("");

		buffer.append(HostPeer.VOLUME_ID_MOST).append(  filterSqlTokens[6] ).append(volumeID.getMostSignificantBits());
		buffer.append(  filterSqlTokens[7]  );
		buffer.append(HostPeer.VOLUME_ID_LEAST).append(  filterSqlTokens[6]  ).append(volumeID.getLeastSignificantBits());
		buffer.append( "" );

		return buffer.toString();
	}

	// SQL fragments are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded) {
		// XORs each char with one of five keys chosen by its index mod 5; for example, index 7
		// gives 7 mod 5 = 2 and key 62. Because XOR undoes itself, a second pass returns the
		// input. The result is interned, so equal tokens share one String.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 58;
				break;
			default:
				key = 2;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

/**
 * The builders use fixed indexes into this table, such as 7 for the clause separator and 9 for the
 * sort prefix, so reordering entries changes every clause built from it.
 */
private final static String[] filterSqlTokens = new String[]{ decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("") } ;
}
