package com.dalralin.backup.server.cron;

/** The role TaskScheduler plays: it takes, queues, starts and cancels tasks. */
public interface TaskManager {
}
