/*
 * Pairs each consumption type constant with the string it is written as; for DenaliBackfill, that
 * string differs from the constant name.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the consumption types supported. */
public enum ConsumptionType implements NamedEnum {
    Streaming ("Streaming"),
    /**
     * Written as "denali_backfill": forValue("denali_backfill") returns this constant, while
     * forValue("DenaliBackfill") returns null.
     */
    DenaliBackfill ("denali_backfill"),
    Download ("Download");

    private final String strValue;
    
    ConsumptionType(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Unmatched strings give null.
     */
    public static ConsumptionType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final ConsumptionType enm : values()) {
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
