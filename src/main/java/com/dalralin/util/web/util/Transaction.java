/*
 * The state is kept in the user's session parameters under the class name plus "." plus the page
 * name, so each page has its own. get requires a logged-in session. It keeps the stored
 * transaction only while the request carries its id, registers that transaction with the handler
 * and publishes its id and step in the context. update moves to another step and rotates the id.
 */
package com.dalralin.util.web.util;

import com.dalralin.util.web.WebHandler;

import java.io.Serializable;
import java.util.UUID;

/**
 * The step a multi-step page has reached, kept in the session per page. Each step hands the form
 * a new id; a request that doesn't send the current id starts the page again at step 0.
 */
public class Transaction implements Serializable {
	public static final String ID_PARAM = "transId";
	public static final String STEP_PARAM = "transStep";

	private int step;
	private String id = UUID.randomUUID().toString();

	public static Transaction get(WebHandler handler, String pageName) {
		Parameters session = handler.getSession().getSessionParams();
		String key = Transaction.class.getName() + "." + pageName;
		Transaction t = (Transaction) session.getObject(key);
		// Absent, or the form sent a stale or missing id: a fresh transaction at step 0 replaces
		// the stored one.
		if (t == null || !t.isValid(handler)) {
			t = new Transaction();
			session.setObject(key, t);
		}
		handler.setTransaction(t);
		// Runs on every request so the template always sees the id and step it must send back.
		t.put(handler);
		return t;
	}

	public int getStep() {
		return step;
	}

	public String getId() {
		return id;
	}

	public boolean isValid(WebHandler handler) {
		// Reads the parameters as sent, not the form copy that screens may edit; a missing
		// parameter gives false because id is never null.
		return id.equals(handler.getRequestParameters().getString(ID_PARAM));
	}

	/** Moves to the given step and issues a new id for the next form. */
	public void update(WebHandler handler, int nextStep) {
		step = nextStep;
		// After the id is rotated, resubmitting the previous form fails isValid and restarts the
		// page.
		id = UUID.randomUUID().toString();
		put(handler);
	}

	private void put(WebHandler handler) {
		handler.getContext().put(ID_PARAM, id);
		handler.getContext().put(STEP_PARAM, Integer.valueOf(step));
	}
}
