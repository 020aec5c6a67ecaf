/*
 * Pairs each video quality constant with its string form for getValue and forValue; the strings
 * match AssetQuality's, though the two enums are separate types.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported video quality states. */
public enum VideoQuality implements NamedEnum {
    UHD ("UHD"),
    SD ("SD"),
    HD ("HD");
    
    private final String strValue;
    
    VideoQuality(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Unmatched strings, for example "FHD", return null rather than throwing.
     */
    public static VideoQuality forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final VideoQuality enm : values()) {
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
