/*
 * Pairs each audio format constant with its string form; getValue returns it and forValue maps it
 * back.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the supported audio format.
 */
public enum AudioFormat implements NamedEnum {
    AC3 ("AC3"),
    STEREO ("STEREO");

    private final String strValue;

    AudioFormat(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Comparison is case-sensitive, so "stereo" returns null; a null argument throws
     * NullPointerException before the scan.
     */
    public static AudioFormat forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final AudioFormat enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
