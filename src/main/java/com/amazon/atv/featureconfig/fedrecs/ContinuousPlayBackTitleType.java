/*
 * Maps two continuous playback title kinds to lowercase wire strings and back again.
 */
package com.amazon.atv.featureconfig.fedrecs;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 *  The continuous playback title type.
 */
public enum ContinuousPlayBackTitleType implements NamedEnum {
    SUCCESSOR("successor"),
    PREDECESSOR("predecessor");
    
    private final String strValue;
    
    private ContinuousPlayBackTitleType(final String strValue) {
        this.strValue = strValue;
    }
    
    /**
     * Linear, case-sensitive scan: "successor" returns SUCCESSOR, "Successor" returns null, and a
     * null argument makes checkNotNull throw NullPointerException.
     */
    public static ContinuousPlayBackTitleType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final ContinuousPlayBackTitleType instance : values()) {
            if (instance.strValue.equals(value)) {
                return instance;
            }
        }
        return null;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
