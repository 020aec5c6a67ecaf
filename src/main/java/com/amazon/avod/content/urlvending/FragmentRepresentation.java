/*
 * Lists how fragments are laid out, with the string each layout uses in JSON.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nullable;

public enum FragmentRepresentation {
    ByteOffsetRange("ByteOffsetRange"),
    SeparateFile("SeparateFile"),
    Mixed("Mixed"),
    Unknown("Unknown");

    private final String strValue;

    private FragmentRepresentation(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Jackson maps a string here by comparing it, ignoring case, with each constant's value, so
     * "mixed" gives Mixed; null or unmatched input yields null rather than Unknown.
     */
    @JsonCreator
    @Nullable
    public static FragmentRepresentation forValue(final String value) {
        if (value != null) {
            /* matching is case-insensitive */
            for (FragmentRepresentation candidate : FragmentRepresentation.values()) {
                if (value.equalsIgnoreCase(candidate.getValue())) {
                    return candidate;
                }
            }
        }

        /* unknown values map to null */
        return null;
    }

    @JsonValue
    public String getValue() {
        return strValue;
    }
}
