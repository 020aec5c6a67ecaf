package com.amazon.avod.history;

import android.database.Cursor;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.util.CursorUtils;

import javax.annotation.Nullable;

/**
 * Contains common cursor helpers for reading user activity history rows.
 */
class UserActivityHistoryUtils {

    /**
     * @return A boolean value representing whether a title contains adult content or not.
     */
    public static boolean isAdultContent(final Cursor cursor) {
        // Returns false when the column is not in the cursor's projection, where getColumnIndex
        // gives -1. Only a stored 1 counts as true; any other number, for example 2, reads as
        // false.
        final int columnIndex = cursor.getColumnIndex("is_adult_content");
        return ((columnIndex >= 0) && (cursor.getInt(columnIndex) == 1));
    }

    /**
     * @return A boolean value representing whether a title is playable or not.
     */
    public static boolean isContentPlayable(final Cursor cursor) {
        // Same rule as isAdultContent: an absent column or any value other than 1 gives false.
        final int columnIndex = cursor.getColumnIndex("content_playable");
        return ((columnIndex >= 0) && (cursor.getInt(columnIndex) == 1));
    }

    /**
     * @return A boolean value representing whether a title should be shown in personalized launcher channels.
     */
    public static boolean showInLauncher(final Cursor cursor) {
        // Same rule as isAdultContent: an absent column or any value other than 1 gives false.
        final int columnIndex = cursor.getColumnIndex("show_in_launcher");
        return ((columnIndex >= 0) && (cursor.getInt(columnIndex) == 1));
    }

    /**
     * @return A boolean value representing whether a title supports explore or not.
     */
    public static boolean supportsExplore(final Cursor cursor) {
        // Same rule as isAdultContent: an absent column or any value other than 1 gives false.
        final int columnIndex = cursor.getColumnIndex("supports_explore");
        return ((columnIndex >= 0) && (cursor.getInt(columnIndex) == 1));
    }

    /**
     * @return {@link VideoMaterialType} of the current item from the cursor if it is present in the cursor. Otherwise null.
     */
    @Nullable
    public static VideoMaterialType videoMaterialType(final Cursor cursor) {
        // Returns null when the Optional from fromString is absent.
        return VideoMaterialTypeUtils.fromString(CursorUtils.getStringFromCursor(cursor, "video_material_type")).orNull();
    }
}
