/*
 * Maps each content trait constant to the string used for it in JSON, and back again.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum ContentTrait implements NamedEnum {
    CUSTOMER_LOCATION_DEPENDENT("customerLocationDependent");

    private final String strValue;
    private ContentTrait(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static ContentTrait forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for(ContentTrait curVal : values()) {
            if (curVal.strValue.equals(value)) {
                return curVal;
            }
        }
        return null;
    }

    public String getValue(){
        return this.strValue;
    }
}
