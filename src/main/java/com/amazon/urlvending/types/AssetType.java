/*
 * Pairs each of the ten asset type constants with a string identical to its name; getValue returns
 * that string and forValue matches it.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported asset state. */
public enum AssetType implements NamedEnum {
    Poppin ("Poppin"),
    CsaiAdUrls ("CsaiAdUrls"),
    FullVideo ("FullVideo"),
    TrickPlay ("TrickPlay"),
    TrailerVideo ("TrailerVideo"),
    VideoRoll ("VideoRoll"),
    PreviewVideo ("PreviewVideo"),
    TimedText ("TimedText"),
    ForcedNarrative ("ForcedNarrative"),
    LiveStreaming ("LiveStreaming");
    
    private final String strValue;
    
    AssetType(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Linear scan over all constants; because each string equals its constant's name,
     * forValue("TimedText") gives TimedText just as valueOf would, but an unknown string gives
     * null where valueOf would throw.
     */
    public static AssetType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final AssetType enm : values()) {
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
