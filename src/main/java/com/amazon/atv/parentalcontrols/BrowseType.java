/*
 * Five browse kinds, each tied to the string that forValue matches and getValue returns.
 */
package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum BrowseType implements NamedEnum
{
    BROWSE("browse"),
    CATEGORY_STRUCTURE("categoryStructure"),
    SIMILARITIES("similarities"),
    SEARCH("search"),
    RECOMMENDATIONS("recommendations");
            
    private final String strValue;
    private BrowseType(String strVal)
    {
        strValue = strVal;
    }
    
    /**
     * Scans all values and compares the stored string, case-sensitively. forValue("search") gives
     * SEARCH, while "SEARCH" or an unknown string gives null, and a null argument throws
     * NullPointerException.
     */
    public static BrowseType forValue(String strVal)
    {
        Preconditions.checkNotNull(strVal);

        for(BrowseType val : BrowseType.values())
        {
            if (val.strValue.equals(strVal))
            {
                return val;
            }
        }

        return null;
    }

    @Override
    public String getValue()
    {
        return strValue;
    }
}
