/*
 * Builds the filter form for a task-run history page. Each add...Box method creates a SelectBox,
 * chooses its selected option and stores it in the template context under the box's own name. init
 * runs setup and then putDefaults. putDefaults calls loadFilter, which reads the saved
 * TaskRunFilter from the user's preferences into the filter field that the box methods consult.
 * Saved values are copied into request parameters only when the request lacks them. The static
 * toggled flag, shared by all instances, resets several boxes to defaults or cuts their option
 * lists, and addPeriodBox inverts it once ScreenState.toggleCount is nonzero.
 */
package com.dalralin.backup.server.web.history;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.ServerType;
import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.TaskRunFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.properties.validation.DefaultResultsPerPageConfigOptionValidator;
import com.dalralin.backup.server.web.ConfigCategory;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.backup.server.web.screens.base.BaseScreen;
import com.dalralin.backup.server.web.screens.ScreenState;
import com.dalralin.backup.server.web.util.FormUtil;
import com.dalralin.util.DateFormats;
import com.dalralin.util.om.Records;
import com.dalralin.util.web.InvalidUserException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.SelectBox;
import com.dalralin.util.web.util.SelectOption;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class TaskRunHistoryScreen extends BaseScreen {
	
	/**
	 * Assigned in the static block after the string table; used only for debug messages when a
	 * lookup finds no rows.
	 */
	private static Logger log;
	
	
	/**
	 * Returned by getName, which also prefixes the preference keys for the saved filter and page
	 * settings, so changing it detaches those stored values.
	 */
	public static final String screenName;
	/**
	 * Copied into the inherited path field by setup.
	 */
	public static final String screenPath;
	public static final String screenTitle;
	
	
	/**
	 * allTaskTypes concatenates these three entries with the 22 taskTypeValues, giving 25 entries
	 * with headers first.
	 */
	public static final String[] taskTypeHeaders;
	public static final String[] taskTypeValues;
	public static final String[] allTaskTypes;
	

	/**
	 * Null until loadFilter runs, and still null when no filter was saved; every box method checks
	 * for null before reading it, and recycle clears it.
	 */
	protected TaskRunFilter filter;

	/**
	 * Static, so one value is shared by every instance and request. Most box methods copy it into
	 * a local at entry, but addDateTimeBoxes reads the field itself.
	 */
	public static boolean toggled;
	/**
	 * Holds 80 entries, filled once in the static block. Its indexes serve as context keys,
	 * parameter names, preference-key suffixes and option labels.
	 */
	private static final String[] strings;

	@Override
	public String getName() {
		return screenName;
	}
	

	/**
	 * Returns the value setup stored, so it reflects screenPath only after setup has run.
	 */
	@Override
	public String getPath() {
		return path;
	}
	
	
	/**
	 * After the base reset, drops the filter so a reused instance keeps none from an earlier
	 * request until loadFilter reassigns it.
	 */
	@Override
	public void recycle() throws Exception {
		super.recycle();
		this.filter = null;
	}
	
	
	@Override
	public void setup(WebRequestContext rc) throws WebException, InvalidUserException {
		super.setup(rc);
		path = screenPath;
	}
	
	/**
	 * setup must precede putDefaults because the box methods depend on the state it prepares; init
	 * calls both in that order.
	 */
	@Override
	public void init(WebRequestContext rc) throws WebException, InvalidUserException {
		setup(rc);
		
		putDefaults();
		
	}
	/**
	 * Loads the filter and all filter boxes first, then the refresh and page-size boxes, then
	 * fixed context entries and the current time with its zone label.
	 */
	protected void putDefaults() throws WebException {
		loadFilter();
		
		addRefreshBox();
		addResultsPerPageBox();
		context.put(strings[56], strings[64]);
		context.put(strings[59], strings[50]);
		context.put(strings[63], strings[49]);
		context.put(strings[62], strings[61]);
		context.put(strings[51], strings[60]);
		context.put(strings[66], strings[65]);
		context.put(strings[55], strings[67]);
		context.put(strings[54], strings[57]);
		context.put(strings[52], strings[58]);
		// Calendar.getInstance() uses the JVM default zone and locale, not GMT; the calendar
		// itself is put into the context.
		Calendar gmt = Calendar.getInstance();
		TimeZone defaultTZ = gmt.getTimeZone();
		context.put(strings[53], gmt);
		// The short zone name takes its daylight or standard form according to whether the current
		// instant falls in daylight time, so the label changes across a daylight-saving switch.
		context.put(strings[48], defaultTZ.getDisplayName(defaultTZ.inDaylightTime(gmt.getTime()), TimeZone.SHORT));
	}
	
	protected void addResultsPerPageBox() {
		boolean toggle = toggled;
		SelectBox rpp = new SelectBox(strings[72]);
		for(int i=0; i< DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES.length;i++) {
			int value = DefaultResultsPerPageConfigOptionValidator.VALID_RESULTS_PER_PAGE_VALUES[i];
			// Only values from 1 to 99 become options; for example, 100 or 0 in the validator's
			// list would be skipped.
			if(value < 100 && value> 0) {
				rpp.add(new SelectOption(value, value + ""));
			}
			// When toggled, the loop stops after the first list element whether or not it was
			// added, so the box ends up with one option or none.
			if(toggle) {
				break;
			}
		}
		
		// The key is strings[50] + screen name + strings[72]. Integer.getInteger reads the system
		// property strings[71] and falls back to 10 when it is unset or not an integer.
		int size = preferences.getInt(strings[50] + getName() + strings[72], Integer.getInteger(strings[71],10));
		
		
		rpp.setSelected(size );
		context.put(rpp.getName(), rpp);
	}
	
	
	
	
	/**
	 * Offers order-by column codes 0 to 5 and direction codes 1 and 0; without a filter, both
	 * boxes select 0.
	 */
	protected void addOrderBoxes() {
		boolean toggle = toggled;
		SelectBox obBox = new SelectBox(strings[40]);
		obBox.add(new SelectOption(2, strings[39]));
		obBox.add(new SelectOption(3, strings[45]));
		obBox.add(new SelectOption(5, strings[46]));
		obBox.add(new SelectOption(1, strings[42]));
		obBox.add(new SelectOption(0, strings[44]));
		obBox.add(new SelectOption(4, strings[38]));
		
		if(filter!=null) {
			obBox.setSelected(filter.getOrderByCol());
			// When toggled with a filter present, this counts the toggle and forces column 0.
			// loadFilter calls addPeriodBox before this method, so the first increment takes
			// effect on the next request's addPeriodBox.
			if(toggle) {
				ScreenState.toggleCount++;
				obBox.setSelected(0);
			}
		} else {
			obBox.setSelected(0);
		}
		context.put(obBox.getName(), obBox);
		
		
		SelectBox odBox = new SelectBox(strings[47]);
		odBox.add(new SelectOption(1, strings[43]));
		odBox.add(new SelectOption(0, strings[41]));
		if(filter != null) {
			odBox.setSelected(filter.getOrderByDir());
			// The direction is also forced to 0 when toggled, but this does not add to the
			// counter.
			if(toggle) {
				odBox.setSelected(0);
			}
		} else {
			odBox.setSelected(0);
		}
		context.put(odBox.getName(), odBox);
	}
	

	protected void loadFilter() throws WebException {
		// The key is the screen name plus strings[18]; the cast throws ClassCastException if some
		// other type is stored there.
		filter = (TaskRunFilter) preferences.getObject(getName() + strings[18]);

		// The user's refresh setting, in its string form, overwrites any value the request sent.
		parameters.setString(strings[17], user.getTaskHistoryRefreshEnabled() + "");
		
		if(filter != null){
			// The saved host name fills the parameter only when the request lacks it, so a
			// submitted value wins.
			if(filter.useHostNameFilter()
				&& !parameters.containsKey(strings[16])) {
				parameters.setString(strings[16], filter.getHostName());
			}
			 
		}
    	
    	
    	addHostBox();
		addStateBox();
		addPeriodBox();
		addTaskTypeBox();
		addExtraFields();
		
		// Only manager or master servers get the cluster node box; on other servers that context
		// entry is absent.
		if(BUServer.isManagerServer() || BUServer.isMasterServer()) {
			addClusterNodeBox();
		}
		addOrderBoxes();
		if(filter!= null) {
			// The run-by value follows the same rule that the request wins, applied after all
			// boxes are built.
			if(filter.useRunByFilter() && !parameters.containsKey(strings[19])) {
				parameters.setString(strings[19], filter.getRunBy());
			}
		}
		
	}

	protected void addHostBox() throws WebException {
		boolean toggle = toggled;
		
		Records records = null;
		
		try {
			// Superusers get all hosts ordered by host name, while other users get only hosts tied
			// to their user ID; both start at row 0 and request up to 99999 rows.
			if(user.isSuperUser()) {
				records = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllOrderByHostName(0, 99999);
			} else {
				records = PeerClientFactory.getPeerClientFactory().getHostPeerClient().doGetAllByUser(user.getUserID(), 0, 99999);
			}
		} catch (OMException e) {
			// A backend failure becomes a WebException that ends page building. A not-found result
			// is only logged, so records stays null and the box is still built.
			throw new WebException(strings[3], e);
		} catch (OMNotFoundException e) {
			if(log.isDebugEnabled()) {
				log.debug(strings[2]);
			}
		}
		
		SelectBox hostIDBox = FormUtil.makeSelectBox(locale, records, strings[1]);
		// Inserts a blank-valued option at the top as the no-host choice.
		hostIDBox.add(0, new SelectOption("", strings[0] ) );

		if(filter != null) {
			
			// The saved host ID is selected and published only when not toggled; when toggled, or
			// with no host filter, the blank entry is selected.
			if(filter.useHostIDFilter()) {
				hostIDBox.setSelected( filter.getHostID().toString());
				if(!toggle) {
					context.put(hostIDBox.getName(), hostIDBox);
					return;
				}
			}
			hostIDBox.setSelected("");
			if(toggle) {
				hostIDBox.setSelected("");
			}
		} else {
			hostIDBox.setSelected("");
		}
		
		context.put(hostIDBox.getName(), hostIDBox);
	}

	/**
	 * An empty hook for subclasses, called after the task type box and before the cluster node and
	 * order boxes.
	 */
	protected void addExtraFields() throws WebException {
		
	}
	
	protected void addClusterNodeBox() throws WebException {
		boolean toggle = toggled;
		
		Records records = null;
		
	
			try {
				// Lists worker-type nodes only, with no row limit; failures are handled as in
				// addHostBox.
				records = PeerClientFactory.getPeerClientFactory().getClusterNodePeerClient().doGetAllByServerType(ServerType.WORKER_SERVER, 0, Integer.MAX_VALUE);
			} catch (OMException e) {
				throw new WebException(strings[23], e);
			} catch (OMNotFoundException e) {
				if(log.isDebugEnabled()) {
					log.debug(strings[20]);
				}
			}
	
		
		
		SelectBox clusterNodeIDBox = FormUtil.makeSelectBox(locale, records, strings[22]);
		// The label of the blank first option is built from two strings around the worker type's
		// short name.
		clusterNodeIDBox.add(0, new SelectOption("", strings[24] +ServerType.WORKER_SERVER.getShortName() + strings[21] ) );
		if(filter != null) {
			
			// Follows the same selection rules as the host box.
			if(filter.useClusterNodeIDFilter()) {
				clusterNodeIDBox.setSelected( filter.getClusterNodeID().toString());
				if(!toggle) {
					context.put(clusterNodeIDBox.getName(), clusterNodeIDBox);
					return;
				}
			}
			clusterNodeIDBox.setSelected("");
			if(toggle) {
				clusterNodeIDBox.setSelected("");
			}
		} else {
			clusterNodeIDBox.setSelected("");
		}
		
		context.put(clusterNodeIDBox.getName(), clusterNodeIDBox);
	}
	
	protected void addPeriodBox() {
		boolean toggle = toggled;
		SelectBox periodTypeBox = new SelectBox(strings[35]);
		
		
		// -9 is the unfiltered choice and the default; codes 1 to 7 are period types.
		periodTypeBox.add(new SelectOption(-9, strings[26]));
		periodTypeBox.add(new SelectOption(1, strings[31]));
		periodTypeBox.add(new SelectOption(2, strings[37]));
		periodTypeBox.add(new SelectOption(3, strings[27]));
		periodTypeBox.add(new SelectOption(4, strings[25]));
		periodTypeBox.add(new SelectOption(5, strings[33]));
		periodTypeBox.add(new SelectOption(6, strings[28]));
		periodTypeBox.add(new SelectOption(7, strings[32]));
		
		// The labelled block lets a branch skip the -9 default with break; every path then reaches
		// the context puts below.
		selection: {
			if(filter != null) {
				if(filter.usePeriodTypeFilter()) {
					periodTypeBox.setSelected(filter.getPeriodType());
					// only a date range (type 7) carries from/to dates
					if(filter.getPeriodType() != 7) {
						break selection;
					}
					// Formats saved dates with pattern strings[30] in the default zone and locale
					// for the request parameters.
					FastDateFormat fdf = DateFormats.getFormat(strings[30], TimeZone.getDefault(), Locale.getDefault()); 
					if(filter.getFromDate() != null) {
						// Fills the parameter only when the request lacks it.
						if(!parameters.containsKey(strings[36])) {
							parameters.setString(strings[36], fdf.format(filter.getFromDate()));
						}
						
					}
					
					if(filter.getToDate() != null) {
						if(!parameters.containsKey(strings[29])) {
							parameters.setString(strings[29], fdf.format(filter.getToDate()));
						}
						
					}
					// A toggled date range falls through to the -9 reset, though its date
					// parameters are already set. Types other than 7 broke out earlier and keep
					// their selection even when toggled.
					if(!toggle) {
						break selection;
					} 
				}
				periodTypeBox.setSelected(-9);
				if(toggle) {
					periodTypeBox.setSelected(-9);
				}
			} else {
				periodTypeBox.setSelected(-9);
			}
		}
		context.put(strings[34], "");
		context.put(periodTypeBox.getName(), periodTypeBox);
		// Built before the flip below, so addDateTimeBoxes sees the same toggled value as this
		// call.
		addDateTimeBoxes();
		// While the counter is 0 nothing changes. Once it is nonzero, each call inverts the shared
		// flag, so true becomes false, the next call makes it true, and so on for all instances.
		if(ScreenState.toggleCount != 0) {
			toggled = !toggle;
		}
	}
	  
	
	protected void addDateTimeBoxes() {
		String datePattern = "";
		String timePattern = "";
		
		// The output of both formatters is used as the selected values of the hour and minute
		// boxes.
		FastDateFormat dateFormat = DateFormats.getFormat(datePattern, TimeZone.getDefault(), Locale.getDefault());
		FastDateFormat timeFormat = DateFormats.getFormat(timePattern, TimeZone.getDefault(), Locale.getDefault());
		
		
		SelectBox fromHourBox = FormUtil.makeHourSelectBox(strings[10], false);
		// Minute boxes cover 0 through 59.
		SelectBox fromMinuteBox = FormUtil.makeMinuteSelectBox(strings[9], 0, 59, strings[12]);
		SelectBox toHourBox = FormUtil.makeHourSelectBox(strings[15], false);
		SelectBox toMinuteBox = FormUtil.makeMinuteSelectBox(strings[11], 0, 59, strings[12]);
		
		if(filter!= null) {
			if(filter.usePeriodTypeFilter() && filter.getPeriodType() == 7) {
				if(filter.getFromDate() != null) {
					fromHourBox.setSelected(dateFormat.format(filter.getFromDate()));
					fromMinuteBox.setSelected(timeFormat.format(filter.getFromDate()));
				}
			
				
				if(filter.getToDate() != null) {
					toHourBox.setSelected(dateFormat.format(filter.getToDate()));
					toMinuteBox.setSelected(timeFormat.format(filter.getToDate()));
				}
				// Publishes the saved range selections and returns, unless a to-date exists and
				// toggled is set; in that case it falls through to the defaults.
				if(filter.getToDate() == null || !toggled) {
					context.put(fromHourBox.getName(), fromHourBox);
					context.put(fromMinuteBox.getName(), fromMinuteBox);
					context.put(toHourBox.getName(), toHourBox);
					context.put(toMinuteBox.getName(), toMinuteBox);
					return;
				}
			} 
			// Defaults leave the from boxes blank and preset the to boxes to strings[14] and
			// strings[13].
			fromHourBox.setSelected("");
			fromMinuteBox.setSelected("");
			toHourBox.setSelected(strings[14]);
			toMinuteBox.setSelected(strings[13]);
		} else {
			fromHourBox.setSelected("");
			fromMinuteBox.setSelected("");
			toHourBox.setSelected(strings[14]);
			toMinuteBox.setSelected(strings[13]);
		}
		context.put(fromHourBox.getName(), fromHourBox);
		context.put(fromMinuteBox.getName(), fromMinuteBox);
		context.put(toHourBox.getName(), toHourBox);
		context.put(toMinuteBox.getName(), toMinuteBox);
	}

	
	/**
	 * -9 matches the first state option; an override changes the selection used with no filter or
	 * when toggled.
	 */
	protected int getDefaultTaskRunState() {
		return -9;
	}
	protected void addStateBox() {
		boolean toggle = toggled;
		SelectBox getStateBox = new SelectBox(strings[77]);
		
		
		getStateBox.add(new SelectOption(-9, strings[76]));
		getStateBox.add(new SelectOption(1,strings[78]));
		getStateBox.add(new SelectOption(0,  strings[73]));
		getStateBox.add(new SelectOption(2, strings[79]));
		getStateBox.add(new SelectOption(4,  strings[75]));
		getStateBox.add(new SelectOption(-1,  strings[74]));
		
		if(filter != null) {
			if(filter.useTaskRunStateFilter()) {
				// Only the first saved state is shown. A filter without a state filter selects -9
				// when not toggled, ignoring any override of getDefaultTaskRunState.
				getStateBox.setSelected(filter.getTaskRunStates()[0]);
				if(!toggle) {
					context.put(getStateBox.getName(), getStateBox);
					return;
				}
			}
			getStateBox.setSelected(-9);
			if(toggle) {
				getStateBox.setSelected(getDefaultTaskRunState());
			}
			
		} else {
			getStateBox.setSelected(this.getDefaultTaskRunState());
		}
		
		
		
		context.put(getStateBox.getName(), getStateBox);
	}
	
	/**
	 * Returns the static array itself, not a copy.
	 */
	protected String[] getTaskTypes() {
		return allTaskTypes;
	}
	

	protected void addTaskTypeBox() {
		boolean toggle = toggled;
		SelectBox taskTypeIDBox = new SelectBox(strings[69]);
		taskTypeIDBox.add(new SelectOption(strings[70], strings[68]));
		
		String[] types = getTaskTypes();
		// Arrays.sort reorders in place, so with this base getTaskTypes the shared allTaskTypes
		// itself becomes sorted; an override's returned array is reordered too.
		Arrays.sort(types);
		for(int i=0;i<types.length;i++) {
			 taskTypeIDBox.add(new SelectOption(types[i], types[i]));
			 // When toggled, only the first sorted type is listed after the leading option.
			 if(toggle) {
				 break;
			 }
		}
		
		if(filter != null) {
			if(filter.useTaskTypeFilter()) {
				// Only the first saved task type is selected.
				taskTypeIDBox.setSelected(filter.getTaskTypes()[0]);
				if(!toggle) {
					context.put(taskTypeIDBox.getName(), taskTypeIDBox);
					return;
				}
			}
			taskTypeIDBox.setSelected(strings[70]);
			if(toggle) {
				taskTypeIDBox.setSelected(strings[70]);
			}
		} else {
			taskTypeIDBox.setSelected(strings[70]);
		}

		context.put(taskTypeIDBox.getName(), taskTypeIDBox);
	}
	protected void addRefreshBox() {
		SelectBox sb = new SelectBox(strings[6]);
		// Reads the per-screen rate with the configured REFRESH_RATE as fallback and writes it
		// back, so the preference holds a value even on a first visit.
		int refreshRate = preferences.getInt(getName() +strings[8], ConfigCategory.getInt(ConfigCategory.REFRESH_RATE));
		preferences.setInt(getName() + strings[8] ,refreshRate);
		// Three choices: Integer.MIN_VALUE, 30000 and 40000.
		sb.add(new SelectOption(Integer.MIN_VALUE, strings[4]));
		sb.add(new SelectOption(30000, strings[7]));
		sb.add(new SelectOption(40000, strings[5]));
		sb.setSelected(refreshRate);
		context.put(sb.getName(), sb);
		
	}
	static
	{
		screenName = decryptString(toXorChars(""));
		screenPath = decryptString(toXorChars(""));
		screenTitle = decryptString(toXorChars(""));

		// 80 slots, matching the highest index 79 used above.
		String[] tmp = new String[80];

			tmp[0] = decryptString(toXorChars(""));
			tmp[1] = decryptString(toXorChars(""));
			tmp[2] = decryptString(toXorChars(""));
			tmp[3] = decryptString(toXorChars(""));
			tmp[4] = decryptString(toXorChars(""));
			tmp[5] = decryptString(toXorChars(""));
			tmp[6] = decryptString(toXorChars(""));
			tmp[7] = decryptString(toXorChars(""));
			tmp[8] = decryptString(toXorChars(""));
			tmp[9] = decryptString(toXorChars(""));
			tmp[10] = decryptString(toXorChars(""));
			tmp[11] = decryptString(toXorChars(""));
			tmp[12] = decryptString(toXorChars(""));
			tmp[13] = decryptString(toXorChars(""));
			tmp[14] = decryptString(toXorChars(""));
			tmp[15] = decryptString(toXorChars(""));
			tmp[16] = decryptString(toXorChars(""));
			tmp[17] = decryptString(toXorChars(""));
			tmp[18] = decryptString(toXorChars(""));
			tmp[19] = decryptString(toXorChars(""));
			tmp[20] = decryptString(toXorChars(""));
			tmp[21] = decryptString(toXorChars(""));
			tmp[22] = decryptString(toXorChars(""));
			tmp[23] = decryptString(toXorChars(""));
			tmp[24] = decryptString(toXorChars(""));
			tmp[25] = decryptString(toXorChars(""));
			tmp[26] = decryptString(toXorChars(""));
			tmp[27] = decryptString(toXorChars(""));
			tmp[28] = decryptString(toXorChars(""));
			tmp[29] = decryptString(toXorChars(""));
			tmp[30] = decryptString(toXorChars(""));
			tmp[31] = decryptString(toXorChars(""));
			tmp[32] = decryptString(toXorChars(""));
			tmp[33] = decryptString(toXorChars(""));
			tmp[34] = decryptString(toXorChars(""));
			tmp[35] = decryptString(toXorChars(""));
			tmp[36] = decryptString(toXorChars(""));
			tmp[37] = decryptString(toXorChars(""));
			tmp[38] = decryptString(toXorChars(""));
			tmp[39] = decryptString(toXorChars(""));
			tmp[40] = decryptString(toXorChars(""));
			tmp[41] = decryptString(toXorChars(""));
			tmp[42] = decryptString(toXorChars(""));
			tmp[43] = decryptString(toXorChars(""));
			tmp[44] = decryptString(toXorChars(""));
			tmp[45] = decryptString(toXorChars(""));
			tmp[46] = decryptString(toXorChars(""));
			tmp[47] = decryptString(toXorChars(""));
			tmp[48] = decryptString(toXorChars(""));
			tmp[49] = decryptString(toXorChars(""));
			tmp[50] = decryptString(toXorChars(""));
			tmp[51] = decryptString(toXorChars(""));
			tmp[52] = decryptString(toXorChars(""));
			tmp[53] = decryptString(toXorChars(""));
			tmp[54] = decryptString(toXorChars(""));
			tmp[55] = decryptString(toXorChars(""));
			tmp[56] = decryptString(toXorChars(""));
			tmp[57] = decryptString(toXorChars(""));
			tmp[58] = decryptString(toXorChars(""));
			tmp[59] = decryptString(toXorChars(""));
			tmp[60] = decryptString(toXorChars(""));
			tmp[61] = decryptString(toXorChars(""));
			tmp[62] = decryptString(toXorChars(""));
			tmp[63] = decryptString(toXorChars(""));
			tmp[64] = decryptString(toXorChars(""));
			tmp[65] = decryptString(toXorChars(""));
			tmp[66] = decryptString(toXorChars(""));
			tmp[67] = decryptString(toXorChars(""));
			tmp[68] = decryptString(toXorChars(""));
			tmp[69] = decryptString(toXorChars(""));
			tmp[70] = decryptString(toXorChars(""));
			tmp[71] = decryptString(toXorChars(""));
			tmp[72] = decryptString(toXorChars(""));
			tmp[73] = decryptString(toXorChars(""));
			tmp[74] = decryptString(toXorChars(""));
			tmp[75] = decryptString(toXorChars(""));
			tmp[76] = decryptString(toXorChars(""));
			tmp[77] = decryptString(toXorChars(""));
			tmp[78] = decryptString(toXorChars(""));
			tmp[79] = decryptString(toXorChars(""));

		strings = tmp;
		log = Logger.getLogger(TaskRunHistoryScreen.class.getName());

		taskTypeHeaders = new String[] { decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")) };
		

		taskTypeValues = new String[] { decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")), decryptString(toXorChars("")) };
		
		
		// ArrayUtils.addAll returns a new array of 3 + 22 = 25 entries, with headers first.
		allTaskTypes = (String[])ArrayUtils.addAll(taskTypeHeaders, taskTypeValues);
	}
	// Single-character constants get their first character flipped with 0x10; longer ones pass through.
	private static char[] toXorChars(String string) {
		char[] chars = string.toCharArray();
		if (chars.length == 0) return chars;
		int length;
		// The body runs once: arrays of two or more chars return unchanged, and a one-char array
		// leaves the loop and has its char flipped.
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);

		chars[0] = (char)(chars[0] ^ 0x10);
		return chars;
	}

	// Undoes the XOR obfuscation of the string constants with a five-position key.
	private static String decryptString(char[] chars) {
		int i = 0;
		if (chars.length > 0) do {
			int key;
			// The key depends on i % 5: 0 gives 121, 1 gives 25, 2 gives 40, and 3 or 4 give 16
			// through default. For example, index 8 gives 8 % 5 = 3, so the key is 16.
			switch (i % 5) {
			case 0:
				key = 121;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 40;
				break;
			default:
				key = 16;
				break;
			}
			// Overwrites the caller's array in place.
			chars[i] = (char)(chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// intern returns the pooled canonical instance, so equal constants share one String
		// object.
		return new String(chars).intern();
	}
}
