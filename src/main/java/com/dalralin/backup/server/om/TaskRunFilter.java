/*
 * Turns a set of optional criteria for task runs into query text: toString yields a condition
 * clause or an empty string, getOrderByClause yields the sort clause, and getDescriptionString
 * yields a readable summary. Each criterion has a use...Filter test and a private builder that
 * returns either its condition or DUMMY_CONDITION. getConditions joins all nine builders in a
 * fixed order. Text pieces come from the indexed sqlFragments table at the end of the class, so
 * the builders depend on index positions. getPeriodTypeFilterString writes the from and to
 * calendars that getDescriptionString later reads, so it must run first.
 */
package com.dalralin.backup.server.om;

import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * This objects contains filtering information to filter task runs by.
 */
public class TaskRunFilter implements Serializable {

	private static final long serialVersionUID = 1L;
	private static transient Logger logger = Logger.getLogger(TaskRunFilter.class.getName());
	
	/**
	 * Returned by a builder whose filter is inactive, so getConditions can still join every slot
	 * in its fixed order.
	 */
	public static final String DUMMY_CONDITION = "";
	public static final String DATE_RANGE_DATE_FORMAT_STRING =	"";

	public static final int ORDER_BY_TIME_ENDED = 0;		// Default column
	public static final int ORDER_BY_TIME_STARTED = 1;
	public static final int ORDER_BY_RUN_STATE = 2;
	public static final int ORDER_BY_TASK_TYPE = 3;
	public static final int ORDER_BY_RUN_BY = 4;
	public static final int ORDER_BY_PROGRESS = 5;

	public static final int ORDER_DESC = 0;					// Default order
	public static final int ORDER_ASC = 1;
	
	/**
	 * Sentinels meaning no restriction for the matching field. usePeriodTypeFilter compares
	 * against NO_PERIOD_TYPE, and the state and type tests treat a one-element array holding the
	 * sentinel as no filter.
	 */
	public static final int NO_RUN_STATE = -9;
    public static final String NO_TASK_TYPE =	"";
    public static final int NO_TASK_RUN_PROGRESS = -9;
    public static final int NO_PERIOD_TYPE = -9;
	// Period types
	public static final int LAST_HOUR = 1;
	public static final int LAST_12_HOURS = 2;
	public static final int LAST_24_HOURS = 3;
	public static final int LAST_48_HOURS = 4;
	public static final int LAST_7_DAYS = 5;
	public static final int LAST_30_DAYS = 6;
	public static final int DATE_RANGE = 7;
	/**
	 * Lowest calendar year hasValidYear accepts; validateDateRange rejects a DATE_RANGE whose
	 * bound falls before it.
	 */
	public static final int MIN_YEAR = 1000;

	/**
	 * Per-instance parser used by the String overloads of setFromDate and setToDate through
	 * dateFromString.
	 */
	private DateFormat dateRangeDateFormat = new SimpleDateFormat(DATE_RANGE_DATE_FORMAT_STRING);

	// Filters
	private UUID hostID = null;
	private String hostName = null;
	/**
	 * Null means no state filter; otherwise each value becomes one alternative in the state
	 * condition.
	 */
	private int[] taskRunStates = null;
	private String[] taskTypes = null;
	private int taskRunProgress = NO_TASK_RUN_PROGRESS;
	/**
	 * Any value other than NO_PERIOD_TYPE turns the period filter on; values outside the period
	 * constants produce DUMMY_CONDITION.
	 */
	private int periodType = NO_PERIOD_TYPE;
	private boolean useExactDateRange = false;		// use exact to the millisecond
													// time-range.
	private Date fromDate = null;
	private Date toDate = null;
	/**
	 * A super user counts as no user filter; see useUserFilter.
	 */
	private User user = null;
	private String runBy;
	/**
	 * Chooses between the exact comparison and the upper-cased comparison built in
	 * getRunByFilterString.
	 */
	private boolean useExactRunBy = false;

	// Fields for description generation
	private Calendar from;
	/**
	 * Written only by getPeriodTypeFilterString, so both stay null until it has run with a period
	 * filter active.
	 */
	private Calendar to;
	
	private UUID scheduledTaskID;
	private UUID clusterNodeID;

	/**
	 * Ordering is defaulted when the filter is created.
	 */
	private int orderByCol = ORDER_BY_TIME_ENDED;
	private int orderByDir = ORDER_DESC;
	
	public TaskRunFilter()
	{

	}

	public UUID getHostID()
	{
		return this.hostID;
	}

	public void setHostID(UUID hostID)
	{
		this.hostID = hostID;
	}

	/**
	 * Null clears the host ID filter; any other string is parsed by the UUID constructor, which
	 * may throw UUIDFormatException.
	 */
	public void setHostID(String hostID) throws UUIDFormatException
	{
		if(hostID == null) this.hostID = null;
		else {
			this.hostID = new UUID(hostID);
		}
	}

	public String getHostName()
	{
		return this.hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public User getUser()
	{
		return this.user;
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	public String getRunBy()
	{
		return this.runBy;
	}
	
	public void setRunBy(String runBy)
	{
		this.runBy = runBy;
	}
	
	public int getPeriodType()
	{
		return this.periodType;
	}
	
	public void setPeriodType(int periodType)
	{
		this.periodType = periodType;
	}
	
	public int getTaskRunProgress()
	{
		return this.taskRunProgress;
	}
	
	public void setTaskRunProgress(int taskRunProgress)
	{
		this.taskRunProgress = taskRunProgress;
	}
	
	public int[] getTaskRunStates()
	{
		return this.taskRunStates;
	}
	
	public void setTaskRunStates(int[] taskRunStates)
	{
		this.taskRunStates = taskRunStates;
	}
	
	
	public String[] getTaskTypes()
	{
		return this.taskTypes;
	}
	
	public void setTaskTypes(String[] taskTypes)
	{
		this.taskTypes = taskTypes;
	}
	
	public UUID getScheduledTaskID()
	{
		return this.scheduledTaskID;
	}
	
	public void setScheduledTaskID(UUID scheduledTaskID)
	{
		this.scheduledTaskID = scheduledTaskID;
	}
	
	/**
	 * Same null handling as setHostID(String), but this overload declares no checked exception.
	 */
	public void setScheduledTaskID(String scheduledTaskID)
	{
		if(scheduledTaskID == null) this.scheduledTaskID = null;
		else {
			this.scheduledTaskID = new UUID(scheduledTaskID);
		}
	}
	
	public boolean useScheduledTaskIDFilter()
	{
		return this.scheduledTaskID != null;
	}
	
	/**
	 * The UUID is stored in two columns, so the condition compares the most significant bits with
	 * SCHEDULED_TASK_ID_MOST and the least significant bits with SCHEDULED_TASK_ID_LEAST. Each
	 * comparison goes through fragment 12, and the two are joined by fragment 11. An inactive
	 * filter yields DUMMY_CONDITION padded by spaces.
	 */
	public String getScheduledTaskIDFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useScheduledTaskIDFilter()){
			buf.append(TaskRunPeer.SCHEDULED_TASK_ID_MOST).append(sqlFragments[12]).append(this.scheduledTaskID.getMostSignificantBits());
			buf.append(sqlFragments[11]);
			buf.append(TaskRunPeer.SCHEDULED_TASK_ID_LEAST).append(sqlFragments[12]).append(this.scheduledTaskID.getLeastSignificantBits());
		} else {
			buf.append(DUMMY_CONDITION);
		}
		buf.append(" ");
		return buf.toString();
	}
	
	public UUID getClusterNodeID()
	{
		return this.clusterNodeID;
	}
	
	public void setClusterNodeID(UUID clusterNodeID)
	{
		this.clusterNodeID = clusterNodeID;
	}
	
	public void setClusterNodeID(String clusterNodeID)
	{
		if(clusterNodeID == null) this.clusterNodeID = null;
		else {
			this.clusterNodeID = new UUID(clusterNodeID);
		}
	}
	
	public boolean useClusterNodeIDFilter()
	{
		return this.clusterNodeID != null;
	}
	
	/**
	 * Same two-column layout as getScheduledTaskIDFilterString, applied to the cluster node ID.
	 */
	public String getClusterNodeIDFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useClusterNodeIDFilter()){
			buf.append(TaskRunPeer.CLUSTER_NODE_ID_MOST).append(sqlFragments[12]).append(this.clusterNodeID.getMostSignificantBits());
			buf.append(sqlFragments[11]);
			buf.append(TaskRunPeer.CLUSTER_NODE_ID_LEAST).append(sqlFragments[12]).append(this.clusterNodeID.getLeastSignificantBits());
		} else {
			buf.append(DUMMY_CONDITION);
		}
		buf.append(" ");
		return buf.toString();
	}
	
	/**
	 * A null user or a super user gives no restriction, so super users are not limited by host
	 * permissions and toString joins no permissions table.
	 */
	public boolean useUserFilter()
	{
		if(this.user == null) return false;
		else if(this.user.isSuperUser()) return false;
		else return true;
	}
	
	/**
	 * Restricts to the permission rows of the current user, then ties those rows to the task run
	 * by matching both host ID halves of the permissions table to those of TaskRunPeer. This
	 * relies on toString adding UserHostPermissionsPeer.TABLE_NAME whenever useUserFilter is true.
	 */
	private String getUserFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useUserFilter()){
			buf.append(UserHostPermissionsPeer.USER_ID_MOST).append(sqlFragments[12]).append(this.user.getUserID().getMostSignificantBits());
			buf.append(sqlFragments[11]);
			buf.append(UserHostPermissionsPeer.USER_ID_LEAST).append(sqlFragments[12]).append(this.user.getUserID().getLeastSignificantBits());
			
			buf.append(sqlFragments[11]);
			buf.append(UserHostPermissionsPeer.HOST_ID_MOST).append(sqlFragments[12]).append(TaskRunPeer.HOST_ID_MOST);	
			buf.append(sqlFragments[11]);
			buf.append(UserHostPermissionsPeer.HOST_ID_LEAST).append(sqlFragments[12]).append(TaskRunPeer.HOST_ID_LEAST);	
		} else {
			buf.append(DUMMY_CONDITION);
		}
		buf.append(" ");
		return buf.toString();
	}
	
	public boolean useRunByFilter()
	{
		if(this.runBy == null) return false;
		return true;
	}
	
	/**
	 * runBy passes through escapeSql, which doubles single quotes, before entering the text. In
	 * exact mode the column is compared directly through fragment 33. Otherwise the column is
	 * wrapped by fragment 13, and the upper-cased value is placed between fragments 31 and 32.
	 */
	private String getRunByFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useRunByFilter()){
			if(useExactRunBy){		
				buf.append(TaskRunPeer.RUN_BY).append(sqlFragments[33]).append(StringEscapeUtils.escapeSql(this.runBy)).append("");
			} else {
				buf.append(sqlFragments[13]).append(TaskRunPeer.RUN_BY).append("");
				buf.append(sqlFragments[31]).append(StringEscapeUtils.escapeSql(this.runBy).toUpperCase()).append(sqlFragments[32]);	
			}
		} else {
			buf.append(DUMMY_CONDITION);
		}
		buf.append(" ");
		return buf.toString();
	}
	
	/**
	 * Compares both host ID halves of TaskRunPeer with the matching halves of hostID, using
	 * fragment 12 for each comparison and fragment 11 between them.
	 */
	private String getHostIDFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useHostIDFilter()){
			buf.append(TaskRunPeer.HOST_ID_MOST);
			buf.append(sqlFragments[12]);
			buf.append(this.hostID.getMostSignificantBits());
			buf.append(sqlFragments[11]);
			buf.append(TaskRunPeer.HOST_ID_LEAST);
			buf.append(sqlFragments[12]);
			buf.append(this.hostID.getLeastSignificantBits());
			buf.append(" ");
		} else {
			buf.append(DUMMY_CONDITION);
		}
		return buf.toString();
	}
	
	public boolean useHostIDFilter() {
		return this.hostID != null;
	}
	
	/**
	 * Matches the upper-cased, escaped host name against HostPeer.HOST_NAME wrapped in fragment
	 * 13. It then joins the host table to the task run on both host ID halves; toString adds
	 * HostPeer.TABLE_NAME whenever useHostNameFilter holds.
	 */
	private String getHostNameFilterString()
	{
	  StringBuffer buf = new StringBuffer(" ");
	  if(useHostNameFilter()) {		  
		buf.append(sqlFragments[13]);
		buf.append(HostPeer.HOST_NAME);
		buf.append(sqlFragments[14]);
		buf.append(sqlFragments[15]);
		buf.append(StringEscapeUtils.escapeSql(this.hostName).toUpperCase());
		buf.append(sqlFragments[16]);
		
		buf.append(sqlFragments[11]);
		buf.append(TaskRunPeer.HOST_ID_MOST).append(sqlFragments[12]);
		buf.append(HostPeer.HOST_ID_MOST);
		buf.append(sqlFragments[11]);
		buf.append(TaskRunPeer.HOST_ID_LEAST).append(sqlFragments[12]);
		buf.append(HostPeer.HOST_ID_LEAST);		
	  } else {
		  buf.append(DUMMY_CONDITION);	  				  
	  }
	  buf.append(" ");
	  return buf.toString();
	}
	
	/**
	 * A host ID takes precedence: when both are set, only the ID condition is emitted, and the
	 * name is left out of both the conditions and the description.
	 */
	public boolean useHostNameFilter() {		
		return !useHostIDFilter() && this.hostName != null;
	}
	
	
	/**
	 * Both calendars start at the current time, and the relative cases move only from back. For
	 * example, LAST_12_HOURS called at 14:00 gives from = 02:00 the same day and to = 14:00. The
	 * results stay in the from and to fields for getDescriptionString.
	 */
	private String getPeriodTypeFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(usePeriodTypeFilter()){
			buf.append("");
			
			from = Calendar.getInstance();
			to = Calendar.getInstance();
			
			switch(this.periodType)
			{
				case LAST_HOUR:
					from.add(Calendar.HOUR, -1);
					break;
				case LAST_12_HOURS:
					from.add(Calendar.HOUR, -12);
					break;
				case LAST_24_HOURS:
					from.add(Calendar.HOUR, -24);
					break;
				case LAST_48_HOURS:
					from.add(Calendar.HOUR, -48);
					break;
				case LAST_7_DAYS:
					from.add(Calendar.DAY_OF_MONTH, -7);
					break;
	
				case LAST_30_DAYS:
					from.add(Calendar.DAY_OF_MONTH, -30);
					break;
				case DATE_RANGE:                   
					// For date ranges build the calendar from the given date instead of now 
					if(fromDate == null || toDate == null) {
						return DUMMY_CONDITION;
					}
								
					from.setTime(fromDate);
					// Unless exact mode is on, both bounds are truncated to the whole minute; for
					// example, 10:15:42.500 becomes 10:15:00.000.
					if(!useExactDateRange){
						from.set(Calendar.SECOND, from.getMinimum(Calendar.SECOND));
						from.set(Calendar.MILLISECOND, from.getMinimum(Calendar.MILLISECOND));
					}		
						
					to.setTime(toDate);
					if(!useExactDateRange){
						to.set(Calendar.SECOND, to.getMinimum(Calendar.SECOND));
						to.set(Calendar.MILLISECOND, to.getMinimum(Calendar.MILLISECOND));
					}
					
					// Builds two alternatives joined by fragment 25: TIME_STARTED compared through
					// fragment 29 with the from and to timestamps, or TIME_ENDED compared the same
					// way. Each timestamp sits between fragments 30 and 28, and fragment 14 closes
					// the group.
					buf.append(TaskRunPeer.TIME_STARTED); buf.append(sqlFragments[29]);
					buf.append(sqlFragments[30]); buf.append(new Timestamp(from.getTimeInMillis())); buf.append(sqlFragments[28]);
					buf.append(sqlFragments[11]); buf.append(sqlFragments[30]); buf.append(new Timestamp(to.getTimeInMillis())); buf.append(sqlFragments[28]);
					buf.append(sqlFragments[25]); buf.append(TaskRunPeer.TIME_ENDED); buf.append(sqlFragments[29]);
					buf.append(sqlFragments[30]); buf.append(new Timestamp(from.getTimeInMillis())); buf.append(sqlFragments[28]);
					buf.append(sqlFragments[11]); buf.append(sqlFragments[30]); buf.append(new Timestamp(to.getTimeInMillis())); buf.append(sqlFragments[28]);
				
					
					buf.append(sqlFragments[14]);										
					return buf.toString();			// Return now because no more conditions are needed
				// Unknown period types produce no condition, although the calendars have already
				// been reset to now.
				default:
					return DUMMY_CONDITION;				
			}
			
			// Relative periods use only the from timestamp. A TIME_ENDED test through fragment 27
			// is combined, through fragment 25, with TIME_STARTED and then TIME_ENDED, each
			// compared to from through fragment 26.
			buf.append(TaskRunPeer.TIME_ENDED); buf.append(sqlFragments[27]);
			buf.append(sqlFragments[25]); buf.append(TaskRunPeer.TIME_STARTED); buf.append(sqlFragments[26]);
			buf.append(sqlFragments[30]); buf.append(new Timestamp(from.getTimeInMillis())); buf.append(sqlFragments[28]);
			buf.append(sqlFragments[25]); buf.append(TaskRunPeer.TIME_ENDED); buf.append(sqlFragments[26]);
			buf.append(sqlFragments[30]); buf.append(new Timestamp(from.getTimeInMillis())); buf.append(sqlFragments[28]);		
			
			buf.append(sqlFragments[14]);	
		} else {
			return DUMMY_CONDITION;
		}
		return buf.toString();
	}

	public boolean usePeriodTypeFilter() {
		return this.periodType != NO_PERIOD_TYPE;
	}
	
	/**
	 * Wraps the alternatives in fragments 24 and 23, with fragment 25 between them. For states {2,
	 * 5} the body reads RUN_STATE, fragment 12, 2, then fragment 25, then RUN_STATE, fragment 12,
	 * 5.
	 */
	private String getTaskRunStateFilterString()
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useTaskRunStateFilter()) {
			
			boolean first = true;
			buf.append(sqlFragments[24]);
			
			for(int i = 0 ; i < this.taskRunStates.length; i++) {
				if(!first) {
					buf.append(sqlFragments[25]);
				} else {
					first = false;
				}
				buf.append(TaskRunPeer.RUN_STATE).append(sqlFragments[12]).append(this.taskRunStates[i]).append(" ");				
			}			
			buf.append(sqlFragments[23]);				
		} else {
			buf.append(DUMMY_CONDITION);
		}
		return buf.toString();
	}
	
	
	/* A task run filter has a task run state filter if
	 * taskRunStates is not null and does not consist of
	 * the single value NO_RUN_STATE, otherwise return false.
	 */
	public boolean useTaskRunStateFilter()
	{		
		// An empty array passes this test because its length is not 1, so the builder emits only
		// the wrapping fragments.
		return taskRunStates != null && 
		      (taskRunStates.length != 1 || taskRunStates[0] != NO_RUN_STATE);
	}
	
	/**
	 * Same layout as the state filter, but each task type is escaped by escapeSql and compared
	 * with TASK_NAME.
	 */
	private String getTaskTypeFilterString() 
	{
		StringBuffer buf = new StringBuffer(" ");
		if(useTaskTypeFilter()) {
			
			boolean first = true;
			buf.append(sqlFragments[24]);
			
			for(int i = 0 ; i < this.taskTypes.length; i++) {
				if(!first) {
					buf.append(sqlFragments[25]);
				} else {
					first = false;				
				}
				buf.append(TaskRunPeer.TASK_NAME).append(sqlFragments[12]).append("").append(StringEscapeUtils.escapeSql(taskTypes[i])).append("").append(" ");				
			}			
			buf.append(sqlFragments[23]);
		} else { 
			buf.append(DUMMY_CONDITION);			
		}
		return buf.toString();
	}
	

	/* A task run filter has a task type filter if 
	 * taskTypes is not null and does not consist of
	 * the single value NO_TASK_TYPE, otherwise return false.
	 */
	public boolean useTaskTypeFilter() {
		// equals compares content, so any one-element array whose element equals NO_TASK_TYPE
		// disables the filter.
		return taskTypes != null && (taskTypes.length != 1 || !taskTypes[0].equals(NO_TASK_TYPE));
	}

	
	/**
	 * Every slot is present and separated by fragment 11, even when its builder returns
	 * DUMMY_CONDITION. The period builder runs first and refreshes the from and to calendars on
	 * each call.
	 */
	private String getConditions()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(getPeriodTypeFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getUserFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getHostIDFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getHostNameFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getTaskRunStateFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getTaskTypeFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getRunByFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getScheduledTaskIDFilterString());
		buf.append(sqlFragments[11]);
		buf.append(getClusterNodeIDFilterString());
		return buf.toString();

	}

	/**
	 * Returns the empty string when the joined conditions trim to nothing. Otherwise, extra tables
	 * are listed before the conditions: fragment 19 and the permissions table for an active user
	 * filter, and the same for the host table with a host name filter, matching the joins inside
	 * the conditions.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String conditions = getConditions();
		if(conditions.trim().length() > 0) {
			if(useUserFilter()) {
				buf.append(sqlFragments[19]).append(UserHostPermissionsPeer.TABLE_NAME).append(" ");
			}
			if(useHostNameFilter()){
				buf.append(sqlFragments[19]).append(HostPeer.TABLE_NAME).append(" ");
			}
			buf.append(sqlFragments[20]);
			buf.append(conditions).append(" ");
			buf.append(sqlFragments[14]);
		}
		return buf.toString();
	}
	
	/**
	 * Maps orderByCol to a column, falling back to TIME_ENDED for any unlisted value. The clause
	 * is fragment 2 and the column, followed by fragment 0 for ORDER_ASC or fragment 1 for any
	 * other direction.
	 */
	protected String getOrderByClause()
	{
		String orderByClause;
		switch(orderByCol)
		{
			case ORDER_BY_TIME_ENDED:
				orderByClause = TaskRunPeer.TIME_ENDED;
				break;
			case ORDER_BY_TIME_STARTED:
				orderByClause = TaskRunPeer.TIME_STARTED;
				break;
			case ORDER_BY_RUN_STATE:
				orderByClause = TaskRunPeer.RUN_STATE;
				break;
			case ORDER_BY_TASK_TYPE:
				orderByClause = TaskRunPeer.TASK_NAME;
				break;
			case ORDER_BY_RUN_BY:
				orderByClause = TaskRunPeer.RUN_BY;
				break;
			case ORDER_BY_PROGRESS:
				orderByClause = TaskRunPeer.PROGRESS;
				break;
			default:
				orderByClause = TaskRunPeer.TIME_ENDED;
				break;
		}
		orderByClause = sqlFragments[2] + orderByClause + (orderByDir == ORDER_ASC ? sqlFragments[0] : sqlFragments[1]);
		return orderByClause;
	}
	
	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}
	
	/**
	 * An unparseable or null string stores null, which validateDateRange rejects when the period
	 * is DATE_RANGE.
	 */
	public void setFromDate(String fromDate) {
		this.fromDate = dateFromString(fromDate);
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}
	
	public void setToDate(String toDate) {
		this.toDate = dateFromString(toDate);
	}
	
	/**
	 * Both a ParseException and a NullPointerException during parsing are caught; each returns
	 * null and is logged only at debug level.
	 */
	private Date dateFromString(String date) {
		try { 
			return dateRangeDateFormat.parse(date);
		} catch (ParseException e) {			
			if(logger.isDebugEnabled()){
				logger.debug(sqlFragments[21] + date);			
			}
			return null;
		} catch (NullPointerException e) {
			if(logger.isDebugEnabled()){
				logger.debug(sqlFragments[22]);
			}
			return null;
		}		
	}
	
	/**
	 * Only DATE_RANGE is checked, so other period types pass. Missing bounds or a year below
	 * MIN_YEAR throw with fragment 18, and from after to throws with fragment 17; equal bounds are
	 * accepted.
	 */
	public void validateDateRange() throws InvalidDateRangeException {
		if(this.periodType != DATE_RANGE) return;
		
		if(fromDate == null || toDate == null || !hasValidYear(fromDate) || !hasValidYear(toDate)) {
			throw new InvalidDateRangeException(sqlFragments[18]);
		}
		if(fromDate.after(toDate)){
			throw new InvalidDateRangeException(sqlFragments[17]);
		}
	}	
	
	/**
	 * Reads the year in the default calendar and time zone, so a date in year 999 gives 999 < 1000
	 * and returns false.
	 */
	private boolean hasValidYear(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if(c.get(Calendar.YEAR) < MIN_YEAR){
			return false;
		}
		return true;
	}

	public void setUseExactDateRange(boolean useExactDateRange) {
		this.useExactDateRange = useExactDateRange;
	}

	public boolean isUseExactRunBy() {
		return useExactRunBy;
	}

	public void setUseExactRunBy(boolean useExactRunBy) {
		this.useExactRunBy = useExactRunBy;
	}
	
	
	/**
	 * Each active filter adds its piece in the same order as the conditions. The period piece
	 * needs getPeriodTypeFilterString to refresh from and to first, so for relative periods the
	 * dates shown are relative to the time of this call.
	 */
	public String getDescriptionString() {			
		
		DateFormat descriptionDateFormat = new SimpleDateFormat(sqlFragments[8]);
		StringBuffer desc = new StringBuffer();
						
		if(usePeriodTypeFilter()) {		
			getPeriodTypeFilterString();		// Do this to create the calendar objects used below;
			desc.append(descriptionDateFormat.format(from.getTime())).append("").append(descriptionDateFormat.format(to.getTime()));
			desc.append("");
		}
		if(useUserFilter()){
			desc.append(sqlFragments[6]).append(user.getUsername());
			desc.append("");
		}		
		if(useHostIDFilter()){
			desc.append(sqlFragments[5]).append(this.hostID);				
			desc.append("");
		}
		if(useHostNameFilter()){
			desc.append(sqlFragments[9]).append(this.hostName);
			desc.append("");
		}
		if(useTaskRunStateFilter()){
			desc.append(sqlFragments[4]);
			for(int taskRunState : this.taskRunStates){
				desc.append("");			
				desc.append(TaskRun.runStateToString(taskRunState));				
			}
			desc.append("");
		}
		if(useTaskTypeFilter()){
			desc.append(sqlFragments[10]);
			for(String type : this.taskTypes){
				desc.append("");
				// replaceAll treats fragment 7 as a regular expression and removes every match
				// from the type name.
				desc.append(type.replaceAll(sqlFragments[7], ""));
			}
			desc.append("");
		}
		if(useRunByFilter()){
			desc.append(sqlFragments[3]).append(runBy);
			desc.append("");
		}
	
		return desc.toString();	
	}

	public int getOrderByCol() {
		return orderByCol;
	}


	/**
	 * Unknown columns are stored as ORDER_BY_TIME_ENDED; for example, 9 is stored as 0.
	 */
	public void setOrderByCol(int orderByCol) {
		switch(orderByCol){
		case ORDER_BY_TIME_ENDED:
		case ORDER_BY_TIME_STARTED:
		case ORDER_BY_RUN_STATE:
		case ORDER_BY_TASK_TYPE:
		case ORDER_BY_RUN_BY:
		case ORDER_BY_PROGRESS:
			break;					
		default:
			orderByCol = ORDER_BY_TIME_ENDED;
			break;
		}
		this.orderByCol = orderByCol;
	}


	public int getOrderByDir() {
		return orderByDir;
	}


	/**
	 * Anything other than ORDER_ASC is stored as ORDER_DESC; for example, 7 becomes 0.
	 */
	public void setOrderByDir(int orderByDir) {
		if(orderByDir != ORDER_ASC){
			orderByDir = ORDER_DESC;
		}
		this.orderByDir = orderByDir;
	}	
	
	/**
	 * Shared text table read by index throughout the class, so entries must keep their positions.
	 * Entry 7 is also used as a regular expression, and entry 8 as a SimpleDateFormat pattern.
	 */
	private static final String[] sqlFragments = {
	/*  0 */             "",
	/*  1 */             "",
	/*  2 */             "",
	/*  3 */             "",
	/*  4 */             "",
	/*  5 */             "",
	/*  6 */             "",
	/*  7 */             "",
	/*  8 */             "",
	/*  9 */             "",
	/* 10 */             "",
	/* 11 */             "",
	/* 12 */             "",
	/* 13 */             "",
	/* 14 */             "",
	/* 15 */             "",
	/* 16 */             "",
	/* 17 */             "",
	/* 18 */             "",
	/* 19 */             "",
	/* 20 */             "",
	/* 21 */             "",
	/* 22 */             "",
	/* 23 */             "",
	/* 24 */             "",
	/* 25 */             "",
	/* 26 */             "",
	/* 27 */             "",
	/* 28 */             "",
	/* 29 */             "",
	/* 30 */             "",
	/* 31 */             "",
	/* 32 */             "",
	/* 33 */             ""
	};

}
