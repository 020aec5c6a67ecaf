/*
 * Names how playback switches to a failover URL, parsed leniently from JSON with DISCONTINUOUS as
 * the fallback for any missing or unknown value.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum FailoverMode {
    SEAMLESS("seamless"), MANIFEST("manifest"), DISCONTINUOUS("discontinuous");

    private final String mMode;
    
    FailoverMode(final String mode) {
        mMode = Preconditions.checkNotNull(mode, "mode");
    }
    
    @JsonCreator
    @Nonnull
    public static FailoverMode fromModeString(@Nullable final String modeString) {
        // A null mode gives DISCONTINUOUS without a warning.
        if (null == modeString) {
            return DISCONTINUOUS;
        } else {
            final String trimmedModeString = modeString.trim();
            // The input is trimmed and compared, ignoring case, with the lowercase labels. So "
            // SEAMLESS " yields SEAMLESS.
            if (trimmedModeString.equalsIgnoreCase(SEAMLESS.toString())) {
                return SEAMLESS;
            } else if (trimmedModeString.equalsIgnoreCase(MANIFEST.toString())) {
                return MANIFEST;
            } else if (trimmedModeString.equalsIgnoreCase(DISCONTINUOUS.toString())) {
                return DISCONTINUOUS;
            } else {
                // An unrecognized string is logged, then falls back to DISCONTINUOUS.
                DLog.warnf("No matching failover mode found for: %s, returning discontinuous!", modeString);
                return DISCONTINUOUS;
            }
        }
    }

    /**
     * fromModeString compares input against this label, so changing the label changes which JSON
     * values are accepted.
     */
    @Override
    @Nonnull
    public String toString() {
        return mMode;
    }
}
