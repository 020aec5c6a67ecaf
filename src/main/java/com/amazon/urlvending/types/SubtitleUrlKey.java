/*
 * Names the keys that make up a subtitle URL entry, each paired with a string equal to its
 * constant name; getValue returns the string and forValue maps it back.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the components used to identify a subtitle URL.
 */
public enum SubtitleUrlKey implements NamedEnum {
    LanguageCode ("LanguageCode"),
    Type ("Type"),
    LanguageDisplay ("LanguageDisplay"),
    Format ("Format"),
    TimedTextTrackId ("TimedTextTrackId"),
    Index ("Index"),
    Subtype ("Subtype"),
    Url ("Url"),
    TrackGroupId ("TrackGroupId");

    private final String strValue;

    SubtitleUrlKey(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Scans all nine constants in order; because string and name agree, forValue("Url") returns
     * Url, and unmatched strings return null.
     */
    public static SubtitleUrlKey forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final SubtitleUrlKey enm : values()) {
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
