/*
 * Declares the user-private event database under the name and version from EventDBConstants, and
 * registers the events table as its single table.
 */
package com.amazon.avod.events.db;

import com.amazon.avod.db.ADatabaseInstance;

public class DBEvent extends ADatabaseInstance {

    public DBEvent() {
        super(EventDBConstants.EVENTS_DATABASE_NAME, EventDBConstants.EVENTS_DATABASE_VERSION, Scope.USER_PRIVATE);

        addTable(EventsTable.getInstance());
    }
}
