/*
 * Runs a background thread that turns the enabled scheduled tasks into a time-ordered array of
 * entries and executes each one when it is due. run builds the array through reloadTasks, which
 * calls loadEnabledTasks and then either scheduleTasks or resetSchedule. Both end the array with a
 * task-less sentinel entry that marks the end of the planned window. The loop sleeps until each
 * entry is due and hands task entries to executeTask; it rebuilds the array when it reaches the
 * sentinel, when wakeUp interrupts a sleep, or after an error. The static running flag, cleared by
 * shutdown, stops every instance.
 */
package com.dalralin.backup.server.cron;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.ScheduledTask;
import com.dalralin.backup.server.om.ScheduledTaskPeer;
import com.dalralin.backup.server.om.TaskRun;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.util.om.Records;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Spawns a Cron Thread to Regularly check for Tasks to Execute
 */
public class Cron extends Thread {
	private static Logger logger = Logger.getLogger(Cron.class);
	/**
	 * Static, so shutdown() affects every Cron instance; read by the loop condition and by
	 * checkRunning.
	 */
	private static boolean running = true;
	/**
	 * Index given to the sentinel entry; when the loop reaches it, it reloads tasks instead of
	 * executing anything.
	 */
	private static final int NO_TASK = -99;
	
	private TaskScheduler taskHandler;
	/**
	 * Planning window in seconds; the constructor converts its minute argument, so 5 gives 300.
	 */
	private int intervalSeconds;
	
	// Time of the last scheduled event. Used to detect time jumps. 
	private long lastScheduledMillis = -1;
	
	/**
	 * Replaced wholesale by scheduleTasks and resetSchedule, and both put the sentinel as the last
	 * element.
	 */
	private static CronEntry[] entries;
	/**
	 * Cleared by wakeUp to ask the sleeping loop to rebuild; the loop sets it back once it has
	 * acted on the request.
	 */
	private boolean active;
	
	// Log and status texts, stored encoded
	private static final String[] MESSAGES;
	
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", ""
		};
		MESSAGES = new String[ encoded.length ];
		for( int i = 0; i < encoded.length; i++ ) {
			MESSAGES[i] = decode( encoded[i] );
		}
	}
	
	/**
	 * XORs each character with one of five keys chosen by its position modulo 5, so positions 0
	 * and 5 share a key; interning lets equal texts share one instance.
	 */
	private static String decode( String encoded ) {
		char[] chars = encoded.toCharArray();
		for( int i = 0; i < chars.length; i++ ) {
			int key;
			switch( i % 5 ) {
				case 0:
					key = 84;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 39;
					break;
				case 3:
					key = 34;
					break;
				default:
					key = 77;
					break;
			}
			chars[i] = (char)( chars[i] ^ key );
		}
		return new String( chars ).intern();
	}
	
	/**
	 * Thrown by checkRunning after shutdown; the loop catches it and continues, so the while
	 * condition sees running false and the thread ends.
	 */
	private class CronShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		public CronShutdownException(String message) {
			super( message );
		}		
	}
	
	
	public Cron(TaskScheduler handler, int interval ) {
		super();
		this.taskHandler = handler;
		this.intervalSeconds = interval * 60;
	}

	public void run() {
		// Reset to 0 whenever the array is rebuilt, because the old position means nothing in the
		// new array.
		int currentEntry = 0;
		logger.info( MESSAGES[12] );		 
		try {
			active = true;
			
			try {
				reloadTasks();
			}
			catch( Throwable th ) {
				logger.error( MESSAGES[6], th );
				// Leaves a sentinel one interval ahead, so loading is retried then.
				resetSchedule();
			}
						
			while( running ) {
				try {
					CronEntry cronEntry = entries[ currentEntry ];
					
					if( logger.isDebugEnabled() ) {
						logger.debug( MESSAGES[13] + currentEntry + ""
							+ MESSAGES[10] + ( cronEntry.getTask() != null ? cronEntry.getTask().getTaskName() : MESSAGES[8] ) );
					}
					
					// How long should we sleep
					long timeToSleepMillis = ( cronEntry.getTimeMillis() - System.currentTimeMillis() );
														
					// Only sleep if the event is scheduled in the future
					if( timeToSleepMillis > 0 ) {
						try {
							// The active check and the wait share a monitor with wakeUp, so a
							// wake-up that arrives before the wait is still caught: the wait is
							// skipped and the flag test below triggers the reload.
							synchronized( this ) {
								if( active ) {
									checkRunning();
									
									if( logger.isDebugEnabled() ) {
										logger.debug( MESSAGES[7] + timeToSleepMillis );
									}
									wait( timeToSleepMillis );
								}
								// woken during the wait or before it: reload
								if( active == false ) {
									active = true;
									throw new InterruptedException();
								}
							}							
						}
						catch( InterruptedException ex ) {
							if( logger.isDebugEnabled() ) {
								logger.debug( MESSAGES[14] );
							}
							// Plans afresh from the current time and restarts at the first entry
							// rather than keeping the stale schedule.
							reloadTasks();
							currentEntry = 0;
							continue; 
						}
											
					}
					
					// Entries already past due skip the sleep and land here at once, so entries
					// missed during a long task run in order.
					currentEntry++;
					
					// Reaching the sentinel means the window is used up; the next plan continues
					// from its time through lastScheduledMillis.
					if( cronEntry.getIndex() == NO_TASK ) {
						reloadTasks();
						currentEntry = 0;
						continue;
					}
					
					executeTask( cronEntry.getTask() );	
				}
				catch( CronShutdownException ex ) {
					continue;
				}
				catch( Throwable th ) {
					logger.fatal( MESSAGES[6], th );
					// Any other failure discards the schedule and replans one interval ahead, so
					// one faulty entry cannot end the thread.
					resetSchedule();
					currentEntry = 0;	
				}
			}	
		}
		catch( Throwable th ) {
			if( running ) {
				logger.fatal( MESSAGES[9] ); 	
			}
			else {
				logger.info( MESSAGES[11] );
			}
			throw th;
		}
		
		if( running ) {
			logger.fatal( MESSAGES[9] ); 
		}
		else {
			logger.info( MESSAGES[11] );
		}
	}
	
	private void reloadTasks() {
		checkRunning();
		ScheduledTask tasks[] = loadEnabledTasks();
		// loadEnabledTasks returns null when nothing is found or loading fails; ArrayUtils.isEmpty
		// treats that like an empty array.
		if( ArrayUtils.isEmpty( tasks ) ) {
			resetSchedule();
		} else {
			scheduleTasks( tasks );
		}
	}
	
	private void executeTask( ScheduledTask task ) throws CronException {
		if( task.getHost() != null ) {			
			// When the host's volume disallows this schedule, the task is not run: a finished
			// TaskRun with a log message is recorded, the task is disabled, and the method
			// returns.
			if( !task.getHost().getVolume().isScheduleAllowed( task ) ) {
				try {
					Task backupTask = task.getClonedTask();				
					TaskRun taskRun = new TaskRun( task.getHost(), backupTask, backupTask.getTaskDescription(), 2, MESSAGES[21], task );
					taskRun.setRunBy( task.getLastEditedBy() );
					if( BUServer.isClusterEnabled() ) {
						taskRun.setClusterNodeID( ClusterProperties.getInstance().getNodeID() );
					}
					taskRun.save();					
					taskRun.setRunState( -1 );
					backupTask.doCriticalCleanup();
					
					taskRun.setTimeEnded();
					taskRun.setProgress( 100 );
					PeerClientFactory.getPeerClientFactory().getTaskRunPeerClient().appendLogMessage(  taskRun.getTaskRunID(), 40000, System.currentTimeMillis(), MESSAGES[26] + task.getRecurrenceTypeAsString() + MESSAGES[18] +
							task.getHost().getVolume().getVolumeName() + "" );
					
					// Second save stores the end time and progress that were set after the first
					// save.
					taskRun.save();
				}
				catch( OMException ex ) {
					logger.error( MESSAGES[23] + task.getRecurrenceTypeAsString() + MESSAGES[24] + task.getHost().getVolume().getVolumeName() + "", ex );
				}
				
				// Disabling runs even if recording the run failed, because each step has its own
				// catch.
				try {					
					task.setEnabled( false );
					task.save();
					logger.warn( MESSAGES[20] + task.getScheduledTaskName() + MESSAGES[22] + task.getRecurrenceTypeAsString() + MESSAGES[24] + task.getHost().getVolume().getVolumeName() + "" );
				}
				catch( OMException ex ) {
					logger.error( MESSAGES[25] + task.getScheduledTaskName() + MESSAGES[22] + task.getRecurrenceTypeAsString() + MESSAGES[24] + task.getHost().getVolume().getVolumeName() + "", ex );
				}
				
				return;
			}	
		}
		
		if( logger.isDebugEnabled() ) {
			logger.debug( MESSAGES[27] + task.getTaskName() );
		}
		// Tasks with no host, or whose volume allows the schedule, go to the TaskScheduler; an
		// exception here reaches run, which replans.
		taskHandler.runScheduledTask( task );
		if( logger.isDebugEnabled() ) {
			logger.debug( MESSAGES[19] + task.getTaskName() );
		}

	}
	
	/**
	 * Only sets the flag and notifies; the cron thread itself does the reload.
	 */
	public synchronized void wakeUp() {
		active = false;
		notifyAll();
	}
	
	public static void shutdown() {
		running = false;
	}
	
	private void checkRunning() throws CronShutdownException {
		if( running == false ) {
			throw new CronShutdownException( MESSAGES[4] );
		}
	}
	
	/**
	 * Replaces the schedule with a single sentinel set intervalSeconds after the normalized
	 * current time, so the loop sleeps until then and reloads.
	 */
	private void resetSchedule() {
		
		Calendar timeQueue = Calendar.getInstance();
		com.dalralin.util.time.CalendarUtil.normalize( timeQueue );
		timeQueue.add( Calendar.SECOND, intervalSeconds );
				
		entries = new CronEntry[] { 
			scheduleAt( timeQueue )
		};		
	}
	
	private CronEntry scheduleAt( Calendar calendar ) {
		if( logger.isDebugEnabled() ) {
			logger.debug( MESSAGES[5] + DateFormat.getDateTimeInstance().format( calendar.getTime() ) );
		}
		// Lets computeDelaySeconds continue the next window from where this one ended.
		lastScheduledMillis = calendar.getTimeInMillis();
		return createEntry( calendar, null, NO_TASK );
	}
	
	private CronEntry createEntry( Calendar calendar, ScheduledTask task, int index ) {
		CronEntry entry = new CronEntry();		
		entry.setIndex( index );
		// Only the millisecond value is kept, so callers may keep advancing the same Calendar.
		entry.setTimeMillis( calendar.getTime().getTime() );
		entry.setTask( task ); 
		return entry;
	}
	
	private ScheduledTask[] loadEnabledTasks() {
		ScheduledTask[] tasks = null;
		try {
			Records records = ScheduledTaskPeer.doGetAllEnabled( 0, Integer.MAX_VALUE );
			// Sized by the total count the query reports for all enabled tasks from offset 0.
			tasks = new ScheduledTask[records.getTotalRecordsAvailable() ];
			int i=0;
			Iterator iter = records.iterator();
			while( iter.hasNext() ) {
				tasks[i] = (ScheduledTask) iter.next();
				i++;
			}
			if( logger.isDebugEnabled() ) {
				logger.debug( "" + tasks.length + MESSAGES[17] );
			}
		} catch( OMNotFoundException ex ) {
			if( logger.isDebugEnabled() ) {
				logger.debug( MESSAGES[16] );
			}
		} 
		catch( OMException ex ) {
			logger.fatal( MESSAGES[15] ,ex );
		}
		return tasks;
	}
	
	/**
	 * Returns the extra seconds the next window must cover and may roll the calendar back. With a
	 * 300 s interval and the last sentinel 2000 ms ago, the delta is within 300000, so the
	 * calendar moves back 2 s and 2 is returned, giving a 302 s window with no gap. A jump beyond
	 * the interval either way, a negative delta, or no earlier schedule (-1) returns 0 and plans
	 * from now.
	 */
	private int computeDelaySeconds( Calendar calendar ) {
		int delaySeconds = 0;
		
		if( logger.isDebugEnabled() ) {
			logger.debug( MESSAGES[3] + new Date( lastScheduledMillis ) + MESSAGES[0] + calendar.getTime() + "" );
		}
		
		long deltaTimeMillis = 0;
		if( lastScheduledMillis > 0 ) {
			deltaTimeMillis = ( calendar.getTimeInMillis() - lastScheduledMillis ); 
		}
		
		// Time jumped ahead or back ?
		if( Math.abs( deltaTimeMillis ) > ( intervalSeconds * 1000 ) ) {
			logger.warn( MESSAGES[2] );
		}
		else {
			// Time delta is positive
			if( deltaTimeMillis > 0 ) {
				// We want to set back to the last schedule time and schedule tasks until this time.
				// Re-roll back the time
				calendar.setTimeInMillis( lastScheduledMillis );
				delaySeconds = (int)Math.ceil( deltaTimeMillis / 1000 );
			}
		}
		
		if( logger.isDebugEnabled() ) {
			logger.debug( MESSAGES[1]  + delaySeconds );
		}
		return delaySeconds;
	}
	
	/**
	 * Walks the calendar one second at a time, adding an entry for each matching task, so entries
	 * end up ordered by time and, within a second, by array position. Tasks whose host is deleted
	 * or disabled are skipped; a task that throws is logged and the others go on.
	 */
	private void scheduleTasks( ScheduledTask[] tasks ) {
		Vector<CronEntry> timeQueue = new Vector<CronEntry>();
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( System.currentTimeMillis() );
		
		int delaySeconds = computeDelaySeconds( calendar );
		
		for( int i=0;i<( intervalSeconds + delaySeconds);i++) {			
			for( int j=0; j<tasks.length; j++ ) {
				checkRunning();
				ScheduledTask task = tasks[j];
				try {
					if( ( task.getHost() == null || ( !task.getHost().isDeleted() && task.getHost().isEnabled() ) ) ) {
						if( task.getRecurrence().isInRecurrence( calendar ) ) {
							timeQueue.add( createEntry( calendar, task, j ) );
							if( logger.isDebugEnabled() ) {
								logger.debug( MESSAGES[28] + task.getTaskName() + MESSAGES[30] + task.getRecurrence().getFrequencyString() + MESSAGES[29] );
							}
						}
					}
				}
				catch( Exception ex ) {
					logger.error( MESSAGES[33] + task.getScheduledTaskName() + MESSAGES[31] + task.getScheduledTaskID() + MESSAGES[32], ex );
				}
			}
			calendar.add( Calendar.SECOND, 1 );
		}
		
		// After the loop the calendar sits at the end of the window, and the sentinel placed there
		// triggers the next reload.
		timeQueue.add( scheduleAt( calendar ) );
		
		entries = new CronEntry[ timeQueue.size() ];
		for( int i=0;i<timeQueue.size();i++ ) {
			checkRunning();
			entries[i] = timeQueue.get( i );
		}
	}
}
