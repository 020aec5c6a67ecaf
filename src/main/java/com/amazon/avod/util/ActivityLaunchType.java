package com.amazon.avod.util;

/**
 * List of possible ways an activity was launched.
 */
public enum ActivityLaunchType {
    /**
     * These integers are what getEnumValue matches on. A duplicate value would resolve to the
     * first constant declared.
     */
    XRAY_LAUNCHER_TILE(1),
    FAVORITE_LAUNCHER_TILE(2),
    MLT_LAUNCHER_TILE(3),
    CAROUSEL_LAUNCHER_TILE(4),
    SEARCH_LAUNCHER_TILE(5),
    ARCHIVE_LAUNCHER_TILE(6),
    IN_APP(7),
    SYSTEM_NOTIFICATION(8),
    UNKNOWN(9);

    private final int mIntValue;

    private ActivityLaunchType(final int intValue) {
        mIntValue = intValue;
    }

    /**
     * Returns the enum value corresponding to that integer value, or {@link #UNKNOWN} if there is none.
     */
    public static ActivityLaunchType getEnumValue(final int value) {
        // Linear scan; any unmatched integer, such as 0 or a negative, maps to UNKNOWN.
        for (ActivityLaunchType type : values()) {
            if (type.getValue() == value) {
                return type;
            }
        }

        return UNKNOWN;
    }

    public int getValue() {
        return mIntValue;
    }
}
