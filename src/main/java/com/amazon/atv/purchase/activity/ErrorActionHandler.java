/*
 * Maps the error-action strings of a purchase response to enum constants and back; each constant
 * stores its wire string, which getValue returns and forValue matches exactly.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum ErrorActionHandler implements NamedEnum
{
    MSG("MSG"),
    ADD_PAYMENT_INSTRUMENT("ADD_PAYMENT_INSTRUMENT"),
    SELECT_PAYMENT_INSTRUMENT("SELECT_PAYMENT_INSTRUMENT"),
    CHANGE_PAYMENT_INSTRUMENT("CHANGE_PAYMENT_INSTRUMENT");

    private final String strValue;

    private ErrorActionHandler(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Linear, case-sensitive scan: "MSG" yields MSG, "msg" yields null, and a null argument throws
     * NullPointerException.
     */
    @Nullable
    public static ErrorActionHandler forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (ErrorActionHandler val : values())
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
