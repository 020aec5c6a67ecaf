package com.amazon.avod.util;

import android.database.Cursor;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the current row of a {@link Cursor} by column name.
 */
public final class CursorUtils {
    private CursorUtils() {
    }

    /**
     * @return the column's text, or null if it is NULL
     * @throws IllegalArgumentException if the cursor has no such column
     */
    @Nullable
    public static String getStringFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getString(getColumnIndex(cursor, columnName));
    }

    /**
     * @return the column's value; NULL reads as 0
     */
    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getInt(getColumnIndex(cursor, columnName));
    }

    /**
     * @return the column's value, or the default if it is NULL
     */
    public static int getIntFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName,
            final int defaultValue) {
        final int index = getColumnIndex(cursor, columnName);
        return cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    /**
     * @return the column's value; NULL reads as 0
     */
    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        return cursor.getLong(getColumnIndex(cursor, columnName));
    }

    /**
     * @return the column's value, or the default if it is NULL
     */
    public static long getLongFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName,
            final long defaultValue) {
        final int index = getColumnIndex(cursor, columnName);
        return cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    /**
     * @return the column's value, or null if it is NULL
     */
    @Nullable
    public static Integer getIntegerObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = getColumnIndex(cursor, columnName);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * @return the column's value, or null if it is NULL
     */
    @Nullable
    public static Long getLongObjectFromCursor(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        final int index = getColumnIndex(cursor, columnName);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /**
     * Closes the cursor if there is one and it is open.
     */
    public static void close(@Nullable final Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private static int getColumnIndex(@Nonnull final Cursor cursor, @Nonnull final String columnName) {
        Preconditions.checkNotNull(cursor, "cursor");
        Preconditions.checkNotNull(columnName, "columnName");
        return cursor.getColumnIndexOrThrow(columnName);
    }
}
