/*
 * Maps the status strings "SUCCESS" and "ERROR" to enum constants and back; each constant holds
 * its string for getValue and for forValue's matching.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum StatusCode implements NamedEnum
{
    SUCCESS("SUCCESS"),
    ERROR("ERROR");

    private final String strValue;

    private StatusCode(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Case-sensitive scan: "success" returns null rather than SUCCESS, and a null argument throws
     * NullPointerException.
     */
    @Nullable
    public static StatusCode forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (StatusCode val : values())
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
