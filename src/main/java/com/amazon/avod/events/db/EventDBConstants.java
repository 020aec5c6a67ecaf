/*
 * Name and schema version of the event database, which DBEvent reads.
 */
package com.amazon.avod.events.db;

public final class EventDBConstants {
    public static final String EVENTS_DATABASE_NAME = "event";
    public static final int EVENTS_DATABASE_VERSION = 6;
}
