package com.dalralin.backup.server.fs.block;

/** What a reading session keeps with the records it reads; held by FileHeader. */
public class SessionContext {
}
