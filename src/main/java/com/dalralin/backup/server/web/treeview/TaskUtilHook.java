package com.dalralin.backup.server.web.treeview;

/** Marks a task form that works on the MySQL schema tree. */
public interface TaskUtilHook {
}
