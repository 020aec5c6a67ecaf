/*
 * Pairs each error code constant with its string form, so that getValue and forValue convert
 * between the two.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported error types. */
public enum ErrorCode implements NamedEnum {
    NoInterstitialIdMatch ("NoInterstitialIdMatch"),
    NoAssetsFound ("NoAssetsFound");
    
    private final String strValue;
    
    ErrorCode(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Case-sensitive scan; an unknown code returns null rather than throwing, and a null argument
     * throws NullPointerException.
     */
    public static ErrorCode forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final ErrorCode enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
