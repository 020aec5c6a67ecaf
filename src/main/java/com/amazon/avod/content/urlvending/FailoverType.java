/*
 * Names the failover action a rule asks for, and each constant carries the string used for it in
 * JSON and logs, which toString returns.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.util.DLog;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Type of failover to perform.
 */
public enum FailoverType {
    CDN("cdn"),
    MANIFEST_SERVICE("manifestService"),
    ORIGIN("origin"),
    CLOSE_PLAYER("closePlayer"),
    NO_ACTION("noAction"),
    DEFAULT("default");

    private final String mFailover;

    FailoverType(final String failover) {
        mFailover = Preconditions.checkNotNull(failover, "failover");
    }

    /**
     * Jackson uses this to map a string to a constant: null gives DEFAULT, otherwise the value is
     * trimmed and compared ignoring case with each constant's string, so " ClosePlayer" yields
     * CLOSE_PLAYER. Unmatched values are logged and also give DEFAULT, so this never returns null.
     */
    @JsonCreator
    @Nonnull
    public static FailoverType forValue(@Nullable final String value) {
        if (value == null) {
            return DEFAULT;
        }

        String sanitizedValue = value.trim();
        if (sanitizedValue.equalsIgnoreCase(CDN.toString())) {
            return CDN;
        }

        if (sanitizedValue.equalsIgnoreCase(MANIFEST_SERVICE.toString())) {
            return MANIFEST_SERVICE;
        }

        if (sanitizedValue.equalsIgnoreCase(ORIGIN.toString())) {
            return ORIGIN;
        }

        if (sanitizedValue.equalsIgnoreCase(NO_ACTION.toString())) {
            return NO_ACTION;
        }

        if (sanitizedValue.equalsIgnoreCase(CLOSE_PLAYER.toString())) {
            return CLOSE_PLAYER;
        }
        if (sanitizedValue.equalsIgnoreCase(DEFAULT.toString())) {
            return DEFAULT;
        }

        DLog.warnf("No matching failover type found for: %s, returning default!", value);
        return DEFAULT;
    }

    /**
     * Returns the wire string rather than the constant name, which forValue relies on when
     * comparing.
     */
    @Override
    @Nonnull
    public String toString() {
        return mFailover;
    }
}
