/*
 * Turns optional volume search criteria into a filter string and an order-by string for queries on
 * VolumePeer columns. Callers set fields through the setters, then call getFilterString and
 * getOrderByString. Nothing is cached, so each call reflects the current fields. A criterion left
 * null adds nothing to the filter, and neither does the control-panel criterion while its switch
 * is off.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;

public class VolumesFilter implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private String volumeName = null;
	private UUID storagePoolID = null;
	private Boolean cpModuleEnabled = null;
	/**
	 * Decides whether cpModuleEnabled takes part in the filter at all. getFilterString unboxes it,
	 * so setting it to null makes that call throw NullPointerException.
	 */
	private Boolean useCpModuleEnabled = false;
	
	private User user = null;
	public static final int ORDER_BY_VOLUME_NAME = 0;
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	private int orderByCol = ORDER_BY_VOLUME_NAME;
	private int orderByDir = ORDER_ASC;
	
	public String getVolumeName() {
		return volumeName;
	}

	public void setVolumeName(String volumeName) {
		this.volumeName = volumeName;
	}

	public UUID getStoragePoolID() {
		return storagePoolID;
	}

	public void setStoragePoolID(UUID storagePoolID) {
		this.storagePoolID = storagePoolID;
	}

	

	
	public Boolean getCpModuleEnabled() {
		return cpModuleEnabled;
	}

	public void setCpModuleEnabled(Boolean cpModuleEnabled) {
		this.cpModuleEnabled = cpModuleEnabled;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getOrderByCol() {
		return orderByCol;
	}

	public void setOrderByCol(int orderByCol) {
		this.orderByCol = orderByCol;
	}

	public int getOrderByDir() {
		return orderByDir;
	}

	public void setOrderByDir(int orderByDir) {
		this.orderByDir = orderByDir;
	}
	
	/**
	 * Criteria are appended in a fixed order: name, then storage pool, then control-panel flag.
	 * strings[7] goes only between two criteria, never first, and with no criteria the result is
	 * empty.
	 */
	public String getFilterString(){
		StringBuffer filterString = new StringBuffer("");
		if(volumeName != null){
			filterString.append(getVolumeNameFilterString());
		}
		if(storagePoolID != null){
			if(!filterString.toString().equals("")){
				filterString.append(strings[7]);
			}
			filterString.append(getStoragePoolIDFilterString());
		}
		
		if(useCpModuleEnabled){
			if(!filterString.toString().equals("")){
				filterString.append(strings[7]);
			}
			filterString.append(getCPModuleEnabledFilterString());
		}
		
		return filterString.toString();
		
	}
	
	private String getCPModuleEnabledFilterString() {
		StringBuffer moduleEnabledFilterString = new StringBuffer("");
		moduleEnabledFilterString.append(strings[8]);
		moduleEnabledFilterString.append(VolumePeer.FLAGS_COL).append("");
		moduleEnabledFilterString.append(1).append("");
		// cpModuleEnabled must be non-null whenever useCpModuleEnabled is true, or this call
		// throws NullPointerException.
		if(cpModuleEnabled.equals(true)){
			moduleEnabledFilterString.append(strings[10]);
		}else{
			moduleEnabledFilterString.append(strings[9]);
		}
		return moduleEnabledFilterString.toString();
	}

	private String getStoragePoolIDFilterString(){
		StringBuffer sb = new StringBuffer("");
		// The pool UUID is matched as two 64-bit halves, each against its own column.
		sb.append(VolumePeer.STORAGE_POOL_ID_MOST_COL).append(strings[6]).append(storagePoolID.getMostSignificantBits());
		sb.append(strings[7]);
		sb.append(VolumePeer.STORAGE_POOL_ID_LEAST_COL).append(strings[6]).append(storagePoolID.getLeastSignificantBits());
		sb.append("");
		return sb.toString();
	}
	
	private String getVolumeNameFilterString(){
		StringBuffer sb = new StringBuffer(strings[4]);
		// The name is upper-cased before SQL escaping, so o'neil appears in the clause as O''NEIL.
		sb.append(VolumePeer.VOLUME_NAME_COL).append(strings[3]).append(StringEscapeUtils.escapeSql(volumeName.toUpperCase())).append(strings[5]);
		return sb.toString();
	}
	
	public String getOrderByString() {
		StringBuffer sb = new StringBuffer(strings[1]);
		String col = null;
		// Only ORDER_BY_VOLUME_NAME maps to a column. Any other value leaves col null, which
		// StringBuffer appends as the text null.
		switch(orderByCol){
		case ORDER_BY_VOLUME_NAME:col = VolumePeer.VOLUME_NAME_COL;break;
		}
		 // Any direction other than ORDER_DESC, including ORDER_ASC, selects strings[0].
		 sb.append(col).append(" ").append(orderByDir == ORDER_DESC?strings[2]:strings[0]);
		return sb.toString();
	}
	
	public Boolean useCpModuleEnabled() {
		return useCpModuleEnabled;
	}

	public void setUseCpModuleEnabled(Boolean useCpModuleEnabled) {
		this.useCpModuleEnabled = useCpModuleEnabled;
	}

	private static final String[] strings;
	static{
	 strings = new String[11];
	strings[0] = "";
	strings[1] = "";
	strings[2] = "";
	strings[3] = "";
	strings[4] = "";
	strings[5] = "";
	strings[6] = "";
	strings[7] = "";
	strings[8] = "";
	strings[9] = "";
	strings[10] = "";
	}	
	
}
