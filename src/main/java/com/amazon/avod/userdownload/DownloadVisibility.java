package com.amazon.avod.userdownload;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;

/**
 * Download visibility
 */
public enum DownloadVisibility {
    /**
     * Int values do not follow declaration order, for example NEVER is 2 and ALWAYS is 1. So
     * ordinal() must not stand in for intValue(), and existing numbers must not change.
     */
    DOWNLOADING("DOWNLOADING", 0),
    NEVER("NEVER", 2),
    ALWAYS("ALWAYS", 1),
    ON_COMPLETION("ON_COMPLETION", 3);

    /** Visibility string */
    private final String mVisibility;

    /** Visibility Integer value */
    private final int mIntValue;

    /**
     * DownloadVisibility constructor
     * @param visibility visibility string
     * @param intValue visibility value
     */
    private DownloadVisibility(final String visibility, final int intValue) {
        mVisibility = visibility;
        mIntValue =  intValue;
    }

    /**
     * Returns the visibility based on Visibility value
     * @param visibilityInt
     * @return visibility
     */
    public static DownloadVisibility fromVisibilityInt(final int visibilityInt ) {
        for (final DownloadVisibility visibility : DownloadVisibility.values()) {
            if (visibilityInt == visibility.intValue()) {
                return visibility;
            }
        }

        // An unknown int is reported in weak mode, then falls back to ALWAYS.
        Throwables2.propagateIfWeakMode("Download", "visibility isn't found for %s", visibilityInt);
        // To avoid any crash, return always as default.
        DLog.warnf("DWNLD No visibility is found for %s. Using VISIBILITY_ALWAYS as default.", visibilityInt);
        return ALWAYS;
    }

    /**
     * Returns the VisibilityDownload enum associated with the given string
     * @param visibility Expected to be the enum name; otherwise ALWAYS is returned
     * @return visibility
     */
    public static DownloadVisibility fromVisibilityString(final String visibility) {
        DownloadVisibility result;
        try {
            // valueOf is exact and case-sensitive. A null argument throws NullPointerException,
            // which this catch does not handle.
            result = DownloadVisibility.valueOf(visibility);
        } catch (final IllegalArgumentException e) {
            Throwables2.propagateIfWeakMode("Download", e);
            // To avoid any crash, return always as default.
            DLog.warnf("DWNLD No visibility is found for %s. Using VISIBILITY_ALWAYS as default.", visibility);
            result =  ALWAYS;
        }
        return result;
    }

    /**
     * @return Returns Visibility int value
     */
    public int intValue() {
        return mIntValue;
    }

    @Override
    public String toString() {
        // The visibility string equals the constant name, so fromVisibilityString(toString())
        // round-trips.
        return mVisibility;
    }
}
