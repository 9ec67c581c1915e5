/*
 * Extends the stored user record with login checks, per-session state and permission queries
 * against volumes, hosts and other users. A password check in authorize sets authOK, and
 * isAuthorized combines that flag with the enabled, logged-in, setup and licence conditions. Most
 * permission queries follow one pattern: a disabled user gets false, a superuser gets true, and
 * anyone else gets the flags of a permission row fetched through the PeerClientFactory clients,
 * where a missing row counts as no permission. Log text comes from the messages table, which the
 * static initializer fills when the class loads, before any instance method can read it.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.cluster.client.ControlServerClientFactory;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.util.ServerException;
import com.dalralin.util.key.KeyManager;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.web.WebUser;
import com.dalralin.util.web.util.Option;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class User extends com.dalralin.backup.server.om.BaseUser implements WebUser, Option{

	private static final long serialVersionUID = 1L;
	
	private static Logger logger = Logger.getLogger(User.class.getName());
	
    
    public static final int USER_NAME_MAX_LENGTH = 50;
    public static final int USER_NAME_MIN_LENGTH = 2;
    public static final int EMAIL_ADDRESS_MAX_LENGTH = 255;
    public static final int EMAIL_ADDRESS_MIN_LENGTH = 3;
    public static final int PASSWORD_MAX_LENGTH = 50;
    public static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * Transient, so Java serialization does not restore it; getSessionParams recreates it when it
	 * is null.
	 */
	private transient com.dalralin.util.web.util.Parameters sessionParams;

	/**
	 * Set only by authorize, setAuthOK and init, and on its own it does not mean the user is
	 * authorized; see isAuthorized.
	 */
	protected boolean authOK;
	
	protected transient String invalidUserMessage;

	protected User(UUID userID) {
		super(userID);
		
		init();
	}
	
	public User(String username, String password, String emailAddress, int userTypeID) {
		super(username, password, emailAddress, userTypeID);
		
		init();
	}
	
	public User(String username, String password, String emailAddress,
            boolean enabled, boolean superuser, boolean canAddHost,
            boolean canAddUser, boolean canChangePassword, boolean mustChangePassword) {
        super(username, password, emailAddress, enabled, superuser, canAddHost,
                canAddUser, canChangePassword, mustChangePassword);
        
        init();
    }
	
	/**
	 * Every constructor ends here, so a new user always starts unauthenticated with an empty
	 * parameter set.
	 */
	private void init() {
		authOK = false;
		this.sessionParams = new com.dalralin.util.web.util.Parameters();
	}
	
	public boolean authorize(String password) throws ServerException {
		// A disabled user is refused without touching authOK, but isAuthorized still fails through
		// isValidUser, so an earlier true value grants nothing.
		if(!this.isEnabled()) return false;
		if(passwordMatches(this.password, password)) {
			authOK = true;
		}else {
			authOK = false;
		}
		return authOK;
	}
	
	/**
	 * Reads every character of expected whatever the input, folding all differences into diff
	 * instead of stopping at the first mismatch. The length XOR makes unequal lengths fail: for
	 * "abc" against "ab", diff starts at 3^2 = 1 and can only gain bits, so the result is false.
	 * Missing supplied characters are compared as 0.
	 */
	private static boolean passwordMatches(String expected, String supplied) {
		int expectedLength = expected.length();
		if(supplied == null) return false;
		int suppliedLength = supplied.length();
		int diff = expectedLength ^ suppliedLength;
		for(int i = 0; i < expectedLength; i++) {
			char s = i < suppliedLength ? supplied.charAt(i) : 0;
			diff |= expected.charAt(i) ^ s;
		}
		return diff == 0;
	}
	
	public boolean isAuthorized() {
		// The setup and licence checks return false for non-superusers, so for ordinary users only
		// authOK, enabled status and the logged-in flag matter.
		return authOK && this.isValidUser() && this.getHasLoggedIn() && !this.mustSetRequiredProperties() && !mustActivateLicense();
	}
	
	public synchronized Parameters getSessionParams() {
		// The field is null after deserialization, since no constructor, and so no init, runs
		// then; synchronized stops two threads from creating separate instances.
		if(sessionParams == null) {
			sessionParams = new Parameters();
		}
		return sessionParams;
	}
	
	public void setSessionParams(Parameters sessionParams) {
		this.sessionParams = sessionParams;
	}

	/**
	 * Reports the effective right rather than the stored flag: a disabled user is false and a
	 * superuser is true whatever BaseUser holds. The next two getters follow the same rule.
	 */
	public boolean getCanAddHost() {
	    
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			return super.getCanAddHost();
		}
	}
	
	public boolean getCanAddUser() {
	    
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			return super.getCanAddUser();
		}
	}
	
	public boolean getCanChangePassword() {
	    
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			return super.getCanChangePassword();
		}
	}
    
	/**
	 * Returns true both when a row is saved and when the user already had access, superusers
	 * included, in which case nothing is saved. A null volume or a failed save gives false.
	 */
	public boolean addPermissionsOnVolume(Volume volume) {
		boolean b = false;
		if(volume == null) {
			b = false;
		}else if(canUseVolume(volume)) {
			b = true;
		}else {
			UserVolumePermissions p = new UserVolumePermissions(this,volume);
			try {
				p.save();
				b = true;
			} catch (OMException e) {
				b = false;
			}
		}
		return b;
	}
	
	/**
	 * Returns true when access is already absent, without contacting the store. Otherwise b stays
	 * false unless the delete succeeds.
	 */
	public boolean removePermissionsOnVolume(Volume volume) {
		boolean b = false;
		if(volume == null) {
			b = false;
		}else if(!canUseVolume(volume)) {
			b = true;
		}else {
			UserVolumePermissions p = new UserVolumePermissions(this,volume);
			try {
				PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(p);
				b = true;
			} catch (OMException e) {
				if(logger.isDebugEnabled()) {
					logger.debug(messages[9]);
				}
			}
		}
		return b;
	}

	public boolean canUseVolume(Volume volume) {
	    
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			// Access depends only on a row existing; its contents are not read.
			boolean b = getPermissionsOnVolume(volume) == null ? false : true;
			return b;
		}
	}
	
	/**
	 * Returns null both when no row exists and when the lookup fails, so callers cannot tell the
	 * two apart.
	 */
	public UserVolumePermissions getPermissionsOnVolume(Volume volume) {
		UserVolumePermissions permissions = null;
		try {
			permissions = PeerClientFactory.getPeerClientFactory().getUserVolumePermissionsPeerClient().doGetByUserVolume(this,volume);
		}catch(OMException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[0]);
			}
		} catch (OMNotFoundException e) {
			permissions = null;
		}
		return permissions;
	}

	
	public UserUserPermissions getPermissionsOnUser(User user) {
		return getPermissionsOnUser(user.getUserID());
	}
	public UserUserPermissions getPermissionsOnUser(UUID userID) {
		UserUserPermissions permissions = null;
		try {
			// The key order is the target user first and this user, the administrator, second.
			// This is the reverse of the host lookup, which puts this user first.
			permissions = PeerClientFactory.getPeerClientFactory().getUserUserPermissionsPeerClient().doGetByPK(userID,this.getUserID());
			if(logger.isDebugEnabled()) {
				logger.debug(messages[11] + permissions.toString());
			}
		}catch(OMException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[13]);
			}
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[12]);
			}
			permissions = null;
		}
		return permissions;
	}
	
	
	public boolean canAdminUser(User user) {
		return canAdminUser(user.getUserID());
	}
	
	public boolean canAdminUser(UUID userID) {
	    if(!isEnabled()) return false;
	    
		// The self-check comes before the superuser check, so not even a superuser may administer
		// their own account.
		if(this.userID.equals(userID)) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[15]);
			}
			return false;
		}else if(this.isSuperUser()) {
			return true;
		}else {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[14]);
			}
			boolean b = false;
			UserUserPermissions permissions = getPermissionsOnUser(userID);
			if(permissions == null) {
				b = false;
			}else if(permissions.getUser().isSuperUser() && !permissions.getAdmin().isSuperUser()) {
				// only the super user can edit permissions for the super user 
				// account
				return false;
			}else {
				b = true;
			}
			return b;
		}
	}
	
	
	
	public UserHostPermissions getPermissionsOnHost(Host host) {
		return getPermissionsOnHost(host.getHostID());
	}
	public UserHostPermissions getPermissionsOnHost(UUID hostID) {
		UserHostPermissions permissions = null;
		try {
			permissions = PeerClientFactory.getPeerClientFactory().getUserHostPermissionsPeerClient().doGetByPK(this.getUserID(),hostID);
		}catch(OMException e) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[0],e);
			}
		} catch (OMNotFoundException e) {
			permissions = null;
		}
		return permissions;
	}
	
	public boolean hasPermissionsOnHost(Host host, int massConstant) {
		return hasPermissionsOnHost(host.getHostID(), massConstant);
	}
	public boolean hasPermissionsOnHost(UUID hostID, int massConstant) {
		
	    if(!isEnabled()) return false;
	    
		// This check comes after the enabled check, so a zero mask passes only for enabled users.
		if(massConstant == 0) {
			// an empty permission mask always passes
			return true;
		}else if(this.isSuperUser()) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[5]);
			}
			return true;
		}else {
			boolean b = false;
			
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			
			if(permissions == null) {
				b = false;
				if(logger.isDebugEnabled()) logger.debug(messages[6]);
			}else {
				if(logger.isDebugEnabled()) {
					logger.debug(messages[7] + Integer.toBinaryString(permissions.getPermissions()) + messages[1] + Integer.toBinaryString(massConstant) + messages[3] );
				}
				// Whether the bits match is decided entirely by Util.getBits on the stored bits
				// and the requested mask.
				b = Util.getBits(permissions.getPermissions(), massConstant);
			}
			
			return b;
		}
	}

	public boolean hasAnyOfThesePermissionsOnHost(Host host, int massConstants[]) {
		return hasAnyOfThesePermissionsOnHost(host.getHostID(),massConstants);
	}
	public boolean hasAnyOfThesePermissionsOnHost(UUID hostID, int massConstants[]) {
		
	    if(!isEnabled()) return false;
	    
		// A null array passes, but an empty array skips the loop and returns false for a
		// non-superuser.
		if(massConstants == null) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[8]);
			}
			return true;
		}else if(this.isSuperUser()) {
			if(logger.isDebugEnabled()) {
				logger.debug(messages[5]);
			}
			return true;
		}else {
			boolean b = false;
			for(int i=0;i < massConstants.length;i++) {
				// Each mask triggers its own row lookup through hasPermissionsOnHost, and the loop
				// stops at the first mask that passes.
				b = this.hasPermissionsOnHost(hostID, massConstants[i]);
				if(b) {
					return true;
				}
			}
			return false;
		}
		
	}
	
	
	public boolean hasAnyPermissionsOnHost(Host host) {
		return hasAnyPermissionsOnHost(host.getHostID());
	}
	public boolean hasAnyPermissionsOnHost(UUID hostID) {
		
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// When no row is found, permissions is null, and the NullPointerException caught
				// below turns that into false.
				b = permissions.hasPermissions();
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}
	
	public boolean canBrowseHost(Host host) {
		return canBrowseHost(host.getHostID());
	}
	public boolean canBrowseHost(UUID hostID) {
	    
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// Browsing needs only a row for the host, whatever its flags hold.
				b = !(permissions == null);
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}
	
	
	public boolean canAdminHost(Host host) {
		return canAdminHost(host.getHostID());
	}
	
	public boolean canAdminHost(UUID hostID) {
		
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;
			
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// A null row throws here and is caught below as no admin right.
				b = permissions.getAdmin();
				if(!b && permissions.getRestore() && permissions.getBackup()) {
					// restore and backup together count as admin
					b = true;
				}
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}

	
	public boolean canRestoreHost(Host host) {
		return canRestoreHost(host.getHostID());
	}
	
	public boolean canRestoreHost(UUID hostID) {
	      
        if(!isEnabled()) return false;
        
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;
			
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// Admin rights imply restore. A user counted as admin only through restore plus
				// backup already passes on the restore flag.
				b = permissions.getRestore();
				if(!b){
				    b = permissions.getAdmin();
				}
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}

	
	
	public boolean canRestoreHostFiles(Host host) {
		return canRestoreHostFiles(host.getHostID());
	}
	
	/**
	 * File restore uses exactly the same rule as a host restore.
	 */
	public boolean canRestoreHostFiles(UUID hostID) {
		return canRestoreHost(hostID);
	}
	
	
	public boolean canBackupHost(Host host) {
		return canBackupHost(host.getHostID());
	}
	
	public boolean canBackupHost(UUID hostID) {
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;

			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// Admin rights imply backup, just as they imply restore above.
				b = permissions.getBackup();
				if(!b){
				    b = permissions.getAdmin();
				}
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}
	
	public boolean canChangeQuotaOnHost(Host host) {
		return canChangeQuotaOnHost(host.getHostID());
	}
	
	public boolean canChangeQuotaOnHost(UUID hostID) {
	    if(!isEnabled()) return false;
	    
		if(this.isSuperUser()) {
			return true;
		}else {
			boolean b = false;
			
			UserHostPermissions permissions = getPermissionsOnHost(hostID);
			try {
				// Here the fallback is full control, not the admin flag used by the restore and
				// backup checks.
				b = permissions.getCanChangeQuota();
				if(!b) {
                    b = permissions.getFullControl();
                }
			}catch(NullPointerException e) {
				b = false;
			}
			return b;
		}
	}

	/**
	 * Identity is the user ID alone: two users with null IDs are equal, and any instance of User
	 * or a subclass can match. hashCode follows the same rule, returning 0 for a null ID, so equal
	 * users hash alike.
	 */
	public boolean equals(Object obj) {
		boolean b = false;
		if (obj == null) {
			b = false;
		}else if(!(obj instanceof User)) {
			b = false;
		}else {
			User other = (User) obj;

			if(this.getUserID() == null) {
				if(other.getUserID() == null) {
					b = true;
				}else{
					b = false;
				}
			}else if(this.getUserID().equals(other.getUserID())){
				b = true;
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug(messages[2] + obj + messages[1] + this + messages[3] + b);
		}
		return b;
	}

	public int hashCode() {
		if(userID == null) return 0;
		return userID.hashCode();
	}

	public boolean isCPUser() {
		return false;
	}
	
	public boolean isValidUser() {
		final boolean b;
		// Cleared on every call, so getInvalidUserMessage reports only the latest check and is
		// null for an enabled user.
		invalidUserMessage = null;
		if(!isEnabled()) {
            b = false;
            invalidUserMessage = messages[4];
		}else {
			b = true;
		}
		
		return b;
	}
	
	public String getInvalidUserMessage() {
		return invalidUserMessage;
	}
	
	public boolean mustSetRequiredProperties() {
		if(!isSuperUser()) return false;
		
        try {
            return ControlServerClientFactory.getControlServerClient().requiredPropertiesMustBeSet();
        } catch (ServerException e) {
            // If the control server cannot be asked, the setup is treated as still required, which
            // keeps a superuser from being authorized.
            return true;
        }
	}

	public boolean mustActivateLicense() {
		if(!isSuperUser()) return false;
		
        return !KeyManager.getInstance().isActivated();
        
	}
	
	public boolean isAuthOK() {
        return authOK;
    }

    public void setAuthOK(boolean authOK) {
        this.authOK = authOK;
    }
    
    /**
     * The store is updated before the local field, so if the store throws, the in-memory flag
     * stays unchanged. A not-found result from the store is raised as an OMException.
     */
    public void updateTaskHistoryRefreshEnabledField(boolean b) throws OMException {
        try {
            PeerClientFactory.getPeerClientFactory().getUserPeerClient().doSetUserFlags(this.getUserID(), 128, b);            
        } catch (OMNotFoundException e) {
            throw new OMException(messages[10]);
        }
        setTaskHistoryRefreshEnabled(b);
    }
	
    /**
     * The permission columns use the effective getters, so a superuser shows true and a disabled
     * user false, whatever is stored. A null email becomes an empty string.
     */
    public Object[] toArray() {
    	return new Object[]{
    			getUserID().toString(),
    			getUsername(),
    			getEmailAddress() != null ? getEmailAddress() : "",
    			new Boolean(isEnabled()),
    			new Boolean(isSuperUser()),
    			new Boolean(getCanChangePassword()),
    			new Boolean(getMustChangePassword()),
    			new Boolean(getCanAddUser()),
    			new Boolean(getCanAddHost())
    	};
    }
    
    /**
     * Both interface checks pass through to the user checks, so they share the enabled rule and
     * the message it leaves behind.
     */
    public boolean isValid() {
		return this.isValidUser();
	}
    
    public String getInvalidMessage() {
		return this.getInvalidUserMessage();
	}

	/**
	 * As an option, a user is identified by its ID string and shown by its username.
	 */
	public String getValue() {
        return userID.toString();
    }

    public String getLabel() {
        return username;
    }
    
	private static final String messages[];
	static {
		// XOR-decode the message table
		String encoded[] = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		// Sixteen entries, covering every index that the methods above use (0 to 15).
		String decoded[] = new String[16];
		for (int j = 0; j < encoded.length; j++)
		{
			char c[] = encoded[j].toCharArray();
			for (int i1 = 0; i1 < c.length; i1++)
			{
				char c1 = c[i1];
				c[i1] = (char)(c1 ^ (i1 % 5 == 0 ? '!' : (i1 % 5 != 1 ? (i1 % 5 != 2 ? (i1 % 5 == 3 ? '@' : '~') : 'H') : 'c')));
			}
			// Each decoded entry is interned, so repeated use of a message shares one String
			// instance.
			decoded[j] = new String(c).intern();
		}
		messages = decoded;
	}
}
