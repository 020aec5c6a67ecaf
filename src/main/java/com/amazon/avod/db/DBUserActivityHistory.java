package com.amazon.avod.db;

/**
 * The user activity history database.
 */
public class DBUserActivityHistory extends ADatabaseInstance {

    public static final String HISTORY_DATABASE_NAME = "dbplaybackhistory";

    public static final int HISTORY_DATABASE_VERSION = 14;

    /**
     * Constructs an ADatabaseInstance object that is used to pass around table & database information in a condensed manner.
     */
    public DBUserActivityHistory() {
        // Private scope with no user, unlike the user-shared scope of DBPrimary.
        super(HISTORY_DATABASE_NAME, HISTORY_DATABASE_VERSION, Scope.USER_PRIVATE);
        addTable(UserActivityHistoryTable.getInstance());
    }
}
