/*
 * Refreshes the stored list of a host's disks and partitions from what a worker reports for that
 * host. executeTask runs a GetPartitionsListWorker, checks for interrupts before and after it, and
 * passes the result to processWorkerResult. processWorkerResult loads every stored disk and
 * partition for the host and updates or creates a record for each reported device. It then deletes
 * the stored devices that were not reported, unless they have backups. Log and error texts come
 * from the STRINGS table, which is filled once in the static initializer.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.filelayer.DirtyException;
import com.dalralin.backup.server.om.BaseDevice;
import com.dalralin.backup.server.om.Disk;
import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Partition;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.log.TaskLog4JMsg;
import com.dalralin.backup.server.task.worker.GetPartitionsListData;
import com.dalralin.backup.server.task.worker.GetPartitionsListWorker;
import com.dalralin.util.ServerException;
import com.dalralin.util.om.Records;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

public class GetPartitionsListTask extends Task implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * Message table of 23 entries, read only by fixed index; decode fills it when the class loads.
	 */
	private final static String STRINGS[];private static Logger logger;
	public final static String NAME;
	public final static String DESCRIPTION;
	public final static int TYPE = 0;
	public final static int REQUIRED_PERMISSIONS[];
	
	/**
	 * Never null after construction, so the worker always gets a collection, even an empty one.
	 */
	protected Vector diskDevicePaths;
	/**
	 * Passed to the worker only when set; otherwise the worker works with the run's own host.
	 */
	protected String altHostname;
	
	
	static {
		String strings[] = new String[23];
		
		NAME = decode("");
		DESCRIPTION = decode("");
		for( int j = 0; j < strings.length; ++j ) {
			strings[ j ] = decode("");
		}
		STRINGS = strings;
		logger = Logger.getLogger(GetPartitionsListTask.class.getName());
		REQUIRED_PERMISSIONS = new int[] { 0 };
	}
	
	// Stored strings are XOR-masked with a repeating five-value key
	private static String decode(String s)
	{
		char chars[] = s.toCharArray();
		for( int i = 0; i < chars.length; ++i ) {
			int key;
			switch( i % 5 )
			{
			case 0:
				key = 35;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 57;
				break;
			case 3:
				key = 124;
				break;
			default:
				key = 111;
				break;
			}
			chars[ i ] = (char)(chars[ i ] ^ key);
		}
		return new String(chars).intern();
	}

	
	public GetPartitionsListTask()
	{
		this(null);
	}
	/**
	 * A null argument is replaced with an empty Vector, so the no-argument constructor yields a
	 * task with no device paths.
	 */
	public GetPartitionsListTask(Vector diskDevicePaths)
	{
		this.diskDevicePaths = diskDevicePaths;
		if( this.diskDevicePaths == null ) {
			this.diskDevicePaths = new Vector();
		}
	}


	protected TaskRun executeTask() throws ServerException, InterruptedException
	{
		
		try {
		GetPartitionsListWorker worker = new GetPartitionsListWorker(getSignal(), run, run.getHost(), diskDevicePaths);
		
		if( altHostname != null ) {
			worker.setAltHostName(altHostname);
		}
		
		// Interrupt is checked before the worker does any work, and again before results are
		// written, so a stopped task leaves stored devices unchanged.
		getSignal().checkInterrupt();

		try {
			worker.doWork();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[4]));
		} catch( DirtyException e ) {
			taskError(e);
			throw e;
		} catch ( ServerException e ){
			taskError(e);
			return run;
		}

		getSignal().checkInterrupt();
		
		processWorkerResult(worker);
		
		} catch( ServerException e ) {
			logger.error(new TaskLog4JMsg(run.getTaskRunID(), e.getMessage()) );
			logger.error(STRINGS[2], e);
			setStateError();
		}
		// Finished-OK is set only when the run state is not -1, so a state set by the error path
		// above is not overwritten.
		if( run.getRunState() != -1 ) {
			setStateFinishedOK();
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[3]));
		}
		return run;
	}
	
	protected TaskRun cleanupTask() throws ServerException, InterruptedException
	{
		return run;
	}
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(NAME);
		return sb.toString();
	}
	public String getTaskName()
	{
		return NAME;
	}
	public String getTaskDescription()
	{
		return DESCRIPTION;
	}
	public String getClassName()
	{
		return GetPartitionsListTask.class.getName();
	}
	public int  getTaskType()
	{
		return TYPE;
	}
	/**
	 * No task lock is requested for this task.
	 */
	public boolean needsTaskLock()
	{
		return false;
	}
	public int [] getRequiredPermissions() 
	{
		return REQUIRED_PERMISSIONS;
	}

	
	public String getAltHostname() {
		return altHostname;
	}
	public void setAltHostname(String altHostname) {
		this.altHostname = altHostname;
	}
	
	/**
	 * Merges all stored disks, then all stored partitions, for the host into one Records list.
	 * Paging from 0 to Integer.MAX_VALUE fetches every record. A not-found result from either
	 * lookup leaves that part empty instead of failing.
	 */
	protected Records getDeviceList(Host host) throws ServerException
	{
		Records disks = null;
		Records partitions = null;
		Records ret = new Records();
		
		try {
			disks = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch( OMNotFoundException e ) {
			
		}
		
		try {
			partitions = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetAllHost(host, 0, Integer.MAX_VALUE);
		} catch( OMNotFoundException e ) {
			
		}
		
		if( disks != null ) {
			ret.addAll(disks);
		}
		
		if( partitions != null ) {
			ret.addAll(partitions);
		}
		
		return ret;
	}
	
	protected void processWorkerResult(GetPartitionsListWorker worker) throws ServerException
	{
		Iterator it;
		Host host = worker.getHost();

		// Starts as every stored device; each reported device is struck off, so what remains at
		// the end is stale.
		Records devices = getDeviceList(host);

		it = worker.getDevices().iterator();
		while( it.hasNext() ) {
			GetPartitionsListData data = (GetPartitionsListData)it.next();
			
			// Removal happens before the type check, so a skipped unknown-type partition still
			// counts as present and is not deleted.
			removeFromDeviceList(devices, data.getDevicePath());
			
			if( data.isEntireDisk() ) {
				// Agents below this protocol version do not report a usable disk type, so the disk
				// type is forced to 2 instead.
				if( worker.getAgentProtVersion() >= 65542L ) {
					addDisk(host, data.getDevicePath(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), data.getType(), data.isEnabled());
				}
				
				else {
					addDisk(host, data.getDevicePath(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), 2, data.isEnabled());
				}
			} else {
				// Partitions of unknown type are skipped
				if( data.getType() == 0 ) {
					logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[0] + data.getDevicePath() + STRINGS[1]));
					continue;
				}

				addPartition(host, data.getDevicePath(), data.getMountPoint(), data.getParentDiskPath(), data.isMounted(), data.getMajor(), data.getMinor(), data.getSizeInBlocks(), data.getType(), data.isEnabled() );
			}
		}

		// Deletes only the stored devices the worker did not report in this run.
		removeDevices(devices);
	}

	
	/**
	 * Updates a stored disk or creates one, keyed by device path and host. Type and size are set
	 * only when they differ, so isModified reflects a real change and picks which message is
	 * logged. An invalid type throws before any lookup is made.
	 */
	private void addDisk(Host host, String devicePath, long major, long minor, long totalSizeInBlocks, int diskType, Boolean enabled) throws ServerException
	{
		if( !Disk.isValidDisk(diskType) ) {
			throw new ServerException( STRINGS[ 10 ] + diskType +STRINGS[9] );
		}
		try {
			Disk disk = PeerClientFactory.getPeerClientFactory().getDiskPeerClient().doGetByPK(devicePath,host);
			if( disk.getDeviceType() != diskType ) {
				disk.setDeviceType(diskType);
			}
			if( disk.getSize() != totalSizeInBlocks ) {
				disk.setSize(totalSizeInBlocks);
			}
			if( disk.isModified() ) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[6] + devicePath + STRINGS[11]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[15] + devicePath +  STRINGS[13]));
			}
			disk.save();
		} catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[14] + devicePath + STRINGS[8]));
			Disk disk = new Disk(devicePath, host, diskType, enabled.booleanValue());
			try {
				disk.save();
			} catch (OMException e2) {
				throw new ServerException(STRINGS[5] + devicePath + STRINGS[9], e2);
			}
		} catch (OMException e) {
			throw new ServerException(STRINGS[7], e);
		
		} catch( NullPointerException e ) {
			if( logger.isDebugEnabled() ) {
				logger.debug(STRINGS[12]);
			}
		}
	}
	
	/**
	 * Removes only the first record whose path matches; the loop stops as soon as that record is
	 * removed.
	 */
	private void removeFromDeviceList(Records deviceList, String devicePath )
	{
		Iterator it = deviceList.iterator();
		while( it.hasNext() ) {
			BaseDevice device = (BaseDevice)it.next();
			if( device.getDevicePath().equals(devicePath) ) {
				deviceList.remove(device);
				break;
			}
		}
	}
	
	/**
	 * Devices that have backups in any set are kept. A failed delete is logged and the loop moves
	 * on to the next device.
	 */
	private void removeDevices(Records devices)
	{
		BaseDevice device;
		Iterator it = devices.iterator();
		while( it.hasNext() ) {
			device = (BaseDevice)it.next();
			try {
				if( ! device.hasBackupsInAnySet() ) {
					PeerClientFactory.getPeerClientFactory().getPeerClient().doDelete(device);
				}
			} catch (OMException e) {
				logger.error(STRINGS[17] + device.getDevicePath() + STRINGS[16], e);
			}
		}
	}
	
	/**
	 * Same update-or-create pattern as addDisk, but for partitions.
	 */
	private void addPartition(Host host, String devicePath, String mountPoint, String parentDevicePath, boolean mounted, long major, long minor, long totalSizeInBlocks, int fsType, boolean enabled ) throws ServerException
	{
		logger.info(devicePath + STRINGS[22] + fsType );
		try
		{
			Partition partition = PeerClientFactory.getPeerClientFactory().getPartitionPeerClient().doGetByPK(devicePath, host);
			// A null stored mount point counts as different, so the reported value is always
			// written in that case; parent path is handled the same way below.
			if( partition.getDeviceMountPoint() == null ||
				!partition.getDeviceMountPoint().equals(mountPoint) ) {
				partition.setDeviceMountPoint(mountPoint);
			}
			if( partition.getFSType() != fsType ) {
				partition.setFSType(fsType);
			}
			if( partition.getParentDevicePath() == null ||			
				!partition.getParentDevicePath().equals(parentDevicePath) ) {
				partition.setParentDevicePath(parentDevicePath);
			}
			if( partition.getSize() != totalSizeInBlocks ) {
				partition.setSize(totalSizeInBlocks);
			}
			// Every stored partition is given device type 1, whatever it held before.
			if( partition.getDeviceType() != 1 ) {
				partition.setDeviceType(1);
			}
			if( partition.isModified() ) {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[6] + devicePath + STRINGS[11]));
			} else {
				logger.info(new TaskLog4JMsg(run.getTaskRunID(),STRINGS[6] + devicePath + STRINGS[13]));
			}
			partition.save();
		} catch (OMNotFoundException e) {
			logger.info(new TaskLog4JMsg(run.getTaskRunID(), STRINGS[21] + devicePath + "" + (mounted  ? "" : STRINGS[20])));

			// New partitions get enabled and size set after construction, because the constructor
			// does not take them.
			Partition partition = new Partition(devicePath, host, parentDevicePath, fsType, mountPoint);
			partition.setEnabled(enabled);
			partition.setSize(totalSizeInBlocks);
			try {
				partition.save();
			} catch( OMException e2 ){
				throw new ServerException(STRINGS[18] + devicePath + STRINGS[9], e2);
			}
		} catch( OMException e2 ) {
			throw new ServerException(STRINGS[19], e2);
		
		} catch( NullPointerException e3 ) {
			if( logger.isDebugEnabled() ) {
				logger.debug(STRINGS[12]);
			}
		}
	}
	
	
}
