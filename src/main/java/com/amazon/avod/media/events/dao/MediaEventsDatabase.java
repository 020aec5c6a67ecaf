package com.amazon.avod.media.events.dao;

import com.amazon.avod.db.ADatabaseInstance;

/**
 * Database manager for persisting media events to disk for later delivery to the backend services.
 * This database operates globally, but contains tables related to specific types of
 * media events.
 */
public class MediaEventsDatabase extends ADatabaseInstance {

    private static final String DATABASE_NAME = "mediaEvents";
    /**
     * Both tables are at their first version, and the upgrade manager passed to the open helper
     * has no steps.
     */
    private static final int DATABASE_VERSION = 1;

    private final MediaEventTable mMediaEventTable;
    private final MediaReportTable mMediaReportTable;

    private MediaEventsDatabase() {
        super(DATABASE_NAME, DATABASE_VERSION, Scope.GLOBAL);
        mMediaEventTable = new MediaEventTable();
        mMediaReportTable = new MediaReportTable();
        // Both tables are registered on this one instance, so every DAO built from its supplier
        // sees both.
        this.addTable(mMediaEventTable);
        this.addTable(mMediaReportTable);
    }

    public static MediaEventsDatabase getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public MediaEventTable getMediaEventTable() {
        return mMediaEventTable;
    }

    public MediaReportTable getMediaReportTable() {
        return mMediaReportTable;
    }

    /**
     * The holder class delays creation until the first getInstance(). JVM class initialization
     * makes that creation happen exactly once across threads.
     */
    private static final class SingletonHolder {
        static final MediaEventsDatabase INSTANCE = new MediaEventsDatabase();
    }
}
