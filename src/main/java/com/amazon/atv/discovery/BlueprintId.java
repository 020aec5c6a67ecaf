/*
 * Enumerates the blueprint identifiers, each carrying a wire string equal to its constant name;
 * getValue returns that string, and forValue maps a string back to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * The blueprint IDs
 */
public enum BlueprintId implements NamedEnum {
    EMPTY_CUSTOMER_LIST("EMPTY_CUSTOMER_LIST"),
    
    SEARCH_MESSAGE("SEARCH_MESSAGE"),
    
    /**
     * For displaying list of items.
     */
    GRID("GRID"),
    
    /**
     * Simple banner.
     */
    CHANNEL_BANNER("CHANNEL_BANNER"),
    
    ADS_CAROUSEL("ADS_CAROUSEL"),
    
    SPELL_CORRECTED_SEARCH_MESSAGE("SPELL_CORRECTED_SEARCH_MESSAGE"),
    
    VERTICAL_LIST("VERTICAL_LIST"),
    
    CAROUSEL("CAROUSEL"),
    
    TEXT_LINK("TEXT_LINK"),
    
    IMAGE_LINK("IMAGE_LINK"),
    
    SHOWCASE_HEADER("SHOWCASE_HEADER"),
    
    ESCAPE_HATCH_MESSAGE("ESCAPE_HATCH_MESSAGE"),
    
    HERO_CAROUSEL("HERO_CAROUSEL"),
    
    NO_RESULTS_SEARCH_MESSAGE("NO_RESULTS_SEARCH_MESSAGE"),
    
    BANNER_CAROUSEL("BANNER_CAROUSEL"),
    
    IMAGE_TEXT_LINK("IMAGE_TEXT_LINK"),
    
    ;

    private final String strValue;

    /**
     * Constructs the enum.
     */
    private BlueprintId(final String value) {
        this.strValue = value;
    }
    
    /**
     * Scans values() with a case-sensitive match, so forValue("GRID") returns GRID but
     * forValue("grid") and unknown strings return null; a null argument makes Guava's checkNotNull
     * throw NullPointerException.
     */
    public static BlueprintId forValue(final String value) { 
        Preconditions.checkNotNull(value);
        for (BlueprintId obj : BlueprintId.values()) {
            if (obj.strValue.equals(value)) {
                return obj;
            }
        }
                
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
    
}
