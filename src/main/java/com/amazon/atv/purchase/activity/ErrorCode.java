/*
 * Maps dotted purchase error-code strings to enum constants and back; each constant keeps its wire
 * string, which getValue returns and forValue matches.
 */
package com.amazon.atv.purchase.activity;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum ErrorCode implements NamedEnum
{
    CDPDuplicatePurchase("CDP.Purchase.DuplicateOrder"),
    CDPGeoCheckFailure("CDP.Purchase.InvalidGeoCreditCard"),
    CDPInternal("CDP.Internal"),
    CDPIncorrectPin("CDP.Purchase.IncorrectPin"),
    CDPNoAddress("CDP.Purchase.InvalidAccountSettings.NoDefaultBillingAddress"),
    CDPNoPaymentInstrument("CDP.Purchase.InvalidAccountSettings.NoDefaultCC"),
    CDPNotBuyable("CDP.Purchase.AsinNotBuyable"),
    CDPNoEmail("CDP.Purchase.InvalidAccountSettings.NoDefaultEmail");

    private final String strValue;

    private ErrorCode(String strValue)
    {
        this.strValue = strValue;
    }

    /**
     * Matches the stored wire string, not the constant name: "CDP.Internal" returns CDPInternal,
     * while "CDPInternal" returns null; null input throws NullPointerException.
     */
    @Nullable
    public static ErrorCode forValue(String strValue)
    {
        Preconditions.checkNotNull(strValue);
        for (ErrorCode val : values())
        {
            if (val.strValue.equals(strValue))
            {
                return val;
            }
        }
        return null;
    }

    /**
     * Returns the dotted string, e.g. CDPNoEmail gives
     * "CDP.Purchase.InvalidAccountSettings.NoDefaultEmail".
     */
    @Override
    public String getValue()
    {
        return strValue;
    }
}
