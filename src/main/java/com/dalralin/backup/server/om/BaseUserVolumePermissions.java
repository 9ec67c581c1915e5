/*
 * Pairs a user with a volume and persists the pair through a UserVolumePermissionsPeer created per
 * instance. Both setters mark the object modified so that the change is saved.
 */
package com.dalralin.backup.server.om;

public class BaseUserVolumePermissions extends BaseObject
{
	private static final long serialVersionUID = 1L;
	public UserVolumePermissionsPeer peer;
	protected User user;
	protected Volume volume;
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
				mask = 124;
				break;
			
			case 1:
				mask = 103;
				break;
			
			case 2:
				mask = 80;
				break;
			
			case 3:
				mask = 112;
				break;
			
			default:
				mask = 37;
				break;
			}
			ac[pos] = (char) (ac[pos] ^ mask);
		}
		return (new String(ac)).intern();
	}
	
	/**
	 * No null checks are made here, but toString later calls toString on both the user and the
	 * volume.
	 */
	public BaseUserVolumePermissions(User u, Volume vol)
	{
		init();
		user = u;
		volume = vol;
	}
	
	private void init()
	{
		peer = new UserVolumePermissionsPeer();
	}
	
	@Override
	protected Peer getPeer()
	{
		return peer;
	}
	
	@Override
	public String toString()
	{
		// Builds messages[1], then the user, then messages[0], then the volume, in that order.
		StringBuffer buf = new StringBuffer(messages[1]);
		buf.append(user.toString());
		buf.append("");
		buf.append("");
		buf.append(messages[0]);
		buf.append(volume.toString());
		buf.append("");
		return buf.toString();
	}
	
	public User getUser()
	{
		return user;
	}
	
	public void setUser(User val)
	{
		user = val;
		setModified(true);
	}
	
	public Volume getVolume()
	{
		return volume;
	}
	
	public void setVolume(Volume val)
	{
		// Replaces the volume and flags the record as modified.
		volume = val;
		setModified(true);
	}
}
