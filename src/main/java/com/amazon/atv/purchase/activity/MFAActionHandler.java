/*
 * Converts between the two MFA action strings and their enum constants; each constant's wire
 * string equals its name, so getValue returns the name text.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum MFAActionHandler implements NamedEnum
{
    IN_APP("IN_APP"),
    OUT_OF_BAND("OUT_OF_BAND");

    private final String strValue;

    private MFAActionHandler(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Exact, case-sensitive match over both constants; any other string returns null, and null
     * throws NullPointerException.
     */
    @Nullable
    public static MFAActionHandler forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (MFAActionHandler val : values())
        {
            if (val.strValue.equals(strValue))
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
