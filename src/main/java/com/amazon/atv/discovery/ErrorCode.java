/*
 * Lists error codes, each with a JSON string that getValue returns.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum ErrorCode implements NamedEnum {
    INVALID_INPUT_BAD_INDEX ("INVALID_INPUT_BAD_INDEX"),
    UNKNOWN               ("UNKNOWN"),
    INVALID_ARGUMENT      ("INVALID_ARGUMENT"),
    ;

    private final String strValue;

    private ErrorCode(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    /**
     * Exact, case-sensitive lookup by string: "UNKNOWN" gives UNKNOWN, but "unknown" or any
     * unlisted code gives null rather than the UNKNOWN constant, and a null argument throws
     * NullPointerException.
     */
    @Nullable
    public static ErrorCode forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (final ErrorCode en : values()) {
            if (en.strValue.equals(value)) {
                return en;
            }
        }
        return null;
    }
}
