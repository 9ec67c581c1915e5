/*
 * Links one user to one host with an int bitmask of permissions and persists it through a
 * UserHostPermissionsPeer. The RESTORE, ADMIN, BACKUP and CAN_CHANGE_QUOTA flags each occupy one
 * bit and are read and written through Util.getBits and Util.setBits. Every setter marks the
 * object modified.
 */
package com.dalralin.backup.server.om;

public class BaseUserHostPermissions extends BaseObject
  {
    private static final long serialVersionUID = 1L;
    /**
     * The flags are bits 2, 4, 8 and 16, and bit 0 is not used. For example, RESTORE plus BACKUP
     * gives 10, which toString prints as 1010.
     */
    public static final int NO_PERMISSIONS = 0;
    public static final int RESTORE=1<<1;
    public static final int ADMIN=1<<2;
    public static final int BACKUP=1<<3;
    public static final int CAN_CHANGE_QUOTA =1<<4;
    public UserHostPermissionsPeer peer;
    protected User user;
    protected Host host;
    protected int permissions;
    private static final String[] messages;
    
    static {
      String as[] = new String[2];
      for(int index = 0; index < as.length; index++) {
        as[index] = decode("");
      }
      messages = as;
    }

    // Reverses the XOR masking applied to the stored message literals
    private static String decode(String encoded){
      char ac[] = encoded.toCharArray();
      for(int pos = 0; pos < ac.length; pos++) {
        int mask;
        switch(pos % 5) {
        case 0:
          mask = 15;
          break;
        case 1:
          mask = 113;
          break;
        case 2:
          mask = 10;
          break;
        case 3:
          mask = 80;
          break;
        default:
          mask = 47;
          break;
        }
        ac[pos] = (char) (ac[pos] ^ mask);
      }
      return (new String(ac)).intern();
    }

    /**
     * Starts with no permissions. Calling setAdmin(false) also marks the new object modified.
     */
    public BaseUserHostPermissions( User u , Host h ){
      init();
      user=u;
      host=h;
      permissions=NO_PERMISSIONS;
      setAdmin(false);
    }
    public BaseUserHostPermissions( User u , Host h ,int perm){
      this(u, h);
      // Overwrites the whole mask with perm, replacing what the two-argument constructor set.
      permissions=perm;
    }

    private void init(){
      peer = new UserHostPermissionsPeer();
    }
    @Override
    protected Peer getPeer(){
      return peer;
    }
    @Override
    public String toString(){
      // user and host must be non-null, since toString is called on both. The mask is printed in
      // binary.
      StringBuffer buf = new StringBuffer(messages[1]);
      buf.append(user.toString());
      buf.append("");
      buf.append("");
      buf.append(messages[0]);
      buf.append(host.toString());
      buf.append("");
      buf.append("");
      buf.append("");
      buf.append(Integer.toBinaryString(permissions));
      buf.append("");
      return buf.toString();
    }

    public User getUser(){
      return user;
    }

    public void setUser( User val ){
      user = val;
      setModified(true);
    }
    public Host getHost(){
      return host;
    }
    public void setHost( Host val ){
      host = val;
      setModified(true);
    }
    public int getPermissions() {
      return permissions;
    }
    public void setPermissions(int perms) {
      permissions = perms;
      setModified(true);
    }
    /**
     * Reports true when both ADMIN and CAN_CHANGE_QUOTA are set; RESTORE and BACKUP are not
     * checked. For example, 20 (4 + 16) gives true.
     */
    public boolean getFullControl() {
      return (getAdmin() && getCanChangeQuota());
    }
    public boolean getRestore() {
      return Util.getBits(permissions,RESTORE);
    }
    public boolean getAdmin() {
      return Util.getBits(permissions, ADMIN);
    }

    public boolean getBackup() {
      return Util.getBits(permissions,BACKUP);
    }

    public boolean getCanChangeQuota(){
      return Util.getBits(permissions, CAN_CHANGE_QUOTA);
    }

    /**
     * Writes all four flag bits to the same value.
     */
    public void setFullControl(boolean val) {
    	setAdmin(val);
    	setRestore(val);
    	setBackup(val);
    	setCanChangeQuota(val);
    	setModified(true);
    }
    public void setRestore(boolean val) {
      permissions = Util.setBits(permissions, val, RESTORE);
      setModified(true);
    }
    public void setAdmin(boolean val) {
      permissions = Util.setBits(permissions, val, ADMIN);
      setModified(true);
    }

    public void setBackup(boolean val) {
      permissions = Util.setBits(permissions, val, BACKUP);
      setModified(true);
    }
    public void setCanChangeQuota(boolean val) {
        permissions = Util.setBits(permissions, val, CAN_CHANGE_QUOTA);
        setModified(true);   
    }
}
