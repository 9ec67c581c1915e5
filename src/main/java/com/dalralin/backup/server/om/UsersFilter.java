/*
 * Holds the criteria for a user search and turns them into filter and ordering text built from
 * UserPeer column names and fixed fragments held in filterStrings. Username and email count only
 * when non-null. Each permission flag counts only when its paired use toggle is true, and its
 * value then picks the match outcome. getFilterString joins every active criterion's fragment with
 * filterStrings[6]. getOrderByString builds the ordering clause from orderByCol and orderByDir.
 */
package com.dalralin.backup.server.om;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

public class UsersFilter implements Serializable{
	public static final long serialVersionUID = 1L;
	/**
	 * Null means the criterion is left out. Any non-null value, even an empty one, adds a
	 * fragment.
	 */
	private String username = null;
	private String email = null;
	private Boolean enabled = null;
	/**
	 * Each use toggle decides whether its flag is filtered at all. With the toggle set, the paired
	 * value must be non-null for every flag but canAddHost, because it is unboxed to boolean.
	 */
	private Boolean useEnabled = false;
	private Boolean superUser = null;
	private Boolean useSuperUser = false;
	private Boolean canAddHost = null;
	private Boolean useCanAddHost = false;
	private Boolean canAddUser = null;
	private Boolean useCanAddUser = false;
	private Boolean canChangePass = null;
	private Boolean useCanChangePass = false;
	private Boolean mustChangePass = null;
	private Boolean useMustChangePass = false;
	private User user = null;
	private static transient Logger logger;
	public static final int ORDER_BY_USER_NAME = 0;
	public static final int ORDER_BY_EMAIL = 1;
	public static final int ORDER_ASC = 0;
	public static final int ORDER_DESC = 1;
	/**
	 * The defaults of 0 select ORDER_BY_USER_NAME and, since 0 is not ORDER_DESC, the
	 * filterStrings[2] direction fragment.
	 */
	private int orderByCol = 0;
	private int orderByDir = 0;
	
	/**
	 * The slots are used by role. 1 starts the ordering clause, 0 and 2 are the two direction
	 * endings, 4, 5 and 3 wrap a text match, 6 joins criteria, 9 starts a flag test, and 7 and 8
	 * end it for true and false.
	 */
	private static final String[] filterStrings;
	
	static {
		// Filled once at class load, so every instance shares the same fragments.
		String[] strs = new String[10];
		strs[0] = decode("");
		strs[1] = decode("");
		strs[2] = decode("");
		strs[3] = decode("");
		strs[4] = decode("");
		strs[5] = decode("");
		strs[6] = decode("");
		strs[7] = decode("");
		strs[8] = decode("");
		strs[9] = decode("");
		filterStrings = strs;
		logger = Logger.getLogger(UsersFilter.class.getName());
	}
	
	// XORs each character with a repeating five-value key and interns the result
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		char[] key = new char[] {37, 124, 45, 91, 27};
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char)(chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Boolean getSuperUser() {
		return superUser;
	}
	public void setSuperUser(Boolean superUser) {
		this.superUser = superUser;
	}
	public Boolean getCanAddHost() {
		return canAddHost;
	}
	public void setCanAddHost(Boolean canAddHost) {
		this.canAddHost = canAddHost;
	}
	public Boolean getCanAddUser() {
		return canAddUser;
	}
	public void setCanAddUser(Boolean canAddUser) {
		this.canAddUser = canAddUser;
	}
	public Boolean getCanChangePass() {
		return canChangePass;
	}
	public void setCanChangePass(Boolean canChangePass) {
		this.canChangePass = canChangePass;
	}
	public Boolean getMustChangePass() {
		return mustChangePass;
	}
	public void setMustChangePass(Boolean mustChangePass) {
		this.mustChangePass = mustChangePass;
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
	 * Appends the active criteria in a fixed order: username, email, then the six flags. With
	 * username set and useEnabled true, the result is the username fragment, filterStrings[6],
	 * then the mask-1 flag fragment. With no active criterion the result is an empty string.
	 */
	public String getFilterString() {
		StringBuffer sb = new StringBuffer("");
		if (username != null ) {		
			sb.append(getUsernameFilterString());
		}
		
		if (email != null) {
			// The joiner goes in only when something already precedes this criterion, so it never
			// leads the result.
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getEmailFilterString());
		}
		
		if( useEnabled ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getEnabledFilterString());
		}
		
		if( useSuperUser ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getSuperUserFilterString());
		}
		
		if( useCanAddHost ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getCanAddHostFilterString());
		}
		
		if( useCanAddUser ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getCanAddUserFilterString());
		}
		
		if( useCanChangePass ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getCanChangePassFilterString());
		}
		
		if( useMustChangePass ) {
			if (!sb.toString().equals("")) { 
				sb.append(filterStrings[6]);
			}
			sb.append(getMustChangePassFilterString());
		}
		return sb.toString();
	}


	protected String getMustChangePassFilterString() {
		// Each flag has its own bit in FLAGS_COL: enabled 1, superUser 2, canChangePass 4,
		// mustChangePass 8, canAddUser 16, canAddHost 32.
		return getFlagFilterString(UserPeer.FLAGS_COL, 8, mustChangePass);
	}


	protected String getCanChangePassFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, 4, canChangePass);
	}


	protected String getCanAddUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, 16, canAddUser);
	}


	protected String getCanAddHostFilterString() {
		// Boolean.TRUE.equals makes a null canAddHost count as false instead of being unboxed.
		return getFlagFilterString(UserPeer.FLAGS_COL, 32, Boolean.TRUE.equals(canAddHost));
	}


	protected String getSuperUserFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, 2, superUser);
	}


	protected String getEnabledFilterString() {
		return getFlagFilterString(UserPeer.FLAGS_COL, 1, enabled);
	}


	protected String getEmailFilterString() {
		// Builds filterStrings[4], the column, filterStrings[5], the value, then filterStrings[3].
		// The value is uppercased and then escaped by escapeSql, which doubles single quotes, so
		// "o'neil" becomes "O''NEIL".
		StringBuffer sb = new StringBuffer(filterStrings[4]);
		sb.append(UserPeer.EMAIL_ADDRESS_COL)
		.append(filterStrings[5])
		.append(StringEscapeUtils.escapeSql(email.toUpperCase()))
		.append(filterStrings[3]);
		return sb.toString();
	}
	
	/**
	 * Same layout as the email fragment, over USERNAME_COL. It returns Object, but the value is
	 * always the built String.
	 */
	private Object getUsernameFilterString() {
		StringBuffer sb = new StringBuffer(filterStrings[4]);
		sb.append(UserPeer.USERNAME_COL)
		.append(filterStrings[5])
		.append(StringEscapeUtils.escapeSql(username.toUpperCase()))
		.append(filterStrings[3]);
		return sb.toString();
		
	}


	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	
	/**
	 * Only the two ORDER_BY constants map to a column. Any orderByDir other than ORDER_DESC takes
	 * filterStrings[2]; for example, column 1 with direction 1 gives filterStrings[1],
	 * EMAIL_ADDRESS_COL, a space, then filterStrings[0].
	 */
	public String getOrderByString() {
		StringBuffer sb = new StringBuffer(filterStrings[1]);
		String columnName = null;
		switch(orderByCol) {
		case ORDER_BY_USER_NAME:
			columnName = UserPeer.USERNAME_COL;
			break;
		case ORDER_BY_EMAIL:
			columnName = UserPeer.EMAIL_ADDRESS_COL;
			break;
		}
		
		sb.append(columnName)
			.append(" ")
			.append((orderByDir == ORDER_DESC? filterStrings[0] : filterStrings[2]));
		return sb.toString();
	}
	
	
	/**
	 * Lays out filterStrings[9], the column and the mask, then ends with filterStrings[7] when
	 * value is true or filterStrings[8] when false. So the mask picks the bit, and the value picks
	 * which ending fragment is used.
	 */
	protected String getFlagFilterString(String column , int mask, boolean value) {		
		StringBuffer sb = new StringBuffer("");
		sb.append(filterStrings[9])
			.append(column)
			.append("")
			.append(mask)
			.append("");
		if( value ) {
			sb.append(filterStrings[7]);
		}else{
			sb.append(filterStrings[8]);
		}
		return sb.toString();
	}


	public Boolean useEnabled() {
		return useEnabled;
	}


	public void setUseEnabled(Boolean useEnabled) {
		this.useEnabled = useEnabled;
	}


	public Boolean useSuperUser() {
		return useSuperUser;
	}


	public void setUseSuperUser(Boolean useSuperUser) {
		this.useSuperUser = useSuperUser;
	}


	public Boolean useCanAddHost() {
		return useCanAddHost;
	}


	public void setUseCanAddHost(Boolean useCanAddHost) {
		this.useCanAddHost = useCanAddHost;
	}


	public Boolean useCanAddUser() {
		return useCanAddUser;
	}


	public void setUseCanAddUser(Boolean useCanAddUser) {
		this.useCanAddUser = useCanAddUser;
	}


	public Boolean useCanChangePass() {
		return useCanChangePass;
	}


	public void setUseCanChangePass(Boolean useCanChangePass) {
		this.useCanChangePass = useCanChangePass;
	}


	public Boolean useMustChangePass() {
		return useMustChangePass;
	}


	public void setUseMustChangePass(Boolean useMustChangePass) {
		this.useMustChangePass = useMustChangePass;
	}
	
	
}
