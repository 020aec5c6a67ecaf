package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Section Type for different SectionBase types
 * 
 * @see SectionBase
 */

public enum SectionType implements NamedEnum
{
    CENTER("center"),
    TITLE_CONTENT("titleContent"),
    TITLE_HEADER("titleHeader"),
    LEFT("left"),
    TOP("top"),
    RIGHT("right"),
    BOTTOM("bottom"),
    PAGE_NAVIGATION("pageNavigation"),
    GLOBAL_NAVIGATION("globalNavigation");
    
    /** string value of enum */
    private final String strValue;
    
    /**
     * Private constructor
     * 
     * @param value string value of enum
     */
    private SectionType(@Nonnull final String value)
    {
        this.strValue = value;
    }
    
    /**
     * Gets the enum value for a given string
     * @param value Enum string value
     * @return Enum value, or null if none matches
     */
    @Nullable
    public static SectionType forValue(@Nonnull final String value)
    {
        // A null argument throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(value);
        
        // Exact, case-sensitive match on the string value. For example, "titleContent" gives
        // TITLE_CONTENT, while "TitleContent" gives null.
        for (final SectionType obj : SectionType.values())
        {
            if (obj.strValue.equals(value)) return obj;
        }
        
        return null;
    }
    
    /** Gets the string value of the enum */
    @Nonnull
    @Override
    public String getValue()
    {
        return this.strValue;
    }
    
}
