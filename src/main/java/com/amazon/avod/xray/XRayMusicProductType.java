/*
 * Lists the product kinds in X-Ray music, pairs each with the exact string used for it in data,
 * and maps such a string back to its constant.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enumeration of product types in X-Ray music, e.g., track or album
 */
public enum XRayMusicProductType implements NamedEnum
{
    ALBUM("Album"),
    TRACK("Track");

    private final String strValue;

    private XRayMusicProductType(@Nonnull final String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Scans the constants in declaration order for a case-sensitive exact match: "Track" gives
     * TRACK, while "track" or any unknown string gives null; a null argument throws
     * NullPointerException.
     */
    public static XRayMusicProductType forValue(@Nonnull final String str)
    {
        Preconditions.checkNotNull(str);
        XRayMusicProductType returnVal = null;
        XRayMusicProductType[] values = XRayMusicProductType.values();
        for(XRayMusicProductType thisValue : values)
        {
            if(thisValue.strValue.equals(str))
            {
                returnVal = thisValue;
                break;
            }
        }
        return returnVal;
    }

    public String getValue()
    {
        return strValue;
    }
}
