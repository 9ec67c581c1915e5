/*
 * Pairs a user with a second user held in the admin field and persists the pair through a
 * UserUserPermissionsPeer created per instance. Both setters mark the object modified.
 */
package com.dalralin.backup.server.om;

public class BaseUserUserPermissions extends BaseObject
{
	private static final long serialVersionUID = 1L;
	
	public UserUserPermissionsPeer peer;
	protected User user;
	protected User admin;
	private static final String[] messages;
	
	static
	{
		String strings[] = new String[2];
		for(int index = 0; index < strings.length; index++)
		{
			strings[index] = decode("");
		}
		messages = strings;
	}
	
	// Reverses the XOR masking applied to the stored message literals
	private static String decode(String encoded)
	{
		char ac[] = encoded.toCharArray();
		for(int pos = 0; pos < ac.length; pos++)
		{
			int mask;
			switch(pos % 5)
			{
			case 0:
				mask = 12;
				break;
			
			case 1:
				mask = 34;
				break;
			
			case 2:
				mask = 4;
				break;
			
			case 3:
				mask = 47;
				break;
			
			default:
				mask = 76;
				break;
			}
			ac[pos] = (char) (ac[pos] ^ mask);
		}
		return (new String(ac)).intern();
	}
	
	/**
	 * Neither argument is checked for null, but toString later calls toString on both.
	 */
	public BaseUserUserPermissions(User u, User a)
	{
		init();
		user = u;
		admin = a;
	}
	
	private void init()
	{
		peer = new UserUserPermissionsPeer();
	}
	
	@Override
	protected Peer getPeer()
	{
		return peer;
	}
	
	@Override
	public String toString()
	{
		// Builds messages[0], then the user, then messages[1], then the admin.
		StringBuffer buf = new StringBuffer(messages[0]);
		buf.append(user.toString());
		buf.append("");
		buf.append("");
		buf.append(messages[1]);
		buf.append(admin.toString());
		buf.append("");
		return buf.toString();
	}
	
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User val)
	{
		// Replaces the user and flags the record as modified for the next save.
		user = val;
		setModified(true);
	}
	
	public User getAdmin()
	{
		return admin;
	}
	
	public void setAdmin(User admin)
	{
		this.admin = admin;
		setModified(true);
	}
}
