/*
 * Single-constant enum that maps the string "NotAvailable" to NotAvailable and back through
 * forValue and getValue.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum Signature implements NamedEnum
{
    NotAvailable("NotAvailable");

    private final String strValue;

    private Signature(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Returns NotAvailable only for the exact string "NotAvailable"; any other string gives null,
     * and null throws NullPointerException.
     */
    @Nullable
    public static Signature forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (Signature val : values())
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
