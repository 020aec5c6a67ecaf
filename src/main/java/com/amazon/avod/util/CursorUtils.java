package com.amazon.avod.util;

import android.database.Cursor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the columns of the current row of a {@link Cursor} by name.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    /**
     * @return the column's text, or null when the value is NULL.
     * @throws IllegalArgumentException if the cursor has no such column
     */
    @Nullable
    public static String getStringFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * @return the column's value; 0 when it is NULL.
     * @throws IllegalArgumentException if the cursor has no such column
     */
    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return the column's value; 0 when it is NULL.
     * @throws IllegalArgumentException if the cursor has no such column
     */
    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    /**
     * @return the column's value, or null when it is NULL.
     * @throws IllegalArgumentException if the cursor has no such column
     */
    @Nullable
    public static Integer getIntegerObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * @return the column's value, or null when it is NULL.
     * @throws IllegalArgumentException if the cursor has no such column
     */
    @Nullable
    public static Long getLongObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = cursor.getColumnIndexOrThrow(columnName);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Closes the cursor unless it is null or closed already.
     */
    public static void close(@Nullable final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
