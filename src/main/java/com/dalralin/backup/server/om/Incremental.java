/*
 * Models one incremental backup of a set on a device within an incremental group, and answers
 * whether it is a seed and whether it may be deleted. Those answers rely on peer-client queries
 * for the latest incremental and latest finished incremental of the same set and device, compared
 * through equals, which matches on incremental ID, set and device.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.filelayer.quota.Quota;
import com.dalralin.backup.server.om.client.PeerClientFactory;

import org.apache.log4j.Logger;

public class Incremental extends BaseIncremental {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger( Incremental.class.getName());
	public static final String DOT_CHAR = "";
	public static final String DIRTY_BYTES_UNKNOWN_STRING = decode("");
	
	protected IncrementalGroup incrementalGroup;
	
	/**
	 * Passes only the group to the base class. It neither registers with an IncrementalGroup nor
	 * queries a count, so incrementalGroup stays null.
	 */
	protected Incremental(long group) {
		super(group);
	}
	/**
	 * Registers this incremental with incGroup, then stores a peer-client count for its set,
	 * device and ID. isSeed reads that stored count, so the value is fixed at construction.
	 */
	public Incremental( Set set, BaseDevice device, IncrementalGroup incGroup ) throws OMException {
		super( set, device, incGroup.getIncrementalGroupID() );
		incrementalGroup = incGroup;
		incGroup.addIncremental(this);
		incrementalCount = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doCountAllSetBaseDeviceByIncremental(this.set, this.device, this.incrementalID );

    }
	public String getDirtyBytesString(){
		// -1 marks an unknown size and returns the fixed unknown text instead of a Quota-formatted
		// size.
		if(dirtyBytes==-1){
			return DIRTY_BYTES_UNKNOWN_STRING;
		}
		return Quota.getFriendlyString(dirtyBytes);
	}
	
	public String getStorageDevName(){
		return getDevice().getStorageDevName();
	}
	
	


	public String getFileName(){
		StringBuffer buffer = new StringBuffer( getStorageDevName() );
		buffer.append(DOT_CHAR).append(this.incrementalID);
		
		return buffer.toString();
	}
	
	/**
	 * A disk device never holds a seed. On any other device, the incremental is a seed only when
	 * the count taken at construction is 0.
	 */
	public boolean isSeed(){
		if(device.isDisk()){
			return false;
		}else{
			if(incrementalCount == 0){
				return true;
			}

			return false;
		}
	}
	public Host getHost(){
		return this.getSet().getHost();
	}
	
	
	/**
	 * Checks run in this order: an unfinished incremental is never deletable, and a partially
	 * deleted one is always deletable, even when locked, because that test comes before the lock
	 * test. A locked one is not deletable. Otherwise the latest and the latest finished
	 * incremental of the set and device are kept and any other may go; disk and non-disk devices
	 * get the same outcome.
	 */
	public boolean canBeDeleted() throws OMException,OMNotFoundException{
		if(!isIncrementalFinished()){
			return false;
		}
		
		if(isPartiallyDeleted()){
			return true;
		}
		
		if(isLocked()){
			return false;
		}
		
		if(this.device.isDisk()){
			if(isLastIncremental()){
				return false;
			}else{
				if(isLastFinishedIncremental()){
					return false;
				}else{
					return true;
				}
				
			}
		}else{
			if(isLastIncremental()){
				return false;
			}else{
				if(isLastFinishedIncremental()){
					return false;
				}else{
					return true;
				}
				
			}
		}
	}
	
	public boolean isLastIncremental() throws OMException,OMNotFoundException{
			return this.equals(PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastSetBaseDevice(getSet(), getDevice() ) );
	}
	private final static String notFoundDebugMessage = decode("");
	public boolean isLastFinishedIncremental() throws OMException{
		Incremental incr = null;

		// If the peer client finds no finished incremental, incr stays null and equals returns
		// false, so the method answers false instead of throwing.
		try {
			incr = PeerClientFactory.getPeerClientFactory().getIncrementalPeerClient().doGetLastFinishedSetBaseDevice(getSet(), getDevice() );
		} catch (OMNotFoundException e) {
			if(logger.isDebugEnabled()){
				logger.debug(notFoundDebugMessage);
			}
		}
		
		return (this.equals(incr)) ;
			

	}
	@Override
	public boolean equals(Object obj) {
		if(obj==null){
			return false;
		}else if(!(obj instanceof Incremental)){
			return false;
		}else{
			Incremental incr = (Incremental)obj;
			if(incr.getIncrementalID() != this.getIncrementalID()){
				return false;
			}
			if(!this.getSet().equals(incr.getSet())){
				return false;
			}
			if(!this.getDevice().equals(incr.getDevice())){
				return false;
			}
			
			return true;
		}
		
		
	}
	@Override
	public int hashCode() {
		// The three int hash codes are summed as int, wrapping on overflow, before the long ID is
		// added and the Long is hashed.
		return new Long(this.getHost().hashCode() + this.getSet().hashCode() + this.getDevice().hashCode() + this.getIncrementalID()).hashCode();
	}

	/**
	 * Turns an OMException into null for callers that cannot handle the checked exception.
	 */
	public ScheduledTask getScheduledTaskNoException(){
		try {
			return getScheduledTask();
		} catch (OMException e) {
			return null;
		}
	}

	
	 public long getIncrementalCount(){
		 return this.incrementalCount;
	 }

	// messages are stored XOR-encoded and decoded once at class load
	private static String decode(String encoded) {
		// Uses the same five-key XOR scheme as the other decoders, with this class's own keys;
		// indexes 4, 9 and so on use key 121.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 18;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 95;
				break;
			case 3:
				key = 40;
				break;
			default:
				key = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	
	
}
