/*
 * Converts order-action strings to constants and back; each constant stores a string identical to
 * its name for getValue and forValue.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum OrderAction implements NamedEnum
{
    POLL("POLL"),
    ERROR("ERROR"),
    AUTH_AND_POLL("AUTH_AND_POLL"),
    OK("OK");

    private final String strValue;

    private OrderAction(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Scans all four constants: "AUTH_AND_POLL" returns AUTH_AND_POLL, "poll" returns null; null
     * input throws NullPointerException.
     */
    @Nullable
    public static OrderAction forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (OrderAction val : values())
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
