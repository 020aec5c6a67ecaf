/*
 * Pairs each X-Ray playback mode with its lowercase string form and resolves such a string back to
 * a constant.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum XRayPlaybackMode implements NamedEnum
{
    PLAYBACK("playback"),
    COMPANION("companion");

    private final String strValue;

    private XRayPlaybackMode(@Nonnull final String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Matches exactly and case-sensitively, so "companion" gives COMPANION but "Companion" gives
     * null; a null argument throws NullPointerException.
     */
    public static XRayPlaybackMode forValue(@Nonnull final String str)
    {
        Preconditions.checkNotNull(str);
        XRayPlaybackMode returnVal = null;
        XRayPlaybackMode[] values = XRayPlaybackMode.values();
        for(XRayPlaybackMode thisValue : values)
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
