/*
 * Stores task runs and their log messages through JDBC, with each TaskRun held in one row whose
 * UUIDs are kept as pairs of most- and least-significant long columns. A static initializer fills
 * a string table and derives the bare and table-qualified column names from it. It then calls
 * setup(), which builds every SQL statement once into static fields that the query methods reuse.
 * Nearly every public operation has two forms: one opens an embedded connection, delegates and
 * closes it, with the writing forms also committing; the other takes the caller's Connection, so
 * several calls can share one transaction. obj2Statement and rs2Obj move rows between TaskRun
 * objects and statements; the serialized Task is written with the other columns but left out of
 * SELECT_STATEMENT, and only doGetTaskForTaskRun reads it back.
 */
package com.dalralin.backup.server.om;

import com.dalralin.backup.server.task.Task;
import com.dalralin.util.om.Records;
import com.dalralin.util.uuid.UUID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * All state is static, so a TaskRunPeer instance carries nothing of its own. Each method that
 * needs a peer object, such as the multiple-select calls, builds a fresh one, and those instances
 * are interchangeable.
 */
@SuppressWarnings({"unused", "RedundantCast"})
public class TaskRunPeer extends Peer {
	private static final long serialVersionUID = 1L;
	// Assigned in the static initializer after the string table is filled. It carries the debug
	// traces of lookups, filters and purges, and the error logged when a Task cannot be serialized
	// in obj2Statement.
	private static Logger logger;
	// TABLE_NAME and the *_COL fields hold bare names. rs2Obj and doGetTaskForTaskRun read result
	// columns by these bare names, and the SELECT_STATEMENT column list is built from them too.
	protected static String TABLE_NAME;
	protected static String TASK_RUN_ID_COL;
	// Each referenced UUID (scheduled task, host, cluster node) spans two BIGINT columns, one for
	// the most-significant and one for the least-significant bits. rs2Obj treats a NULL in either
	// half as no reference at all.
	protected static String SCHEDULED_TASK_ID_MOST_COL;
	protected static String SCHEDULED_TASK_ID_LEAST_COL;
	protected static String HOST_ID_MOST_COL;
	protected static String HOST_ID_LEAST_COL;
	protected static String TASK_NAME_COL;
	protected static String TASK_DESCRIPTION_COL;
	protected static String RUN_STATE_COL;
	protected static String STATUS_MESSAGE_COL;
	protected static String PROGRESS_COL;
	protected static String TIME_STARTED_COL;
	protected static String TIME_ENDED_COL;
	protected static String TASK_COL;
	protected static String RUN_BY_COL;
	protected static String CLUSTER_NODE_ID_MOST_COL;
	protected static String CLUSTER_NODE_ID_LEAST_COL;
	// The fields from TASK_RUN_ID to CLUSTER_NODE_ID_LEAST are built in the static initializer
	// from TABLE_NAME and the matching *_COL name. COLUMNS, INSERT_STATEMENT and most conditions
	// in setup refer to these qualified forms rather than to the bare names.
	protected static String TASK_RUN_ID;
	protected static String SCHEDULED_TASK_ID_MOST;
	protected static String SCHEDULED_TASK_ID_LEAST;
	protected static String HOST_ID_MOST;
	protected static String HOST_ID_LEAST;
	protected static String TASK_NAME;
	protected static String TASK_DESCRIPTION;
	protected static String RUN_STATE;
	protected static String STATUS_MESSAGE;
	protected static String PROGRESS;
	protected static String TIME_STARTED;
	protected static String TIME_ENDED;
	protected static String TASK;
	protected static String RUN_BY;
	protected static String CLUSTER_NODE_ID_MOST;
	protected static String CLUSTER_NODE_ID_LEAST;
	// Starts as an empty string and is replaced in setup by a statement built from TASK_RUN_ID and
	// TABLE_NAME alone. doGetByTaskRunFilter appends the filter's text and order clause to it,
	// then loads each matching run by its key.
	protected static String OPTIMIZED_FILTER_SELECT_STATEMENT;
	// Set to 15, which is the length of COLUMNS: every persisted field except the generated task
	// run ID. obj2Statement binds parameters 1 to 15 in the same order as COLUMNS.
	protected static int numColumns;
	protected static String[] COLUMNS;
	// WHERE_CLAUSE and SELECT_PK_WHERE_CLAUSE end up with the same text, because initWhereClause
	// delegates to initSelectPKWhereClause. The update statements and the key lookups therefore
	// share one key condition on the task run ID.
	protected static String WHERE_CLAUSE;
	protected static String SELECT_PK_WHERE_CLAUSE;
	// Lists the 15 qualified columns and leaves out TASK_RUN_ID. _doInsertPS reads that ID back
	// from the generated keys after the insert runs.
	private static String INSERT_STATEMENT;
	protected static String UPDATE_STATEMENT;
	protected static String DELETE_STATEMENT;
	// Serves as the prefix that most row queries copy and extend. Its column list is exactly the
	// set rs2Obj reads, so a column added here must also be read there.
	protected static String SELECT_STATEMENT;
	protected static String SELECT_PK_STATEMENT;
	// Each statement field from here down stays null until setup assigns it. The method that binds
	// a statement fixes the number and order of its parameters; for example,
	// SELECT_ALL_HOST_ID_STATEMENT takes the host ID's most-significant bits first and its
	// least-significant bits second.
	protected static String SELECT_ALL_HOST_ID_STATEMENT;
	protected static String SELECT_ALL_TASK_ID_STATEMENT;
	protected static String SELECT_TASK_LOG_MSGS_STATEMENT;
	protected static String SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT;
	protected static String SELECT_ALL_FINISHED_TASK_ID_STATEMENT;
	protected static String SELECT_ALL_TASK_RUN_STATE_STATEMENT;
	protected static String SET_TASK_ID_NULL_STATEMENT;
	protected static String SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT;
	protected static String SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT;
	protected static String SELECT_LAST_STARTED_HOST_ID_STATEMENT;
	protected static String SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT;
	protected static String SELECT_LAST_ENDED_HOST_ID_STATEMENT;
	protected static String SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT;
	protected static String SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT;
	protected static String SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT;
	protected static String SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT;
	protected static String SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT;
	protected static String SELECT_TASK_BY_TASK_RUN_ID_STATEMENT;
	protected static String DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT;
	protected static String DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT;
	protected static String UPDATE_PROGRESS_STATEMENT;
	protected static String UPDATE_RUN_STATE_STATEMENT;
	protected static String SELECT_UNFINISHED_TASKS;
	protected static String SELECT_UNFINISHED_TASKS_BY_STATE;
	protected static String UPDATE_CLUSTER_NODE_ID_STATEMENT;
	protected static String SELECT_ALL_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT;
	protected static String SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT;
	protected static String SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT;
	// The older-than statements take a cutoff Timestamp as their first parameter. The by-host
	// forms add the host ID's two halves as parameters 2 and 3.
	protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT;
	protected static String DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT;
	protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT;
	protected static String SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT;
	// Table of 124 texts filled once in the static initializer. Indexes into it supply SQL
	// fragments, debug lines and exception messages, and a given index yields the same interned
	// String every time.
	private static final String[] strings;

	// Instances hold no state. They give the overridden hooks (newObject, obj2Statement, rs2Obj,
	// psSetPK) a receiver, and setup and the multiple-select calls create them as needed.
	public TaskRunPeer() {
	}

	static {
		// Order matters in this block. The table must be complete before anything indexes it,
		// TASK_RUN_ID_COL takes strings[9], the qualified names need TABLE_NAME and the *_COL
		// names, and setup() runs last because it reads all of them. An exception anywhere here
		// fails class initialization, and the class cannot be used afterwards.
		String[] decoded = new String[124];
		// Each entry passes through toXoredChars first and xorToString second. That order matters,
		// because the second method changes the array the first one returns.
		decoded[0] = xorToString(toXoredChars(""));
		decoded[1] = xorToString(toXoredChars(""));
		decoded[2] = xorToString(toXoredChars(""));
		decoded[3] = xorToString(toXoredChars(""));
		decoded[4] = xorToString(toXoredChars(""));
		decoded[5] = xorToString(toXoredChars(""));
		decoded[6] = xorToString(toXoredChars(""));
		decoded[7] = xorToString(toXoredChars(""));
		decoded[8] = xorToString(toXoredChars(""));
		decoded[9] = xorToString(toXoredChars(""));
		decoded[10] = xorToString(toXoredChars(""));
		decoded[11] = xorToString(toXoredChars(""));
		decoded[12] = xorToString(toXoredChars(""));
		decoded[13] = xorToString(toXoredChars(""));
		decoded[14] = xorToString(toXoredChars(""));
		decoded[15] = xorToString(toXoredChars(""));
		decoded[16] = xorToString(toXoredChars(""));
		decoded[17] = xorToString(toXoredChars(""));
		decoded[18] = xorToString(toXoredChars(""));
		decoded[19] = xorToString(toXoredChars(""));
		decoded[20] = xorToString(toXoredChars(""));
		decoded[21] = xorToString(toXoredChars(""));
		decoded[22] = xorToString(toXoredChars(""));
		decoded[23] = xorToString(toXoredChars(""));
		decoded[24] = xorToString(toXoredChars(""));
		decoded[25] = xorToString(toXoredChars(""));
		decoded[26] = xorToString(toXoredChars(""));
		decoded[27] = xorToString(toXoredChars(""));
		decoded[28] = xorToString(toXoredChars(""));
		decoded[29] = xorToString(toXoredChars(""));
		decoded[30] = xorToString(toXoredChars(""));
		decoded[31] = xorToString(toXoredChars(""));
		decoded[32] = xorToString(toXoredChars(""));
		decoded[33] = xorToString(toXoredChars(""));
		decoded[34] = xorToString(toXoredChars(""));
		decoded[35] = xorToString(toXoredChars(""));
		decoded[36] = xorToString(toXoredChars(""));
		decoded[37] = xorToString(toXoredChars(""));
		decoded[38] = xorToString(toXoredChars(""));
		decoded[39] = xorToString(toXoredChars(""));
		decoded[40] = xorToString(toXoredChars(""));
		decoded[41] = xorToString(toXoredChars(""));
		decoded[42] = xorToString(toXoredChars(""));
		decoded[43] = xorToString(toXoredChars(""));
		decoded[44] = xorToString(toXoredChars(""));
		decoded[45] = xorToString(toXoredChars(""));
		decoded[46] = xorToString(toXoredChars(""));
		decoded[47] = xorToString(toXoredChars(""));
		decoded[48] = xorToString(toXoredChars(""));
		decoded[49] = xorToString(toXoredChars(""));
		decoded[50] = xorToString(toXoredChars(""));
		decoded[51] = xorToString(toXoredChars(""));
		decoded[52] = xorToString(toXoredChars(""));
		decoded[53] = xorToString(toXoredChars(""));
		decoded[54] = xorToString(toXoredChars(""));
		decoded[55] = xorToString(toXoredChars(""));
		decoded[56] = xorToString(toXoredChars(""));
		decoded[57] = xorToString(toXoredChars(""));
		decoded[58] = xorToString(toXoredChars(""));
		decoded[59] = xorToString(toXoredChars(""));
		decoded[60] = xorToString(toXoredChars(""));
		decoded[61] = xorToString(toXoredChars(""));
		decoded[62] = xorToString(toXoredChars(""));
		decoded[63] = xorToString(toXoredChars(""));
		decoded[64] = xorToString(toXoredChars(""));
		decoded[65] = xorToString(toXoredChars(""));
		decoded[66] = xorToString(toXoredChars(""));
		decoded[67] = xorToString(toXoredChars(""));
		decoded[68] = xorToString(toXoredChars(""));
		decoded[69] = xorToString(toXoredChars(""));
		decoded[70] = xorToString(toXoredChars(""));
		decoded[71] = xorToString(toXoredChars(""));
		decoded[72] = xorToString(toXoredChars(""));
		decoded[73] = xorToString(toXoredChars(""));
		decoded[74] = xorToString(toXoredChars(""));
		decoded[75] = xorToString(toXoredChars(""));
		decoded[76] = xorToString(toXoredChars(""));
		decoded[77] = xorToString(toXoredChars(""));
		decoded[78] = xorToString(toXoredChars(""));
		decoded[79] = xorToString(toXoredChars(""));
		decoded[80] = xorToString(toXoredChars(""));
		decoded[81] = xorToString(toXoredChars(""));
		decoded[82] = xorToString(toXoredChars(""));
		decoded[83] = xorToString(toXoredChars(""));
		decoded[84] = xorToString(toXoredChars(""));
		decoded[85] = xorToString(toXoredChars(""));
		decoded[86] = xorToString(toXoredChars(""));
		decoded[87] = xorToString(toXoredChars(""));
		decoded[88] = xorToString(toXoredChars(""));
		decoded[89] = xorToString(toXoredChars(""));
		decoded[90] = xorToString(toXoredChars(""));
		decoded[91] = xorToString(toXoredChars(""));
		decoded[92] = xorToString(toXoredChars(""));
		decoded[93] = xorToString(toXoredChars(""));
		decoded[94] = xorToString(toXoredChars(""));
		decoded[95] = xorToString(toXoredChars(""));
		decoded[96] = xorToString(toXoredChars(""));
		decoded[97] = xorToString(toXoredChars(""));
		decoded[98] = xorToString(toXoredChars(""));
		decoded[99] = xorToString(toXoredChars(""));
		decoded[100] = xorToString(toXoredChars(""));
		decoded[101] = xorToString(toXoredChars(""));
		decoded[102] = xorToString(toXoredChars(""));
		decoded[103] = xorToString(toXoredChars(""));
		decoded[104] = xorToString(toXoredChars(""));
		decoded[105] = xorToString(toXoredChars(""));
		decoded[106] = xorToString(toXoredChars(""));
		decoded[107] = xorToString(toXoredChars(""));
		decoded[108] = xorToString(toXoredChars(""));
		decoded[109] = xorToString(toXoredChars(""));
		decoded[110] = xorToString(toXoredChars(""));
		decoded[111] = xorToString(toXoredChars(""));
		decoded[112] = xorToString(toXoredChars(""));
		decoded[113] = xorToString(toXoredChars(""));
		decoded[114] = xorToString(toXoredChars(""));
		decoded[115] = xorToString(toXoredChars(""));
		decoded[116] = xorToString(toXoredChars(""));
		decoded[117] = xorToString(toXoredChars(""));
		decoded[118] = xorToString(toXoredChars(""));
		decoded[119] = xorToString(toXoredChars(""));
		decoded[120] = xorToString(toXoredChars(""));
		decoded[121] = xorToString(toXoredChars(""));
		decoded[122] = xorToString(toXoredChars(""));
		decoded[123] = xorToString(toXoredChars(""));
		strings = decoded;

		// Created before setup() runs, so any logging during setup already has a logger.
		logger = Logger.getLogger(com.dalralin.backup.server.om.TaskRunPeer.class
				.getName());
		TABLE_NAME = xorToString(toXoredChars(""));
		// TASK_RUN_ID_COL takes the same table entry that the log-message readers pass to
		// rs.getLong(strings[9]). The log rows and the task run rows are therefore read by one
		// column name for the run key.
		TASK_RUN_ID_COL = strings[9];
		SCHEDULED_TASK_ID_MOST_COL = xorToString(toXoredChars(""));
		SCHEDULED_TASK_ID_LEAST_COL = xorToString(toXoredChars(""));
		HOST_ID_MOST_COL = xorToString(toXoredChars(""));
		HOST_ID_LEAST_COL = xorToString(toXoredChars(""));
		TASK_NAME_COL = xorToString(toXoredChars(""));
		TASK_DESCRIPTION_COL = xorToString(toXoredChars(""));
		RUN_STATE_COL = xorToString(toXoredChars(""));
		STATUS_MESSAGE_COL = xorToString(toXoredChars(""));
		PROGRESS_COL = xorToString(toXoredChars(""));
		TIME_STARTED_COL = xorToString(toXoredChars(""));
		TIME_ENDED_COL = xorToString(toXoredChars(""));
		TASK_COL = xorToString(toXoredChars(""));
		RUN_BY_COL = xorToString(toXoredChars(""));
		CLUSTER_NODE_ID_MOST_COL = xorToString(toXoredChars(""));
		CLUSTER_NODE_ID_LEAST_COL = xorToString(toXoredChars(""));
		// Each qualified name is built from TABLE_NAME followed by the bare column name. Changing
		// either part changes every statement that setup later builds from it.
		TASK_RUN_ID = TABLE_NAME + "" + TASK_RUN_ID_COL;
		SCHEDULED_TASK_ID_MOST = TABLE_NAME + "" + SCHEDULED_TASK_ID_MOST_COL;
		SCHEDULED_TASK_ID_LEAST = TABLE_NAME + ""
				+ SCHEDULED_TASK_ID_LEAST_COL;
		HOST_ID_MOST = TABLE_NAME + "" + HOST_ID_MOST_COL;
		HOST_ID_LEAST = TABLE_NAME + "" + HOST_ID_LEAST_COL;
		TASK_NAME = TABLE_NAME + "" + TASK_NAME_COL;
		TASK_DESCRIPTION = TABLE_NAME + "" + TASK_DESCRIPTION_COL;
		RUN_STATE = TABLE_NAME + "" + RUN_STATE_COL;
		STATUS_MESSAGE = TABLE_NAME + "" + STATUS_MESSAGE_COL;
		PROGRESS = TABLE_NAME + "" + PROGRESS_COL;
		TIME_STARTED = TABLE_NAME + "" + TIME_STARTED_COL;
		TIME_ENDED = TABLE_NAME + "" + TIME_ENDED_COL;
		TASK = TABLE_NAME + "" + TASK_COL;
		RUN_BY = TABLE_NAME + "" + RUN_BY_COL;
		CLUSTER_NODE_ID_MOST = TABLE_NAME + ""
				+ CLUSTER_NODE_ID_MOST_COL;
		CLUSTER_NODE_ID_LEAST = TABLE_NAME + ""
				+ CLUSTER_NODE_ID_LEAST_COL;
		// These are placeholder values. setup() below replaces every field set to null here, and
		// OPTIMIZED_FILTER_SELECT_STATEMENT as well.
		OPTIMIZED_FILTER_SELECT_STATEMENT = "";
		// Must be set before setup(), because setup sizes COLUMNS from it. If it were smaller than
		// 15, the assignments to COLUMNS would throw ArrayIndexOutOfBoundsException during class
		// initialization.
		numColumns = 15;
		COLUMNS = null;
		WHERE_CLAUSE = null;
		SELECT_PK_WHERE_CLAUSE = null;
		INSERT_STATEMENT = null;
		UPDATE_STATEMENT = null;
		DELETE_STATEMENT = null;
		SELECT_STATEMENT = null;
		SELECT_PK_STATEMENT = null;
		SELECT_ALL_HOST_ID_STATEMENT = null;
		SELECT_ALL_TASK_ID_STATEMENT = null;
		SELECT_TASK_LOG_MSGS_STATEMENT = null;
		SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = null;
		SELECT_ALL_FINISHED_TASK_ID_STATEMENT = null;
		SELECT_ALL_TASK_RUN_STATE_STATEMENT = null;
		SET_TASK_ID_NULL_STATEMENT = null;
		SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = null;
		SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = null;
		SELECT_LAST_STARTED_HOST_ID_STATEMENT = null;
		SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = null;
		SELECT_LAST_ENDED_HOST_ID_STATEMENT = null;
		SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = null;
		SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = null;
		SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
		SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = null;
		SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = null;
		SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = null;
		DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = null;
		DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = null;
		UPDATE_PROGRESS_STATEMENT = null;
		UPDATE_RUN_STATE_STATEMENT = null;
		SELECT_UNFINISHED_TASKS = null;
		SELECT_UNFINISHED_TASKS_BY_STATE = null;
		UPDATE_CLUSTER_NODE_ID_STATEMENT = null;
		SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = null;
		SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = null;
		SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = null;
		SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = null;
		DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = null;
		DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = null;
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = null;
		SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = null;
		// Runs last, because every statement it builds uses the strings, names and numColumns
		// assigned above.
		setup();
	}

	// Fills a new TaskRun keyed by taskRunID from a statement that the caller prepared and still
	// owns. Only parameter 1 is bound, so selectPS must take the ID as its single parameter.
	// doGetByTaskRunFilter reuses one such statement for every row it loads, which is why this
	// method neither prepares nor closes it.
	private static TaskRun doGetByPKPS(long taskRunID,
			PreparedStatement selectPS)
			throws OMException, OMNotFoundException {

		TaskRun obj = new TaskRun(taskRunID);
		if (logger.isDebugEnabled()) {
			logger.debug(strings[35] + Long.toString(taskRunID) + "");
		}
		try {
			// The ID is bound before _doSelect executes the statement. A statement reused from an
			// earlier row has its old value overwritten here.
			selectPS.setLong(1, taskRunID);
			_doSelect(obj, selectPS);
		} catch (SQLException e) {
			// A failure in binding or selecting surfaces as OMException with strings[34] as its
			// message. An OMNotFoundException from _doSelect passes through unchanged, as the
			// method signature allows.
			throw new OMException(strings[34], e);
		}
		return obj;
	}

	// Builds COLUMNS and every statement string from the names set in the static initializer. The
	// steps depend on one another. WHERE_CLAUSE must exist before the progress, run-state and
	// cluster-node update statements append it, and SELECT_STATEMENT must exist before the many
	// queries that start from a copy of it. Between the names, fragments from the string table are
	// joined; which fragment goes where fixes each statement's parameter count.
	protected static void setup() {
		PreparedStatement selectPK = null;
		TaskRunPeer peer = new TaskRunPeer();
		// Index i of COLUMNS matches parameter i + 1 in obj2Statement and the column at the same
		// position in INSERT_STATEMENT. For example, COLUMNS[8] is PROGRESS and is bound as
		// parameter 9.
		TaskRunPeer.COLUMNS = new String[numColumns];
		TaskRunPeer.COLUMNS[0] = HOST_ID_MOST;
		TaskRunPeer.COLUMNS[1] = HOST_ID_LEAST;
		TaskRunPeer.COLUMNS[2] = SCHEDULED_TASK_ID_MOST;
		TaskRunPeer.COLUMNS[3] = SCHEDULED_TASK_ID_LEAST;
		TaskRunPeer.COLUMNS[4] = TASK_NAME;
		TaskRunPeer.COLUMNS[5] = TASK_DESCRIPTION;
		TaskRunPeer.COLUMNS[6] = RUN_STATE;
		TaskRunPeer.COLUMNS[7] = STATUS_MESSAGE;
		TaskRunPeer.COLUMNS[8] = PROGRESS;
		TaskRunPeer.COLUMNS[9] = TIME_STARTED;
		TaskRunPeer.COLUMNS[10] = TIME_ENDED;
		TaskRunPeer.COLUMNS[11] = TASK;
		TaskRunPeer.COLUMNS[12] = RUN_BY;
		TaskRunPeer.COLUMNS[13] = CLUSTER_NODE_ID_MOST;
		TaskRunPeer.COLUMNS[14] = CLUSTER_NODE_ID_LEAST;
		// The WHERE clauses are set first, because the update statements near the end of setup
		// concatenate WHERE_CLAUSE.
		TaskRunPeer.WHERE_CLAUSE = initWhereClause();
		TaskRunPeer.SELECT_PK_WHERE_CLAUSE = initSelectPKWhereClause();
		TaskRunPeer.UPDATE_STATEMENT = initUpdateStatement(peer);
		TaskRunPeer.DELETE_STATEMENT = initDeleteStatement(peer);
		StringBuffer sb = null;
		// Lists TASK_RUN_ID_COL first, then the other bare column names joined by strings[72], and
		// leaves out TASK_COL. Ordinary reads therefore never transfer the serialized Task, and
		// rs2Obj reads exactly these 15 columns.
		sb = new StringBuffer(strings[49]);
		sb.append(TASK_RUN_ID_COL).append(strings[72]);
		sb.append(HOST_ID_MOST_COL).append(strings[72]);
		sb.append(HOST_ID_LEAST_COL).append(strings[72]);
		sb.append(SCHEDULED_TASK_ID_MOST_COL).append(strings[72]);
		sb.append(SCHEDULED_TASK_ID_LEAST_COL).append(strings[72]);
		sb.append(TASK_NAME_COL).append(strings[72]);
		sb.append(TASK_DESCRIPTION_COL).append(strings[72]);
		sb.append(RUN_STATE_COL).append(strings[72]);
		sb.append(STATUS_MESSAGE_COL).append(strings[72]);
		sb.append(PROGRESS_COL).append(strings[72]);
		sb.append(TIME_STARTED_COL).append(strings[72]);
		sb.append(TIME_ENDED_COL).append(strings[72]);
		sb.append(RUN_BY_COL).append(strings[72]);
		sb.append(CLUSTER_NODE_ID_MOST_COL).append(strings[72]);
		sb.append(CLUSTER_NODE_ID_LEAST_COL);
		sb.append(strings[57]);
		sb.append(TABLE_NAME);
		TaskRunPeer.SELECT_STATEMENT = sb.toString();
		// Built from TASK_RUN_ID and TABLE_NAME only. Filtered searches first collect matching
		// keys and then load full rows one at a time.
		TaskRunPeer.OPTIMIZED_FILTER_SELECT_STATEMENT = strings[70] + TASK_RUN_ID
				+ strings[77] + TABLE_NAME;
		// Names the 15 qualified columns in the same order as COLUMNS and as obj2Statement's
		// parameters 1 to 15. Adding a column means changing all three together and raising
		// numColumns.
		TaskRunPeer.INSERT_STATEMENT = strings[60] + TABLE_NAME
				+ strings[74] + HOST_ID_MOST + strings[72] + HOST_ID_LEAST
				+ strings[72] + SCHEDULED_TASK_ID_MOST + strings[72]
				+ SCHEDULED_TASK_ID_LEAST + strings[72] + TASK_NAME + strings[72]
				+ TASK_DESCRIPTION + strings[72] + RUN_STATE + strings[72]
				+ STATUS_MESSAGE + strings[72] + PROGRESS + strings[72]
				+ TIME_STARTED + strings[72] + TIME_ENDED + strings[72] + TASK
				+ strings[72] + RUN_BY + strings[72] + CLUSTER_NODE_ID_MOST
				+ strings[72] + CLUSTER_NODE_ID_LEAST + strings[54];
		// Called after SELECT_STATEMENT and the key where clause have their final values, so a
		// helper that reads them sees the finished text.
		TaskRunPeer.SELECT_PK_STATEMENT = initSelectPKStatement(peer);
		// Takes two parameters, the host ID's most- and least-significant bits, bound in that
		// order by doGetAllHost. It ends with TIME_STARTED and strings[19], the same fragment that
		// doGetTaskLogMsgsByLevels appends when ascending is true.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[58]);
		sb.append(TIME_STARTED);
		sb.append(strings[19]);
		TaskRunPeer.SELECT_ALL_HOST_ID_STATEMENT = sb.toString();
		// RUN_STATE is compared with the literal 1, which is written into the text rather than
		// bound. The statement's parameters are therefore only the task name and the two host
		// halves that doGetByFinishedTaskNameHost binds, in that order.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(RUN_STATE);
		sb.append(strings[59]);
		sb.append(1);
		sb.append(strings[66]);
		sb.append(strings[69]);
		sb.append(TASK_NAME);
		sb.append("");
		sb.append(strings[56]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[58]);
		sb.append(TIME_ENDED);
		sb.append(strings[19]);
		TaskRunPeer.SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
		// Has a single parameter, the run state bound by doGetAllByRunState, and ends with
		// TIME_ENDED and strings[19].
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(RUN_STATE);
		sb.append(strings[58]);
		sb.append(TIME_ENDED);
		sb.append(strings[19]);
		TaskRunPeer.SELECT_ALL_TASK_RUN_STATE_STATEMENT = sb.toString();
		// Has two parameters, the scheduled task ID's halves, bound by doGetAllByTask.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[58]);
		sb.append(TIME_STARTED);
		sb.append(strings[19]);
		TaskRunPeer.SELECT_ALL_TASK_ID_STATEMENT = sb.toString();
		// Has three parameters: the scheduled task ID's two halves, then the run state.
		// doGetAllByTaskAndRunState binds them in that order.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[7]);
		sb.append(RUN_STATE);
		sb.append(strings[78]);
		TaskRunPeer.SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT = sb.toString();
		// Extends the previous shape with a fourth parameter, TASK_RUN_ID, joined with
		// strings[73]. doGetAllByTaskAndRunStateNotSameTaskRun binds the given run's ID there.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[7]);
		sb.append(RUN_STATE);
		sb.append(strings[7]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[73]);
		TaskRunPeer.SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT = sb.toString();
		// Starts with the same prefix, strings[71], as the progress and run-state updates and
		// names the scheduled task ID columns. Its only parameters are the ID's two halves, which
		// doRemoveAllFromScheduledTask binds before calling executeUpdate.
		sb = new StringBuffer(strings[71]);
		sb.append(TABLE_NAME);
		sb.append(" ");
		sb.append(strings[46]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[48]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[76]);
		sb.append(strings[64]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[80]);
		TaskRunPeer.SET_TASK_ID_NULL_STATEMENT = sb.toString();
		// The TIME_ENDED test written with strings[51] has no parameter of its own. The statement
		// therefore takes only the two scheduled task ID halves that doGetFinishedByScheduledTask
		// binds.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[51]);
		sb.append(strings[66]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[58]);
		sb.append(TIME_ENDED);
		sb.append(strings[19]);
		TaskRunPeer.SELECT_ALL_FINISHED_TASK_ID_STATEMENT = sb.toString();
		// Compares TIME_STARTED with a second reference to TIME_STARTED over TABLE_NAME,
		// restricted by the host halves. The statement has exactly two parameters, and they sit in
		// that restricted part. The tail lists TIME_STARTED, TASK_RUN_ID and TIME_ENDED separated
		// by strings[47]. The seven variants below keep this shape, swapping TIME_STARTED and
		// TIME_ENDED or changing the key columns.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_STARTED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_STARTED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_STARTED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_ENDED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_STARTED_HOST_ID_STATEMENT = sb.toString();
		// The ended variant swaps the roles of TIME_STARTED and TIME_ENDED. Its parameters are
		// still the host halves alone.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_ENDED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_ENDED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_STARTED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_ENDED_HOST_ID_STATEMENT = sb.toString();
		// Adds TASK_NAME ahead of the host columns, giving three parameters. The name is bound
		// first by doGetLastStartedByTaskNameHost.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_STARTED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_STARTED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TASK_NAME);
		sb.append(strings[7]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_STARTED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_ENDED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_ENDED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TASK_NAME);
		sb.append(strings[7]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_ENDED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_STARTED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT = sb.toString();
		// Starts with strings[67] and takes the host ID halves as its two parameters.
		// doDeleteAllByHost returns the count of rows it affects.
		sb = new StringBuffer(strings[67]);
		sb.append(TABLE_NAME);
		sb.append(strings[11]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[86]);
		sb.append("");
		TaskRunPeer.DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT = sb.toString();
		// Uses strings[18], strings[11] and strings[9], the same fragments that
		// doGetTaskLogMsgsByLevels uses to address log messages by run key. It reaches them
		// through TASK_RUN_ID_COL rows of TABLE_NAME that match the host halves. Because it finds
		// messages through those run rows, it has nothing to match once doDeleteAllByHost has
		// removed the host's runs.
		sb = new StringBuffer(strings[67]);
		sb.append(strings[18]);
		sb.append(strings[11]);
		sb.append(strings[9]);
		sb.append(strings[13]);
		sb.append(strings[75]);
		sb.append(TASK_RUN_ID_COL);
		sb.append(strings[57]);
		sb.append(TABLE_NAME);
		sb.append(strings[11]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[7]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[86]);
		sb.append(strings[63]);
		sb.append(strings[84]);
		sb.append("");
		TaskRunPeer.DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_STARTED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_STARTED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_STARTED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_ENDED);
		sb.append(strings[81]);
		// The scheduled task variants bind the scheduled task ID halves as parameters 1 and 2. The
		// task-name variants put the name first and move the halves to parameters 2 and 3.
		TaskRunPeer.SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_ENDED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_ENDED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_STARTED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_STARTED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_STARTED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TASK_NAME);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_STARTED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_ENDED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[82]);
		sb.append(strings[50]);
		sb.append(TIME_ENDED);
		sb.append(strings[65]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TASK_NAME);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_MOST);
		sb.append(strings[7]);
		sb.append(SCHEDULED_TASK_ID_LEAST);
		sb.append(strings[78]);
		sb.append(strings[8]);
		sb.append(strings[14]);
		sb.append(TIME_ENDED);
		sb.append(strings[47]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[47]);
		sb.append(TIME_STARTED);
		sb.append(strings[81]);
		TaskRunPeer.SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT = sb.toString();
		// Has no parameters at all. Which runs count as unfinished is decided by the TIME_ENDED
		// test written with strings[68].
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[68]);
		sb.append(strings[8]);
		TaskRunPeer.SELECT_UNFINISHED_TASKS = sb.toString();
		// Adds the RUN_STATE condition, giving one parameter, the run state bound by
		// doGetAllUnfinishedByState.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[55]);
		sb.append(RUN_STATE);
		sb.append(strings[85]);
		sb.append(strings[8]);
		TaskRunPeer.SELECT_UNFINISHED_TASKS_BY_STATE = sb.toString();
		// Taken whole from the table. doGetTaskLogMsgs binds the task run ID as its only
		// parameter.
		TaskRunPeer.SELECT_TASK_LOG_MSGS_STATEMENT = strings[62];
		// Selects just TASK_COL for one run key, so the serialized Task is loaded only on demand
		// by doGetTaskForTaskRun.
		TaskRunPeer.SELECT_TASK_BY_TASK_RUN_ID_STATEMENT = strings[49] + TASK_COL
				+ strings[57] + TABLE_NAME + strings[11] + TASK_RUN_ID
				+ strings[78];
		// Because WHERE_CLAUSE comes last, the new value is parameter 1 and the task run ID is
		// parameter 2, the order doUpdateProgress uses. The run-state update below has the same
		// layout.
		TaskRunPeer.UPDATE_PROGRESS_STATEMENT = strings[71] + TABLE_NAME
				+ strings[53] + PROGRESS + strings[86] + WHERE_CLAUSE;
		TaskRunPeer.UPDATE_RUN_STATE_STATEMENT = strings[71] + TABLE_NAME
				+ strings[53] + RUN_STATE + strings[86] + WHERE_CLAUSE;
		// Has three parameters: the cluster node halves as 1 and 2, and the task run ID from
		// WHERE_CLAUSE as 3. doUpdateClusterNode may bind NULL to the first two.
		TaskRunPeer.UPDATE_CLUSTER_NODE_ID_STATEMENT = strings[71] + TABLE_NAME
				+ strings[53] + CLUSTER_NODE_ID_MOST + strings[61]
				+ CLUSTER_NODE_ID_LEAST + strings[86] + WHERE_CLAUSE;
		// Mirrors SET_TASK_ID_NULL_STATEMENT for the cluster node columns.
		// doRemoveAllFromClusterNode binds the node ID halves as its two parameters.
		sb = new StringBuffer(strings[71]);
		sb.append(TABLE_NAME);
		sb.append(" ");
		sb.append(strings[46]);
		sb.append(CLUSTER_NODE_ID_MOST);
		sb.append(strings[48]);
		sb.append(CLUSTER_NODE_ID_LEAST);
		sb.append(strings[76]);
		sb.append(strings[64]);
		sb.append(CLUSTER_NODE_ID_MOST);
		sb.append(strings[7]);
		sb.append(CLUSTER_NODE_ID_LEAST);
		sb.append(strings[80]);
		TaskRunPeer.SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT = sb.toString();
		// Adds the cluster node halves to the unfinished test, giving two parameters. The
		// state-and-node variant below puts the run state first, for three in all.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[68]);
		sb.append(strings[66]);
		sb.append(CLUSTER_NODE_ID_MOST);
		sb.append(strings[7]);
		sb.append(CLUSTER_NODE_ID_LEAST);
		sb.append(strings[85]);
		sb.append("");
		TaskRunPeer.SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT = sb.toString();
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(TIME_ENDED);
		sb.append(strings[55]);
		sb.append(RUN_STATE);
		sb.append(strings[85]);
		sb.append(strings[66]);
		sb.append(CLUSTER_NODE_ID_MOST);
		sb.append(strings[7]);
		sb.append(CLUSTER_NODE_ID_LEAST);
		sb.append(strings[85]);
		sb.append(strings[8]);
		TaskRunPeer.SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT = sb.toString();
		// Selects every run of one cluster node, whether finished or not. The node ID halves are
		// its two parameters.
		sb = new StringBuffer(SELECT_STATEMENT);
		sb.append(" ");
		sb.append(strings[64]);
		sb.append(CLUSTER_NODE_ID_MOST);
		sb.append(strings[7]);
		sb.append(CLUSTER_NODE_ID_LEAST);
		sb.append(strings[85]);
		sb.append("");
		TaskRunPeer.SELECT_ALL_BY_CLUSTER_NODE_STATEMENT = sb.toString();
		// Has one parameter, the cutoff Timestamp compared with TIME_ENDED. The purge methods
		// below select IDs with the next statement and delete run by run instead of using this
		// one.
		sb = new StringBuffer(strings[83]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TIME_ENDED);
		sb.append(strings[79]);
		TaskRunPeer.DELETE_ALL_TASK_RUNS_OLDER_THAN_STATEMENT = sb.toString();
		// Returns only TASK_RUN_ID for runs whose TIME_ENDED passes the cutoff test. Callers read
		// it both by index 1 and by TASK_RUN_ID_COL.
		sb = new StringBuffer(strings[49]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[57]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TIME_ENDED);
		sb.append(strings[79]);
		TaskRunPeer.SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT = sb.toString();
		// Appends the host halves with strings[66] and strings[86], making them parameters 2 and 3
		// after the cutoff. The by-host ID select below has the same layout.
		sb = new StringBuffer(strings[83]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TIME_ENDED);
		sb.append(strings[79]);
		sb.append(strings[66]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[86]);
		sb.append(strings[66]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[86]);
		TaskRunPeer.DELETE_ALL_TASK_RUNS_OLDER_THAN_BY_HOST_STATEMENT = sb.toString();
		sb = new StringBuffer(strings[49]);
		sb.append(TASK_RUN_ID);
		sb.append(strings[57]);
		sb.append(TABLE_NAME);
		sb.append(strings[52]);
		sb.append(TIME_ENDED);
		sb.append(strings[79]);
		sb.append(strings[66]);
		sb.append(HOST_ID_MOST);
		sb.append(strings[86]);
		sb.append(strings[66]);
		sb.append(HOST_ID_LEAST);
		sb.append(strings[86]);
		TaskRunPeer.SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT = sb.toString();
	}

	// The clause has one parameter, the task run ID. Methods whose statements end in WHERE_CLAUSE
	// bind that ID as their last parameter.
	protected static String initSelectPKWhereClause() {
		StringBuffer clause = new StringBuffer(strings[64]);
		clause.append(TASK_RUN_ID);
		clause.append(strings[78]);
		return clause.toString();
	}

	// Delegates so that updates and key lookups cannot drift apart in how they match a single run.
	protected static String initWhereClause() {
		return initSelectPKWhereClause();
	}

	@Override
	protected BaseObject newObject() {
		// The -1 ID is only a placeholder. rs2Obj overwrites it with the value read from
		// TASK_RUN_ID_COL.
		return new TaskRun(-1L);
	}

	// Binds parameters 1 to 15 in COLUMNS order, setting SQL NULL for absent references and an
	// unset end time. When the prepared statement reports a sixteenth parameter, the task run ID
	// is bound there as the key. The INSERT and any update statement can therefore share this
	// method.
	@Override
	protected void obj2Statement(BaseObject obj, PreparedStatement ps)
	throws SQLException {
 		// Any BaseObject that is not a BaseTaskRun fails here with ClassCastException.
 		BaseTaskRun object = (BaseTaskRun) obj;

		String taskName = null;
		String taskDescription = null;
		String clusterNodeName = null;

		// The has* flags decide between real UUID halves and paired NULLs. The ID field is read
		// only when its flag is true.
		if (object.hasHost) {
			ps.setLong(1, object.hostID.getMostSignificantBits());
			ps.setLong(2, object.hostID.getLeastSignificantBits());
		} else {
			ps.setNull(1, java.sql.Types.BIGINT);
			ps.setNull(2, java.sql.Types.BIGINT);
		}
		if (object.hasScheduledTask) {
			ps.setLong(3, object.scheduledTaskID.getMostSignificantBits());
			ps.setLong(4, object.scheduledTaskID.getLeastSignificantBits());
		} else {
			ps.setNull(3, java.sql.Types.BIGINT);
			ps.setNull(4, java.sql.Types.BIGINT);
		}
		ps.setString(5, object.getTaskName());
		ps.setString(6, object.getTaskDescription());
		ps.setInt(7, object.getRunState());
		ps.setString(8, object.getStatusMessage());
		ps.setInt(9, object.getProgress());
		// TIME_STARTED has no null branch, so getTimeStarted() must be set before saving; a null
		// value throws NullPointerException here.
		ps.setTimestamp(10, new Timestamp(object.getTimeStarted().getTime()));
		// A run without an end time stores NULL. The unfinished queries in setup select runs by
		// testing TIME_ENDED.
		if (object.getTimeEnded() != null) {
			ps.setTimestamp(11,
					new Timestamp(object.getTimeEnded().getTime()));
		} else {
			ps.setNull(11, java.sql.Types.TIMESTAMP);
		}
		// The Task is serialized into memory first, so its full byte length is known before it is
		// bound as a stream. A Task that is not Serializable, or holds a field that is not, fails
		// in writeObject.
		ByteArrayInputStream bais;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(object.getTask());
			bais = new ByteArrayInputStream(baos.toByteArray());
		} catch (Exception e) {
			logger.error(strings[123], e);
			throw new SQLException(strings[123]);
		}
		// For a ByteArrayInputStream, available() is the count of unread bytes. Here that is the
		// whole serialized length, which the driver uses as the stream length.
		ps.setBinaryStream(12, bais, bais.available());

		ps.setString(13, object.getRunBy());

		if (object.hasClusterNode) {
			ps.setLong(14, object.clusterNodeID.getMostSignificantBits());
			ps.setLong(15, object.clusterNodeID.getLeastSignificantBits());
		} else {
			ps.setNull(14, java.sql.Types.BIGINT);
			ps.setNull(15, java.sql.Types.BIGINT);
		}
		// The ID is bound only when the statement has exactly 16 parameters. A 15-parameter insert
		// leaves it out, and the key is generated by the database instead.
		if (ps.getParameterMetaData().getParameterCount() == 16) {
			ps.setLong(16, object.getTaskRunID());
		}
	}

	// Copies one row into the object by bare column name and then marks it saved. It does not read
	// TASK_COL, matching SELECT_STATEMENT, so the object's Task is not set from this row.
	@Override
	protected void rs2Obj(BaseObject obj, ResultSet rs) throws OMException,
	SQLException {
 		BaseTaskRun object = (BaseTaskRun) obj;

		long tempMost = 0;
		long tempLeast = 0;
		boolean mostWasNull = false;
		boolean leastWasNull = false;
		long tmpHostMostBits = 0;
		long tmpHostLeastBits = 0;
		boolean tmpHostMostBitsWasNull = false;
		boolean tmpHostLeastBitsWasNull = false;
		long tmpScheduledTaskMostBits = 0;
		long tmpScheduledTaskLeastBits = 0;
		boolean tmpScheduledTaskMostBitsWasNull = false;
		boolean tmpScheduledTaskLeastBitsWasNull = false;
		long tmpClusterNodeMostBits = 0;
		long tmpClusterNodeLeastBits = 0;
		boolean tmpClusterNodeMostBitsWasNull = false;
		boolean tmpClusterNodeLeastBitsWasNull = false;

		// Each value is read by name, so the order of columns in the SELECT list does not matter
		// here; only their presence does.
		object.setTaskRunID(rs.getLong(TaskRunPeer.TASK_RUN_ID_COL));
		object.setTaskName(rs.getString(TaskRunPeer.TASK_NAME_COL));
		object.setTaskDescription(rs
				.getString(TaskRunPeer.TASK_DESCRIPTION_COL));
		object.setRunState(rs.getInt(TaskRunPeer.RUN_STATE_COL));
		object.setStatusMessage(rs.getString(TaskRunPeer.STATUS_MESSAGE_COL));
		object.setProgress(rs.getInt(TaskRunPeer.PROGRESS_COL));
		object.setTimeStarted(rs.getTimestamp(TaskRunPeer.TIME_STARTED_COL));
		object.setTimeEnded(rs.getTimestamp(TaskRunPeer.TIME_ENDED_COL));
		// setHost(null) drops any Host object held from earlier before the ID columns are read.
		// The scheduled task and cluster node blocks below do the same for their objects.
		object.setHost(null);
		// wasNull reports only on the column read most recently, so each half's flag is taken
		// straight after its own getLong. getLong returns 0 for SQL NULL, so the flag, not the
		// value, decides.
		tmpHostMostBits = rs.getLong(TaskRunPeer.HOST_ID_MOST_COL);
		tmpHostMostBitsWasNull = rs.wasNull();
		tmpHostLeastBits = rs.getLong(TaskRunPeer.HOST_ID_LEAST_COL);
		tmpHostLeastBitsWasNull = rs.wasNull();
		// If either half is NULL, there is no host. A stored 0 that is not NULL still counts as a
		// real half; for example, most = 0 and least = 5 gives UUID(0, 5) with hasHost true.
		if (tmpHostMostBitsWasNull || tmpHostLeastBitsWasNull) {
			object.hasHost = false;
		} else {
			object.hasHost = true;
			object.hostID = new UUID(tmpHostMostBits, tmpHostLeastBits);
		}
		object.setScheduledTask(null);
		// scheduledTaskID is cleared before the test, so a row without a scheduled task leaves it
		// null rather than keeping a previous value.
		object.scheduledTaskID = null;
		tmpScheduledTaskMostBits = rs
				.getLong(TaskRunPeer.SCHEDULED_TASK_ID_MOST_COL);
		tmpScheduledTaskMostBitsWasNull = rs.wasNull();
		tmpScheduledTaskLeastBits = rs
				.getLong(TaskRunPeer.SCHEDULED_TASK_ID_LEAST_COL);
		tmpScheduledTaskLeastBitsWasNull = rs.wasNull();
		if (tmpScheduledTaskMostBitsWasNull
				|| tmpScheduledTaskLeastBitsWasNull) {
			object.hasScheduledTask = false;
		} else {
			object.hasScheduledTask = true;
			object.scheduledTaskID = new UUID(tmpScheduledTaskMostBits,
					tmpScheduledTaskLeastBits);
		}
		object.setRunBy(rs.getString(TaskRunPeer.RUN_BY_COL));
		object.setClusterNode(null);
		tmpClusterNodeMostBits = rs
				.getLong(TaskRunPeer.CLUSTER_NODE_ID_MOST_COL);
		tmpClusterNodeMostBitsWasNull = rs.wasNull();
		tmpClusterNodeLeastBits = rs
				.getLong(TaskRunPeer.CLUSTER_NODE_ID_LEAST_COL);
		tmpClusterNodeLeastBitsWasNull = rs.wasNull();
		if (tmpClusterNodeMostBitsWasNull || tmpClusterNodeLeastBitsWasNull) {
			object.hasClusterNode = false;
		} else {
			object.hasClusterNode = true;
			object.clusterNodeID = new UUID(tmpClusterNodeMostBits,
					tmpClusterNodeLeastBits);
		}
		// Runs after every field is set, so the object is marked saved only once it fully reflects
		// the row.
		markObjectSaved(object);
	}

	@Override
	protected void psSetPK(BaseObject obj, PreparedStatement ps)
	throws SQLException {

		BaseTaskRun object = (BaseTaskRun) obj;

		// The task run ID is parameter 1, the single parameter of the key where clause.
		ps.setLong(1, object.getTaskRunID());
	}

	// These accessors expose the static names and statements to the superclass code. DATABASE_NAME
	// and PRIMARYKEY are not declared in this class; they come from its supertypes.
	@Override
	protected String[] getCOLUMNS() {
		return COLUMNS;
	}

	@Override
	protected String getDATABASE_NAME() {
		return DATABASE_NAME;
	}

	@Override
	protected String getDELETE_STATEMENT() {
		return DELETE_STATEMENT;
	}

	@Override
	protected String getINSERT_STATEMENT() {
		return INSERT_STATEMENT;
	}

	@Override
	protected int getNumColumns() {
		return numColumns;
	}

	@Override
	protected String getPRIMARYKEY() {
		return PRIMARYKEY;
	}

	@Override
	protected String getSELECT_PK_STATEMENT() {
		return SELECT_PK_STATEMENT;
	}

	@Override
	protected String getSELECT_STATEMENT() {
		return SELECT_STATEMENT;
	}

	@Override
	protected String getTABLE_NAME() {
		return TABLE_NAME;
	}

	@Override
	protected String getUPDATE_STATEMENT() {
		return UPDATE_STATEMENT;
	}

	@Override
	protected String getWHERE_CLAUSE() {
		return WHERE_CLAUSE;
	}

	@Override
	protected String getSELECT_PK_WHERE_CLAUSE() {
		return SELECT_PK_WHERE_CLAUSE;
	}

	// Binds the object through obj2Statement, runs the insert and then copies the
	// database-generated key into the object. The statement must be prepared so that it returns
	// generated keys; otherwise getGeneratedKeys yields nothing usable.
	@Override
	protected void _doInsertPS(BaseObject obj, PreparedStatement insertPS)
	throws OMException {
		ResultSet generatedKeys = null;

		BaseTaskRun object = (BaseTaskRun) obj;

		try {
			obj2Statement(object, insertPS);
			insertPS.executeUpdate();
			generatedKeys = insertPS.getGeneratedKeys();
			// The result of next() is not checked. When no key row exists, getLong throws
			// SQLException, which becomes the strings[23] OMException.
			generatedKeys.next();
			object.setTaskRunID(generatedKeys.getLong(1));
		} catch (SQLException e) {
			throw new OMException(strings[23], e);
		} finally {
			// The key result set is closed in finally whether or not the insert worked. The caller
			// still owns insertPS.
			closeResultSet(generatedKeys);
		}
		// Reached only when no exception was thrown, so a failed insert never marks the object
		// saved.
		markObjectSaved(obj);
	}

	/**
	 * 	Loads the task run with the given primary key.
	 *
	 * @param taskRunID
	 *
	 * @return TaskRun
	 *
	 * @throws OMException
	 * @throws OMNotFoundException
	 *
	 */
	public static TaskRun doGetByPK(long taskRunID) throws OMException,
	OMNotFoundException {

		// Connection-less form: it takes an embedded connection, delegates to the overload below
		// and closes the connection in finally. A failure to obtain the connection surfaces as the
		// strings[0] OMException, as in the other wrappers of this class.
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetByPK(taskRunID, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Prepares SELECT_PK_STATEMENT on the caller's connection and hands it to doGetByPKPS. The
	// statement is closed here, but the connection is left open.
	public static TaskRun doGetByPK(long taskRunID, Connection cn)
	throws OMException, OMNotFoundException {
		final TaskRun obj = null;

		PreparedStatement selectPS = null;
		try {
			selectPS = prepareSelectStatement(cn, SELECT_PK_STATEMENT);
			return doGetByPKPS(taskRunID, selectPS);
		} catch (SQLException e) {
			throw new OMException(strings[122], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	// The host must be non-null and have a non-null ID, because the overload reads both halves of
	// it.
	public static Records doGetAllHost(Host host, int offset, int limit)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllHost(host, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds the host ID halves and lets _doMultipleSelect page through the results with a fresh
	// peer. offset and limit pass through unchanged.
	public static Records doGetAllHost(Host host, Connection cn, int offset,
			int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn, SELECT_ALL_HOST_ID_STATEMENT);
			selectPS.setLong(1, host.getHostID().getMostSignificantBits());
			selectPS.setLong(2, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[43], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * Return all unfinished tasks.
	 *
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUnfinished(int offset, int limit)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinished(cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Runs SELECT_UNFINISHED_TASKS, which has no parameters, and returns one page of runs as
	// chosen by offset and limit.
	public static Records doGetAllUnfinished(Connection cn, int offset, int limit)
	throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn, SELECT_UNFINISHED_TASKS);
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[109], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * Return all unfinished tasks in the taskRun state specified.
	 *
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUnfinishedByState(int runState, int offset, int limit)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByState(runState, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds runState as the only parameter, so only runs that are unfinished and in that state
	// match.
	public static Records doGetAllUnfinishedByState(int runState, Connection cn, int offset, int limit)
	throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_UNFINISHED_TASKS_BY_STATE);
			selectPS.setInt(1, runState);
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[108], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the set of tasks run on the host sent
	 *
	 * @param host
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastStartedByHost(Host host)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByHost(host, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Unlike the other last-run lookups, this one fills a single TaskRun(-1) through _doSelect
	// instead of taking row 0 of a one-row page. The -1 is overwritten when rs2Obj reads the row.
	public static TaskRun doGetLastStartedByHost(Host host, Connection cn)
	throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		TaskRun item = new TaskRun(-1);
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_STARTED_HOST_ID_STATEMENT);
			selectPS.setLong(1, host.getHostID().getMostSignificantBits());
			selectPS.setLong(2, host.getHostID().getLeastSignificantBits());
			_doSelect(item, selectPS);
		} catch (SQLException e) {
			// The SQLException is logged here before being wrapped; the sibling lookups only wrap
			// it.
			logger.error(e);
			throw new OMException(strings[94],
					e);
		} finally {
			closePreparedStmt(selectPS);
		}
		return item;
	}

	/**
	 *
	 * This will return the only task run with the latest time of the set of tasks run with the given name and host sent
	 *
	 * @param taskName
	 * @param host
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastStartedByTaskNameHost(String taskName,
			Host host) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByTaskNameHost(taskName, host, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Parameter order follows SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT: the name first,
	// then the host ID's most- and least-significant bits.
	public static TaskRun doGetLastStartedByTaskNameHost(String taskName,
			Host host, Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		TaskRun item = new TaskRun(-1);
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_STARTED_TASK_NAME_HOST_ID_STATEMENT);
			selectPS.setString(1, taskName);
			selectPS.setLong(2, host.getHostID().getMostSignificantBits());
			selectPS.setLong(3, host.getHostID().getLeastSignificantBits());
			_doSelect(item, selectPS);
		} catch (SQLException e) {
			throw new OMException(strings[36], e);
		} finally {
			closePreparedStmt(selectPS);
		}
		return item;
	}

	/**
	 *
	 * This will return the only task run with the latest time of the set of tasks run on the host sent that finished
	 *
	 * @param host
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastEndedByHost(Host host) throws OMException,
	OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByHost(host, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Asks _doMultipleSelect for a page starting at offset 0 with limit 1 and returns its first
	// element. The result is whatever row the statement yields first.
	public static TaskRun doGetLastEndedByHost(Host host, Connection cn)
	throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_ENDED_HOST_ID_STATEMENT);
			selectPS.setLong(1, host.getHostID().getMostSignificantBits());
			selectPS.setLong(2, host.getHostID().getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[107], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the set of tasks run with the given name on the host sent that finished
	 *
	 * @param host
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName,
			Host host) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByTaskNameHost(taskName, host, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Same layout as the started variant: the name is parameter 1 and the host halves are
	// parameters 2 and 3. Only the first row of a one-row page is returned.
	public static TaskRun doGetLastEndedByTaskNameHost(String taskName,
			Host host, Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_ENDED_TASK_NAME_HOST_ID_STATEMENT);
			selectPS.setString(1, taskName);
			selectPS.setLong(2, host.getHostID().getMostSignificantBits());
			selectPS.setLong(3, host.getHostID().getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[115], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the tasks run
	 *   with the sent task sheduler ID
	 *
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastStartedByScheduledTask(ScheduledTask task)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByScheduledTask(task, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The scheduled task must have a non-null ID, whose halves become parameters 1 and 2 before a
	// one-row page is taken.
	public static TaskRun doGetLastStartedByScheduledTask(
			ScheduledTask scheduledTask, Connection cn) throws OMException,
			OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_STARTED_SCHEDULED_TASK_ID_STATEMENT);
			selectPS.setLong(1, scheduledTask.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, scheduledTask.getScheduledTaskID()
					.getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[27], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the tasks run
	 *   that started with the task name passed and the sent task sheduler ID
	 *
	 * @param taskName
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(
			String taskName, ScheduledTask task) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastStartedByTaskNameScheduledTask(taskName, task, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The task name is parameter 1 and the scheduled task ID halves are parameters 2 and 3, as in
	// SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT.
	public static TaskRun doGetLastStartedByTaskNameScheduledTask(
			String taskName, ScheduledTask scheduledTask, Connection cn)
			throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_STARTED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			selectPS.setString(1, taskName);
			selectPS.setLong(2, scheduledTask.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(3, scheduledTask.getScheduledTaskID()
					.getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[114],
					e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the tasks run
	 *   with the sent task scheduler ID that finished
	 *
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastEndedByScheduledTask(ScheduledTask task)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByScheduledTask(task, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Same flow as doGetLastStartedByScheduledTask, but built on the ended statement.
	public static TaskRun doGetLastEndedByScheduledTask(
			ScheduledTask scheduledTask, Connection cn) throws OMException,
			OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_ENDED_SCHEDULED_TASK_ID_STATEMENT);
			selectPS.setLong(1, scheduledTask.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, scheduledTask.getScheduledTaskID()
					.getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[2], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the only task run with the latest time of the tasks run
	 *   with the task name passed and the sent task sheduler ID that finished
	 *
	 * @param taskName
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(
			String taskName, ScheduledTask task) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLastEndedByTaskNameScheduledTask(taskName, task, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds the name and then the scheduled task halves, and returns row 0 of a one-row page from
	// the ended statement.
	public static TaskRun doGetLastEndedByTaskNameScheduledTask(
			String taskName, ScheduledTask scheduledTask, Connection cn)
			throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRun item = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_LAST_ENDED_TASK_NAME_SCHEDULED_TASK_ID_STATEMENT);
			selectPS.setString(1, taskName);
			selectPS.setLong(2, scheduledTask.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(3, scheduledTask.getScheduledTaskID()
					.getLeastSignificantBits());
			final Records arr = _doMultipleSelect(new TaskRunPeer(),
					selectPS, 0, 1);
			return (TaskRun) arr.get(0);
		} catch (SQLException e) {
			throw new OMException(strings[112], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 *
	 * This will return the task runs with the  name sent and the host sent that have finished
	 *
	 * @param taskName
	 * @param host
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetByFinishedTaskNameHost(String taskName,
			Host host, int offset, int limit) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetByFinishedTaskNameHost(taskName, host, cn, offset,
					limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Only the name and host halves are bound. The finished test inside the statement compares
	// RUN_STATE with a literal, so the caller cannot choose the state.
	public static Records doGetByFinishedTaskNameHost(String taskName,
			Host host, Connection cn, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_FINISHED_TASK_NAME_HOST_ID_STATEMENT);
			selectPS.setString(1, taskName);
			selectPS.setLong(2, host.getHostID().getMostSignificantBits());
			selectPS.setLong(3, host.getHostID().getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[31], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * 	This will return the task runs with the sent task scheduler ID that finished.
	 *
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetFinishedByScheduledTask(ScheduledTask task,
			int offset, int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetFinishedByScheduledTask(task, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds the scheduled task ID halves. The finished condition lives in the statement's
	// TIME_ENDED test and needs no parameter.
	public static Records doGetFinishedByScheduledTask(ScheduledTask task,
			Connection cn, int offset, int limit) throws OMException,
			OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_FINISHED_TASK_ID_STATEMENT);
			selectPS.setLong(1, task.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, task.getScheduledTaskID()
					.getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[104], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * 	This will return the task runs with the sent task scheduler ID.
	 *
	 * @param task
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByTask(ScheduledTask task, int offset,
			int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllByTask(task, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Returns every run of the scheduled task, finished or not, paged by offset and limit.
	public static Records doGetAllByTask(ScheduledTask task, Connection cn,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn, SELECT_ALL_TASK_ID_STATEMENT);
			selectPS.setLong(1, task.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, task.getScheduledTaskID()
					.getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[24], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	// Read-only wrapper: it delegates and closes the connection without committing.
	static public Records doGetTaskLogMsgs(long taskRunID) throws OMException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetTaskLogMsgs(taskRunID, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	/**
	 * 	Returns the log messages for the given task run
	 *
	 * @param taskRunID - The primary ID of the task run
	 * @param cn - Connection to a data source
	 *
	 * @return Records of TaskLogMsg
	 *
	 * @throws OMException
	 */
	static public Records doGetTaskLogMsgs(long taskRunID, Connection cn)
			throws OMException {
		// Reads every log message of one run without paging. No matching rows gives an empty
		// Records rather than an OMNotFoundException, unlike the filter-based readers.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records rtnItems = new Records();
		final TaskLogMsg obj = null;

		try {
			ps = prepareSelectStatement(cn, SELECT_TASK_LOG_MSGS_STATEMENT);
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The TaskLogMsg arguments are read in a fixed order: two longs (the first by the
				// run key column strings[9]), an int, the timestamp column strings[17] and a
				// string. The three readers in this class all use this same order.
				TaskLogMsg msg = new TaskLogMsg(rs.getLong(strings[9]),
						rs.getLong(strings[5]),
						rs.getInt(strings[6]),
						rs.getTimestamp(strings[17]),
						rs.getString(strings[10]));
				rtnItems.add(msg);
			}
		} catch (SQLException e) {
			throw new OMException(strings[38], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return rtnItems;
	}

	// Converts the threshold into an explicit array of levels through
	// TaskLogMsg.getThresholdForLevel and then runs the level-based query.
	public static Records doGetTaskLogMsgsByThreshold(long taskRunID,
			int threshold, boolean ascending) throws OMException {
		int[] levels = TaskLogMsg.getThresholdForLevel(threshold);
		return doGetTaskLogMsgsByLevels(taskRunID, levels, ascending);
	}

	static public Records doGetTaskLogMsgsByLevels(long taskRunID,
			int[] taskLogLevels, boolean ascending) throws OMException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetTaskLogMsgsByLevels(taskRunID, taskLogLevels, ascending, cn);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	/**
	 * 	Returns the log messages for the given task run and list of task log levels
	 *
	 * @param taskRunID - The primary ID of the task run
	 * @param taskLogLevels - Array of task log levels to be displayed
	 * @param cn - Connection to a data source
	 *
	 * @return Records of TaskLogMsg
	 *
	 * @throws OMException
	 */
	static public Records doGetTaskLogMsgsByLevels(long taskRunID,
			int[] taskLogLevels, boolean ascending, Connection cn)
			throws OMException {
		// The statement is built per call, because the number of levels varies. The level values
		// are written into the SQL text as decimal integers, while the run ID is still bound as
		// parameter 1.
		PreparedStatement ps = null;
		ResultSet rs = null;
		Records rtnItems = new Records();
		final TaskLogMsg obj = null;

		try {
			StringBuffer sb = new StringBuffer(strings[16]);
			sb.append(strings[18]);
			sb.append(strings[11]);
			sb.append(strings[9]);
			sb.append(strings[7]);
			sb.append(strings[6]);
			sb.append(strings[13]);
			// Levels are appended in array order. An empty array writes none, leaving only the
			// surrounding fragments strings[13] and strings[8].
			for (int i = 0; i < taskLogLevels.length; i++) {
				if (i > 0) {
					sb.append("");
				}
				sb.append(taskLogLevels[i]);
			}
			sb.append(strings[8]);
			sb.append(strings[8]);
			sb.append(strings[14]);
			sb.append(strings[17]);
			// ascending chooses between the closing fragments strings[19] and strings[15] placed
			// after the timestamp column strings[17].
			if (ascending) {
				sb.append(strings[19]);
			} else {
				sb.append(strings[15]);
			}

			// A new statement is prepared on every call, because the text depends on the levels
			// and the direction.
			ps = prepareSelectStatement(cn, sb.toString());
			ps.setLong(1, taskRunID);
			rs = ps.executeQuery();
			while (rs.next()) {
				TaskLogMsg msg = new TaskLogMsg(rs.getLong(strings[9]),
						rs.getLong(strings[5]),
						rs.getInt(strings[6]),
						rs.getTimestamp(strings[17]),
						rs.getString(strings[10]));
				rtnItems.add(msg);
			}
		} catch (SQLException e) {
			throw new OMException(strings[12], e);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return rtnItems;
	}

	/**
	 * Return TaskRun based on the run state.
	 *
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByRunState(int runState, int offset, int limit)
			throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllByRunState(runState, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds runState as the single parameter and pages through every run in that state, finished
	// or not.
	public static Records doGetAllByRunState(int runState, Connection cn,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_RUN_STATE_STATEMENT);
			selectPS.setInt(1, runState);
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[37], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	// Commits after the overload returns, so the cleared references become durable only if no
	// exception was thrown. closeConnection runs either way.
	public static int doRemoveAllFromScheduledTask(ScheduledTask task)
			throws OMException {
		int rtn = 0;
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			rtn = doRemoveAllFromScheduledTask(task, cn);
			cn.commit();
			return rtn;
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Returns the executeUpdate count, the number of rows affected for this scheduled task. 0
	// means none referred to it, and that is not treated as an error.
	public static int doRemoveAllFromScheduledTask(ScheduledTask task, Connection cn)
			throws OMException {
		PreparedStatement updatePS = null;
		int rtnUpdateValue = 0;
		try {
			updatePS = prepareSelectStatement(cn, SET_TASK_ID_NULL_STATEMENT);
			updatePS.setLong(1, task.getScheduledTaskID()
					.getMostSignificantBits());
			updatePS.setLong(2, task.getScheduledTaskID()
					.getLeastSignificantBits());
			rtnUpdateValue = updatePS.executeUpdate();
			return rtnUpdateValue;
		} catch (SQLException e) {
			throw new OMException(strings[102], e);
		} finally {
			closePreparedStmt(updatePS);
		}
	}

	/**
	 * 	This will return the TaskRuns that were run with the task passed and the given run state and do not equal the passed RUN
	 *
	 * @param task
	 * @param runState
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(
			ScheduledTask task, int runState, TaskRun taskRun, int offset,
			int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllByTaskAndRunStateNotSameTaskRun(task, runState,
					taskRun, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The four parameters are bound in statement order: scheduled task halves, run state, then the
	// excluded run's ID. taskRun must be non-null.
	public static Records doGetAllByTaskAndRunStateNotSameTaskRun(
			ScheduledTask task, int runState, TaskRun taskRun, Connection cn,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_ID_RUN_STATE_NOT_SAME_TASKRUN_STATEMENT);
			selectPS.setLong(1, task.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, task.getScheduledTaskID()
					.getLeastSignificantBits());
			selectPS.setInt(3, runState);
			selectPS.setLong(4, taskRun.getTaskRunID());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[33],
					e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * 	This will return the TaskRuns that were run with the task passed and the given run state
	 *
	 * @param task
	 * @param runState
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllByTaskAndRunState(ScheduledTask task,
			int runState, int offset, int limit) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllByTaskAndRunState(task, runState, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Three parameters: the scheduled task halves, then runState.
	public static Records doGetAllByTaskAndRunState(ScheduledTask task,
			int runState, Connection cn, int offset, int limit)
			throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_ID_RUN_STATE_STATEMENT);
			selectPS.setLong(1, task.getScheduledTaskID()
					.getMostSignificantBits());
			selectPS.setLong(2, task.getScheduledTaskID()
					.getLeastSignificantBits());
			selectPS.setInt(3, runState);
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[33],
					e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	// Commits only after the update affected a row; an OMNotFoundException skips the commit, and
	// the connection is still closed.
	public static void doUpdateProgress(long taskRunID, int progress)
		throws OMException, OMNotFoundException {
	Connection cn = null;
	try {
		cn = DataEngine.getEmbeddedConnection();
		doUpdateProgress(taskRunID, progress, cn);
		cn.commit();
		return;

	} catch (SQLException e) {
		throw new OMException(strings[105], e);
	} finally {
		closeConnection(cn);
	}
}

	// Progress is parameter 1 and the ID is parameter 2, because UPDATE_PROGRESS_STATEMENT ends
	// with WHERE_CLAUSE.
	public static void doUpdateProgress(long taskRunID, int progress,
			Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement updatePS = null;
		try {
			updatePS = prepareSelectStatement(cn, UPDATE_PROGRESS_STATEMENT);
			updatePS.setInt(1, progress);
			updatePS.setLong(2, taskRunID);
			// An update count below 1 means no row has this ID, for example a run already purged,
			// and it is reported as not-found instead of succeeding silently.
			if (updatePS.executeUpdate() < 1) {
				throw getOMNFE();
			}
			return;
		} catch (SQLException e) {
			throw new OMException(strings[89], e);
		} finally {
			closePreparedStmt(updatePS);
		}
	}

	// Same commit-on-success wrapper as doUpdateProgress, for the run state.
	public static void doUpdateRunState(long taskRunID, int runState)
			throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			doUpdateRunState(taskRunID, runState, cn);
			cn.commit();
			return;

		} catch (SQLException e) {
			throw new OMException(strings[22], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The run state is parameter 1 and the task run ID is parameter 2. A count below 1 raises
	// not-found.
	public static void doUpdateRunState(long taskRunID, int runState,
			Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement updatePS = null;
		try {
			updatePS = prepareSelectStatement(cn, UPDATE_RUN_STATE_STATEMENT);
			updatePS.setInt(1, runState);
			updatePS.setLong(2, taskRunID);
			if (updatePS.executeUpdate() < 1) {
				throw getOMNFE();
			}
			return;
		} catch (SQLException e) {
			throw new OMException(strings[87], e);
		} finally {
			closePreparedStmt(updatePS);
		}
	}

	/**
	 * Appends a message to the task log of the given task run.
	 */
	public static void appendLogMessage(long taskRunID, int level, long date,
			String logMsg) throws OMException {
		// Each call takes its own connection and commits one message. Callers adding many messages
		// can use the overload with a shared connection to commit them together.
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			appendLogMessage(taskRunID, level, date, logMsg, cn);
			cn.commit();
			return;

		} catch (SQLException e) {
			throw new OMException(strings[4], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Uses strings[20] with four parameters: run ID, level, time and message. It is prepared with
	// cn.prepareStatement directly rather than through prepareSelectStatement.
	public static void appendLogMessage(long taskRunID, int level, long date,
			String logMsg, Connection cn) throws OMException {
		PreparedStatement ps = null;
		try {
			ps = cn
					.prepareStatement(strings[20]);
			ps.setLong(1, taskRunID);
			ps.setInt(2, level);
			// date is taken as milliseconds since the epoch and wrapped in a Timestamp, so callers
			// pass a value such as System.currentTimeMillis().
			ps.setTimestamp(3, new Timestamp(date));
			ps.setString(4, logMsg);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[4], e);
		} finally {
			closePreparedStmt(ps);
		}

	}

	// Deletes one run row and commits. It does not touch the run's log messages; deleteLogMessages
	// handles those.
	public static void deleteTaskRun(long id) throws OMException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			deleteTaskRun(id, cn);
			cn.commit();
			return;

		} catch (SQLException e) {
			throw new OMException(strings[25], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Binds the ID to DELETE_STATEMENT and calls execute(). The affected count is not checked, so
	// a missing ID raises no error.
	public static void deleteTaskRun(long id, Connection cn) throws OMException {
		PreparedStatement deletePS = null;
		try {
			deletePS = cn.prepareStatement(DELETE_STATEMENT);
			deletePS.setLong(1, id);
			deletePS.execute();
		} catch (SQLException e) {
			throw new OMException(strings[25], e);
		} finally {
			closePreparedStmt(deletePS);
		}

	}

	// Returns the number of log messages deleted and commits only when the delete succeeded.
	public static int deleteLogMessages(long taskRunID) throws OMException {
		Connection cn = null;
		int rtn = 0;
		try {
			cn = DataEngine.getEmbeddedConnection();
			rtn = deleteLogMessages(taskRunID, cn);
			cn.commit();
			return rtn;
		} catch (SQLException e) {
			throw new OMException(strings[29], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The count comes straight from executeUpdate on strings[103], keyed by the run ID.
	public static int deleteLogMessages(long taskRunID, Connection cn)
			throws OMException {
		PreparedStatement deletePS = null;
		int affectedRows = 0;
		try {
			deletePS = cn
					.prepareStatement(strings[103]);
			deletePS.setLong(1, taskRunID);
			return deletePS.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[29], e);
		} finally {
			closePreparedStmt(deletePS);
		}
	}

	// Read-only wrapper for the filter search: it delegates and closes the connection without a
	// commit.
	public static Records doGetByTaskRunFilter(TaskRunFilter filter,
			int offset, int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetByTaskRunFilter(filter, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	/**
	 * 	Returns the task runs that match a filter and this handles paging
	 *
	 * @param taskRunFilter - The filter to use in filtering TaskRun
	 * @param cn - Connection to a data source
	 *
	 *  @return Records collection that contains TaskRun objects
	 *
	 */
	public static Records doGetByTaskRunFilter(
			TaskRunFilter taskRunFilter,
			Connection cn, int offset, int limit) throws OMException,
			OMNotFoundException {
		// Runs the filter once to get matching run keys, moves to row offset + 1, loads up to
		// limit runs one by one through a shared key statement, and then records the total match
		// count. absolute() and last() need a scrollable result set; on a forward-only one, JDBC
		// throws SQLException.
		PreparedStatement pSelectSchTask = null;
		PreparedStatement pSelectOneSchTask = null;
		Records arrSchTasks = new Records(10);
		TaskRun schTask = null;
		ResultSet rs = null;

		// The asserts are checked only when the JVM runs with assertions enabled. Without them, a
		// limit of 0 makes the loop stop at once, and the empty result then raises not-found.
		assert offset >= 0;

		// a limit of 0 is obviously invalid!
		assert limit > 0;

		try {
			// The filter contributes its text through toString() and its ordering through
			// getOrderByClause(). Both go straight into the SQL, so they must produce valid SQL
			// for TABLE_NAME.
			String filterStmt = OPTIMIZED_FILTER_SELECT_STATEMENT + " " + taskRunFilter + taskRunFilter.getOrderByClause();
			if (logger.isDebugEnabled())
				logger.debug(strings[121]
						+ filterStmt + "");

			pSelectSchTask = prepareSelectStatement(cn, filterStmt);
			// This one key statement is prepared once and reused for every row loaded below, which
			// avoids preparing a statement per match.
			pSelectOneSchTask = prepareSelectStatement(cn, SELECT_PK_STATEMENT);

			rs = pSelectSchTask.executeQuery();
			// absolute(offset + 1) returns false when the offset lies beyond the last match. For
			// example, offset 50 with 47 matches gives not-found rather than an empty page.
			if (!rs.absolute(offset + 1)) {
				throw getOMNFE();
			}
			do {
				// The size check comes before each read, so the page holds exactly limit items.
				// With offset 20, limit 10 and 47 matches, rows 21 to 30 are loaded, and the loop
				// stops before reading row 31.
				if (arrSchTasks.size() == limit) {
					break;
				}
				long scheduledTaskID = rs.getLong(TASK_RUN_ID_COL);
				schTask = doGetByPKPS(scheduledTaskID, pSelectOneSchTask);
				arrSchTasks.add(schTask);
			} while (rs.next());

			if (arrSchTasks.size() == 0) {
				throw getOMNFE();
			}
			// the number of the last row is the total number of matches
			rs.last();
			// After moving to the last row, its row number is the total match count, 47 in the
			// example above, and it is recorded for paging no matter how many items the page
			// holds.
			arrSchTasks.setTotalRecordsAvailable(rs.getRow());

			return arrSchTasks;

		} catch (SQLException sqle) {
			throw new OMException(strings[120], sqle);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(pSelectSchTask);
			closePreparedStmt(pSelectOneSchTask);
		}
	}

	public static Records doGetLogMessagesByTaskRunFilter(final TaskRunFilter filter, int offset, int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetLogMessagesByTaskRunFilter(filter, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Applies the same paging steps as doGetByTaskRunFilter, but each row becomes a TaskLogMsg
	// read directly from the result, with no second lookup.
	public static Records doGetLogMessagesByTaskRunFilter(final TaskRunFilter taskRunFilter, Connection cn, int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement pSelectSchTask = null;
		Records arrSchTasks = new Records(10);
		final TaskLogMsg schTask = null;
		ResultSet rs = null;

		assert offset >= 0;

		// a limit of 0 is obviously invalid!
		assert limit > 0;

		try {
			// Appends strings[96], the timestamp column strings[17] and strings[19] after the
			// filter text. The caller has no choice of direction, unlike doGetTaskLogMsgsByLevels.
			String filterStmt = strings[98] + TASK_RUN_ID
					+ strings[57] + TABLE_NAME + " " + taskRunFilter
					+ strings[96]
							+ strings[17]
									+ strings[19];
			if (logger.isDebugEnabled())
				logger.debug(strings[95]
						+ filterStmt + "");

			pSelectSchTask = prepareSelectStatement(cn, filterStmt);

			rs = pSelectSchTask.executeQuery();
			// Positioning at row offset + 1 works as in the run filter: an offset past the end
			// gives not-found, while offset 0 with at least one match starts at the first row.
			if (!rs.absolute(offset + 1)) {
				throw getOMNFE();
			}
			do {
				if (arrSchTasks.size() == limit) {
					break;
				}
				// Each message is built straight from the filter result, with the column order
				// shared by the other log readers.
				TaskLogMsg msg = new TaskLogMsg(
						rs.getLong(strings[9]),
						rs.getLong(strings[5]),
						rs.getInt(strings[6]),
						rs.getTimestamp(strings[17]),
						rs.getString(strings[10])
						);
				arrSchTasks.add(msg);
			} while (rs.next());

			if (arrSchTasks.size() == 0) {
				throw getOMNFE();
			}
			// the number of the last row is the total number of matches
			rs.last();
			arrSchTasks.setTotalRecordsAvailable(rs.getRow());

			return arrSchTasks;

		} catch (SQLException sqle) {
			throw new OMException(
					strings[97],
					sqle);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(pSelectSchTask);
		}
	}

	// Sets READ_UNCOMMITTED on the connection before delegating, so the purge's reads run at that
	// isolation level. The int is passed on as the day count of the overload.
	static public int doDeleteAllOlderThan(int offset) throws OMException {
		// deletes run with read uncommitted isolation
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			cn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			return doDeleteAllOlderThan(offset, cn);
		} catch (SQLException se) {
			throw new OMException(strings[3], se);
		} finally {
			if (cn != null) {
				// This runs in finally, so commitAndCloseConnection is reached whether the purge
				// completed or threw part way through.
				commitAndCloseConnection(cn);
			}
		}
	}

	// Computes a cutoff days before now, collects the IDs of runs that pass the cutoff test, and
	// then deletes each run's log messages followed by the run itself. It returns the number of
	// log messages deleted; deleted runs are not counted.
	static public int doDeleteAllOlderThan(int days, Connection cn)
			throws OMException {
		if (logger.isDebugEnabled())
			logger.debug(strings[100]);
		PreparedStatement selectTaskRunsPS = null;
		ResultSet rs = null;
		ArrayList<Long> taskRunIDS = new ArrayList<Long>();
		int totalDeleted = 0;
		try {
			Calendar cal = Calendar.getInstance();
			// Calendar.add with a negative DATE moves the current instant back by that many
			// calendar days in the default time zone. For example, days = 30 gives the same time
			// of day 30 days earlier, and a negative days value moves the cutoff into the future.
			cal.add(Calendar.DATE, days * -1);
			Timestamp beginOfPurge = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled())
				logger.debug(strings[101]
						+ days + "");
			selectTaskRunsPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			selectTaskRunsPS.setTimestamp(1, beginOfPurge);
			rs = selectTaskRunsPS.executeQuery();
			// All IDs are collected first, so the result set and its statement are closed in
			// finally before any delete runs on the same connection.
			while (rs.next()) {
				taskRunIDS.add(Long.valueOf(rs.getLong(1)));
			}

		} catch (SQLException se) {
			throw new OMException(strings[99], se);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(selectTaskRunsPS);
			if (logger.isDebugEnabled())
				logger.debug(strings[91]);
		}
		if (taskRunIDS != null) {
			for (Long taskRunID : taskRunIDS) {
				// Each run's messages are deleted before the run, one ID at a time. A failure part
				// way leaves the earlier runs already deleted within this connection's
				// transaction.
				totalDeleted += deleteLogMessages(taskRunID.longValue(), cn);
				deleteTaskRun(taskRunID.longValue(), cn);
			}

		}
		return totalDeleted;
	}

	/**
	 * 	This will return a Records collection that contains Longs representing TaskRun IDs that ended older than the number of days passed
	 *
	 * @param days
	 * @param limit
	 * @return Records collection contains Longs
	 * @throws OMException
	 */
	static public Records doGetTaskRunIDsOlderThan(int days, int offset, int limit) throws OMException {
		// Read-only, yet the wrapper still ends in commitAndCloseConnection in finally, like the
		// other purge-related methods.
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetTaskRunIDsOlderThan(days, cn, offset, limit);
		} catch (SQLException se) {
			throw new OMException(strings[32], se);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// Returns one page of run IDs as Long values, not TaskRun objects. An offset past the end
	// gives an empty Records with no not-found exception.
	static public Records doGetTaskRunIDsOlderThan(int days, Connection cn, int offset, int limit) throws OMException {
		if (logger.isDebugEnabled())
			logger.debug(strings[117]);
		PreparedStatement selectTaskRunsPS = null;
		ResultSet rs = null;
		Records taskRunIDS = new Records();
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp beginOfPurge = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled())
				logger.debug(strings[116]
						+ days + "");
			selectTaskRunsPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_RUN_ID_OLDER_THAN_STATEMENT);
			selectTaskRunsPS.setTimestamp(1, beginOfPurge);
			rs = selectTaskRunsPS.executeQuery();
			// When absolute(offset + 1) finds no row, the loop is skipped and the result stays
			// empty.
			if (rs.absolute(offset + 1)) {
				do {
					// The size check before each add caps the page at limit IDs. With limit 0,
					// nothing is ever added.
					if (taskRunIDS.size() == limit) {
						break;
					}
					taskRunIDS.add(Long.valueOf(rs.getLong(TASK_RUN_ID_COL)));
				} while (rs.next());
			}
			// The total is recorded only for a non-empty page. An empty result keeps the Records
			// default for its total.
			if (taskRunIDS.size() > 0) {
				rs.last();
				taskRunIDS.setTotalRecordsAvailable(rs.getRow());
			}

		} catch (SQLException se) {
			throw new OMException(strings[118], se);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(selectTaskRunsPS);
			if (logger.isDebugEnabled())
				logger.debug(strings[119]);
		}
		return taskRunIDS;
	}

	// Same isolation setting and finally commit as doDeleteAllOlderThan, restricted to one host's
	// runs.
	static public int doDeleteAllOlderThanByHost(UUID hostID, int offset)
			throws OMException {
		// deletes run with read uncommitted isolation
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			cn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
			return doDeleteAllOlderThanByHost(hostID, offset, cn);
		} catch (SQLException se) {
			throw new OMException(strings[3], se);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// The host ID halves become parameters 2 and 3 after the cutoff. Otherwise the flow matches
	// doDeleteAllOlderThan: collect the IDs, close the reader, then delete messages and runs and
	// count the deleted messages.
	static public int doDeleteAllOlderThanByHost(UUID hostID, int days,
			Connection cn) throws OMException {
		if (logger.isDebugEnabled())
			logger.debug(strings[93]);
		PreparedStatement selectTaskRunsPS = null;
		ResultSet rs = null;
		ArrayList<Long> taskRunIDS = new ArrayList<Long>();
		int totalDeleted = 0;
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp beginOfPurge = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled())
				logger.debug(strings[92]
						+ days + "");
			selectTaskRunsPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			selectTaskRunsPS.setTimestamp(1, beginOfPurge);
			selectTaskRunsPS.setLong(2, hostID.getMostSignificantBits());
			selectTaskRunsPS.setLong(3, hostID.getLeastSignificantBits());
			rs = selectTaskRunsPS.executeQuery();
			while (rs.next()) {
				taskRunIDS.add(Long.valueOf(rs.getLong(1)));
			}

		} catch (SQLException se) {
			throw new OMException(strings[90], se);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(selectTaskRunsPS);
			if (logger.isDebugEnabled())
				logger.debug(strings[91]);
		}
		if (taskRunIDS != null) {
			for (Long taskRunID : taskRunIDS) {
				totalDeleted += deleteLogMessages(taskRunID.longValue(), cn);
				deleteTaskRun(taskRunID.longValue(), cn);
			}

		}
		return totalDeleted;
	}

	/**
	 * 	This will return a Records collection that contains Longs representing TaskRun IDs of the given host that ended older than the number of days passed
	 *
	 * @param days
	 * @param limit
	 * @return Records collection contains Longs
	 * @throws OMException
	 */
	static public Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days,
			int offset, int limit) throws OMException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetTaskRunIDsOlderThanByHost(hostID, days, cn, offset,
					limit);
		} catch (SQLException se) {
			throw new OMException(strings[32], se);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// The by-host paging variant: the cutoff is parameter 1 and the host halves are 2 and 3, with
	// the same empty-on-overshoot behaviour as doGetTaskRunIDsOlderThan.
	static public Records doGetTaskRunIDsOlderThanByHost(UUID hostID, int days,
			Connection cn, int offset, int limit) throws OMException {
		if (logger.isDebugEnabled())
			logger.debug(strings[41]);
		PreparedStatement selectTaskRunsPS = null;
		ResultSet rs = null;
		Records taskRunIDS = new Records();
		try {
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, days * -1);
			Timestamp beginOfPurge = new Timestamp(cal.getTimeInMillis());
			if (logger.isDebugEnabled())
				logger.debug(strings[42]
						+ days + "");
			selectTaskRunsPS = prepareSelectStatement(cn,
					SELECT_ALL_TASK_RUN_ID_OLDER_THAN_BY_HOST_STATEMENT);
			selectTaskRunsPS.setTimestamp(1, beginOfPurge);
			selectTaskRunsPS.setLong(2, hostID.getMostSignificantBits());
			selectTaskRunsPS.setLong(3, hostID.getLeastSignificantBits());
			rs = selectTaskRunsPS.executeQuery();
			if (rs.absolute(offset + 1)) {
				do {
					if (taskRunIDS.size() == limit) {
						break;
					}
					taskRunIDS.add(Long.valueOf(rs.getLong(TASK_RUN_ID_COL)));
				} while (rs.next());
			}
			if (taskRunIDS.size() > 0) {
				rs.last();
				taskRunIDS.setTotalRecordsAvailable(rs.getRow());
			}

		} catch (SQLException se) {
			throw new OMException(strings[39], se);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(selectTaskRunsPS);
			if (logger.isDebugEnabled())
				logger.debug(strings[40]);
		}
		return taskRunIDS;
	}

	// Unwraps the Host to its UUID, so the host must be non-null.
	public static int doDeleteAllByHost(Host host) throws OMException {
		return doDeleteAllByHost(host.getHostID());
	}

	// Commits through commitAndCloseConnection in finally, so the delete is committed even when
	// the overload throws after a partial change.
	public static int doDeleteAllByHost(UUID hostID) throws OMException {
		Connection cn = null;
		int affectedRows = 0;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doDeleteAllByHost(hostID, cn);
		} catch (SQLException e) {
			throw new OMException(strings[1], e);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// Removes only run rows, not their log messages. Call doDeleteAllTaskLogMsgsByHost first,
	// because its statement finds messages through these rows.
	public static int doDeleteAllByHost(UUID hostID, Connection cn)
			throws OMException {
		PreparedStatement ps = null;
		int affectedRows = 0;
		try {
			ps = prepareSelectStatement(cn,
					DELETE_ALL_TASK_RUNS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[26], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	public static int doDeleteAllTaskLogMsgsByHost(Host host)
			throws OMException {
		return doDeleteAllTaskLogMsgsByHost(host.getHostID());
	}

	// Same wrapper shape as doDeleteAllByHost, for log messages.
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID)
			throws OMException {
		Connection cn = null;
		int affectedRows = 0;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doDeleteAllTaskLogMsgsByHost(hostID, cn);
		} catch (SQLException e) {
			throw new OMException(strings[1], e);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// Returns the number of log messages deleted for every run of the host.
	public static int doDeleteAllTaskLogMsgsByHost(UUID hostID, Connection cn)
			throws OMException {
		PreparedStatement ps = null;
		int affectedRows = 0;
		try {
			ps = prepareSelectStatement(cn,
					DELETE_ALL_TASK_LOG_MSGS_BY_HOST_ID_STATEMENT);
			ps.setLong(1, hostID.getMostSignificantBits());
			ps.setLong(2, hostID.getLeastSignificantBits());
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new OMException(strings[28], e);
		} finally {
			closePreparedStmt(ps);
		}
	}

	// Loads and prepares the Task stored with a run. The connection is closed through
	// commitAndCloseConnection even though nothing is written.
	public static Task doGetTaskForTaskRun(BaseTaskRun b) throws OMException,
			OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetTaskForTaskRun(b, cn);
		} catch (SQLException e) {
			throw new OMException(strings[30], e);
		} finally {
			commitAndCloseConnection(cn);
		}
	}

	// Reads TASK_COL for the run's ID, deserializes it, runs its init() and links it back to the
	// run. With no row, it raises not-found. taskRunObj must really be a TaskRun, because of the
	// cast in setTaskRun.
	public static Task doGetTaskForTaskRun(BaseTaskRun taskRunObj, Connection cn)
			throws OMException, OMNotFoundException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Task task = null;
		ObjectInputStream readTask = null;
		InputStream streamToTask = null;
		try {
			ps = prepareSelectStatement(cn, SELECT_TASK_BY_TASK_RUN_ID_STATEMENT);
			ps.setLong(1, taskRunObj.getTaskRunID());
			rs = ps.executeQuery();
			if (rs.next()) {
				// The column is read as a binary stream, which mirrors the setBinaryStream call in
				// obj2Statement that wrote the serialized bytes.
				streamToTask = rs.getBinaryStream(TaskRunPeer.TASK_COL);
				try {
					// Any failure while reading the object, such as a class that is missing or has
					// changed incompatibly, becomes the strings[45] OMException before init()
					// runs.
					readTask = new ObjectInputStream(streamToTask);
					task = (Task) readTask.readObject();
				} catch (Exception e) {
					throw new OMException(strings[45], e);
				}
				// init() is called after deserialization, so state that is not restored by
				// serialization can be rebuilt before the Task is used.
				task.init();
				task.setTaskRun((TaskRun) taskRunObj);
			} else {
				throw getOMNFE();
			}
		} catch (SQLException se) {
			throw new OMException(strings[44], se);
		} finally {
			closeResultSet(rs);
			closePreparedStmt(ps);
		}
		return task;
	}

	// Commits only after the update succeeds and returns the count of rows whose cluster node
	// reference was cleared.
	public static int doRemoveAllFromClusterNode(UUID clusterNodeID)
			throws OMException {
		int rtn = 0;
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			rtn = doRemoveAllFromClusterNode(clusterNodeID, cn);
			cn.commit();
			return rtn;
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The cluster node halves are the only parameters. A count of 0 means no run referenced the
	// node and is not an error.
	public static int doRemoveAllFromClusterNode(UUID clusterNodeID, Connection cn)
			throws OMException {
		PreparedStatement updatePS = null;
		int rtnUpdateValue = 0;
		try {
			updatePS = prepareSelectStatement(cn,
					SET_CLUSTER_NODE_ID_NULL_STATEMENT_STATEMENT);
			updatePS.setLong(1, clusterNodeID.getMostSignificantBits());
			updatePS.setLong(2, clusterNodeID.getLeastSignificantBits());
			rtnUpdateValue = updatePS.executeUpdate();
			return rtnUpdateValue;
		} catch (SQLException e) {
			throw new OMException(strings[88], e);
		} finally {
			closePreparedStmt(updatePS);
		}
	}

	public static Records doGetAllClusterNode(UUID clusterNodeID, int offset,
			int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllClusterNode(clusterNodeID, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Pages through every run of the node, finished or not, with the node ID halves bound as
	// parameters 1 and 2.
	public static Records doGetAllClusterNode(UUID clusterNodeID, Connection cn,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_ALL_BY_CLUSTER_NODE_STATEMENT);
			selectPS.setLong(1, clusterNodeID.getMostSignificantBits());
			selectPS.setLong(2, clusterNodeID.getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[111], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * Return all unfinished tasks by cluster node.
	 * @param clusterNodeID
	 * @param offset
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, int offset,
			int limit) throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByClusterNode(clusterNodeID, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// Restricts the node's runs to unfinished ones. The node ID halves are the only parameters.
	public static Records doGetAllUnfinishedByClusterNode(UUID clusterNodeID, Connection cn,
			int offset, int limit) throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_UNFINISHED_TASKS_BY_CLUSTER_NODE_STATEMENT);
			selectPS.setLong(1, clusterNodeID.getMostSignificantBits());
			selectPS.setLong(2, clusterNodeID.getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[113], e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	/**
	 * Return all unfinished tasks on the given cluster node in the taskRun state specified.
	 *
	 * @param limit
	 * @return
	 * @throws OMException
	 * @throws OMNotFoundException
	 */
	public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID clusterNodeID, int offset, int limit)
	throws OMException, OMNotFoundException {
		Connection cn = null;
		try {
			cn = DataEngine.getEmbeddedConnection();
			return doGetAllUnfinishedByStateAndClusterNode(runState, clusterNodeID, cn, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[0], e);
		} finally {
			closeConnection(cn);
		}
	}

	// The run state is bound first and then the node halves, matching the order in which setup
	// appended the conditions.
	public static Records doGetAllUnfinishedByStateAndClusterNode(int runState, UUID clusterNodeID, Connection cn, int offset, int limit)
	throws OMException, OMNotFoundException {
		PreparedStatement selectPS = null;
		final TaskRunPeer peer = null;
		try {
			selectPS = prepareSelectStatement(cn,
					SELECT_UNFINISHED_TASKS_BY_STATE_AND_CLUSTER_NODE_STATEMENT);
			selectPS.setInt(1, runState);
			selectPS.setLong(2, clusterNodeID.getMostSignificantBits());
			selectPS.setLong(3, clusterNodeID.getLeastSignificantBits());
			return _doMultipleSelect(new TaskRunPeer(), selectPS, offset, limit);
		} catch (SQLException e) {
			throw new OMException(strings[110],
					e);
		} finally {
			closePreparedStmt(selectPS);
		}
	}

	// Commit-on-success wrapper. A not-found result from the overload skips the commit.
	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID)
		throws OMException, OMNotFoundException {
	Connection cn = null;
	try {
		cn = DataEngine.getEmbeddedConnection();
		doUpdateClusterNode(taskRunID, clusterNodeID, cn);
		cn.commit();
		return;

	} catch (SQLException e) {
		throw new OMException(strings[106], e);
	} finally {
		closeConnection(cn);
	}
}

	// Sets or clears a run's cluster node and raises not-found when no row has the ID. The task
	// run ID is parameter 3, after the two halves.
	public static void doUpdateClusterNode(long taskRunID, UUID clusterNodeID,
			Connection cn) throws OMException, OMNotFoundException {
		PreparedStatement updatePS = null;
		try {
			updatePS = prepareSelectStatement(cn,
					UPDATE_CLUSTER_NODE_ID_STATEMENT);
			// A null clusterNodeID stores NULL in both halves, which rs2Obj reads back as
			// hasClusterNode false.
			if (clusterNodeID != null) {
				updatePS.setLong(1, clusterNodeID.getMostSignificantBits());
				updatePS.setLong(2, clusterNodeID.getLeastSignificantBits());

			} else {
				updatePS.setNull(1, java.sql.Types.BIGINT);
				updatePS.setNull(2, java.sql.Types.BIGINT);
			}
			updatePS.setLong(3, taskRunID);
			if (updatePS.executeUpdate() < 1) {
				throw getOMNFE();
			}
			return;
		} catch (SQLException e) {
			throw new OMException(strings[21], e);
		} finally {
			closePreparedStmt(updatePS);
		}
	}

	// first decoding step: strings of length one get their only char masked
	private static char[] toXoredChars(String string) {
		// toCharArray returns a new array, so the in-place changes here and in xorToString never
		// alter the argument String.
		final char[] chars = string.toCharArray();
		// Empty input returns at once. Input of two or more characters returns unchanged from
		// inside the loop, so the loop body runs once, and only a single-character input reaches
		// the masking step.
		if (chars.length == 0) return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x38;
		return chars;
	}

	// second decoding step: every char is masked with a key that repeats every five chars
	private static String xorToString(char chars[]) {
		// Changes each character in place with a mask chosen by its index modulo five. For
		// example, indexes 0, 5 and 10 use 82, and index 7 has remainder 2, so it uses 53. An
		// empty array skips the loop.
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			int mask;
			switch (i % 5) {
			case 0:
				mask = 82;
				break;
			case 1:
				mask = 81;
				break;
			case 2:
				mask = 53;
				break;
			case 3:
				mask = 94;
				break;
			default:
				mask = 56;
				break;
			}
			// The cast is needed because ^ promotes to int. All masks are below 128, so only the
			// low seven bits of a character can change.
			chars[i] = (char) (ch ^ mask);
		}

		// intern() returns the pooled instance, so equal results share one String object across
		// the table and the fields.
		return (new String(chars)).intern();
	}

}
