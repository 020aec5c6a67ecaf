/*
 * Maps EventData to and from rows of the events table, using the same column names in both
 * directions. The type is stored by name, the priority by enum ordinal and the processed flag as 1
 * or 0, and each is rebuilt from that form when read. The _id column is only read, because the
 * database assigns it on insert.
 */
package com.amazon.avod.events;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.avod.events.data.BaseEventData;

/**
 * Transforms EventData to and from DB rows.
 */
public class DBEventTransformer {

    /**
     * Translates the event into ContentValues.
     *
     * @param event Source event to translate.
     * @return The values in each of the fields.
     */
    public ContentValues toContentValues(final EventData event) {
        final ContentValues values = new ContentValues();
        // Stored by constant name and read back through EventType.fromName.
        values.put("Type", event.getType().name());
        values.put("Name", event.getName());
        values.put("SessionId", event.getSessionId());
        // Stored by ordinal, so reordering EventPriority constants changes how stored rows are
        // read: a stored 1 always becomes whichever constant is second.
        values.put("Priority", event.getPriority().ordinal());
        values.put("Timestamp", event.getTimestampMillis());
        // The event's tag is kept in the column named "ASIN", and toEventData reads it back from
        // there.
        values.put("ASIN", event.getTag());
        values.put("Body", event.getBody());
        values.put("RetryCount", event.getRetryCount());
        values.put("Processed", (event.isProcessed() ? 1 : 0));
        return values;
    }

    /**
     * @param cursor Cursor from the selection.
     * @return The new event derived from the cursor.
     */
    public EventData toEventData(final Cursor cursor) {
        // Every lookup goes by column name, so column order in the table does not matter.
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final String type = cursor.getString(cursor.getColumnIndex("Type"));
        final String name = cursor.getString(cursor.getColumnIndex("Name"));
        final String sessionId = cursor.getString(cursor.getColumnIndex("SessionId"));
        final int priority = cursor.getInt(cursor.getColumnIndex("Priority"));
        final long epochTimestamp = cursor.getLong(cursor.getColumnIndex("Timestamp"));
        final String tag = cursor.getString(cursor.getColumnIndex("ASIN"));
        final String body = cursor.getString(cursor.getColumnIndex("Body"));
        final int retryCount = cursor.getInt(cursor.getColumnIndex("RetryCount"));
        final int isProcessed = cursor.getInt(cursor.getColumnIndex("Processed"));

        final EventType eventType = EventType.fromName(type);
        // Indexes by the stored ordinal; a value outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        final EventPriority eventPriority = EventPriority.values()[priority];

        // Any nonzero Processed value is read as true, matching the 1 written by toContentValues.
        final EventData data = new BaseEventData(id, eventType, name, sessionId, eventPriority,
                                                 epochTimestamp, tag, body, retryCount, (isProcessed != 0));
        return data;
    }

}
