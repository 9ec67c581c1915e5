/*
 * Maps the web form for a shrink task onto a ShrinkTask tied to one backup set. validateTask
 * checks the set and tries to load it, and getTask builds the task from the loaded set's ID.
 * putTaskOptionsForTask writes only that ID back to params. No template data, defaults or extra
 * feasibility checks are supplied, and isDefaultSave returns false.
 */
package com.dalralin.backup.server.web.util.taskutil;

import com.dalralin.backup.server.om.Host;
import com.dalralin.backup.server.om.User;
import com.dalralin.backup.server.task.ShrinkTask;
import com.dalralin.backup.server.task.Task;
import com.dalralin.backup.server.web.context.BackupContext;
import com.dalralin.backup.server.web.WebRequestContext;
import com.dalralin.util.web.WebDisplayErrorException;
import com.dalralin.util.web.WebException;

public class ShrinkTaskUtil extends TaskUtil {

	private ShrinkTask task;

	public ShrinkTaskUtil(String name, User user, Host host, BackupContext context, WebRequestContext requestContext) {
		super(name, user, host, context, requestContext);
	}

	@Override
	protected int[] getRequiredPermissions() {
		return ShrinkTask.REQUIRED_PERMISSIONS;

	}

	/**
	 * A load failure is caught and dropped, so validation continues; getTask later reads the set
	 * field directly.
	 */
	@Override
	public void validateTask(boolean isAddTask) throws WebException, WebDisplayErrorException {
		// Validate set exists
		validateSet(false);
		
		// Load the set
		try {
			loadSet();
		}catch(WebDisplayErrorException e) {
			// a set that cannot be loaded is ignored here
		}
		
	}

	/**
	 * A new task is built only when there is none or the set ID differs. For example, a cached
	 * task for set 3 with set 5 loaded becomes new ShrinkTask(5).
	 */
	@Override
	public Task getTask() throws WebException, WebDisplayErrorException {
		if(this.task == null || this.task.getSetID() != set.getSetID()) {
			this.task = new ShrinkTask(set.getSetID());
		}
		return this.task;
	}

	@Override
	public void setTask(Task task) {
		this.task = (ShrinkTask)task;
	}

	@Override
	public void putTaskOptionsForTask(Task task) throws WebException {
		ShrinkTask t = (ShrinkTask)task;
		// The set ID is stored as a decimal string.
		this.params.setString(ShrinkTaskUtil.STRINGS[1], t.getSetID() + "");
	}

	@Override
	public void initTemplateForTask() throws WebException {
	}

	@Override
	public String getTaskOptionTemplateName() {
		return ShrinkTaskUtil.STRINGS[0];
	}

	@Override
	public void validateTaskIsPossible() throws WebException {
	}
	
	@Override
	protected boolean isDefaultSave() {
		return false;
	}
	/**
	 * Same character-by-character XOR scheme as the other task utilities, but with this class's
	 * own five masks.
	 */
	private static final String[] STRINGS;
		static {
			String[] encoded = new String[] { "", "" };
			String[] s = new String[encoded.length];

			// XOR-decode the obfuscated string constants
			for (int j = 0; j < encoded.length; j++) {
				char[] src = encoded[j].toCharArray();
				int m = 0;
				if (src.length > 0) do {
					int mask;
					switch (m % 5) {
						case 0: mask = 73;
							break;
						case 1: mask = 106;
							break;
						case 2: mask = 20;
							break;
						case 3: mask = 35;
							break;
						default: mask = 90;
					}
					src[m] = (char) (src[m] ^ mask);
					m++;
				} while (m < src.length);
				s[j] = new String(src).intern();
			}

			STRINGS = s;
		}
}
