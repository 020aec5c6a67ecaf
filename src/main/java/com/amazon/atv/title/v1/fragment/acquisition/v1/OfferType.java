/*
 * Lists the three offer kinds and maps each to the exact string used for it in JSON.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum OfferType implements NamedEnum
{
    SUBSCRIPTION("SUBSCRIPTION"),
    RENTAL("RENTAL"),
    PURCHASE("PURCHASE");
    
    private final String strValue;
    
    private OfferType(final String value){
        this.strValue = value;
    }

    @Nullable
    public static OfferType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);

        for (final OfferType enumValue : OfferType.values()) {
            if (enumValue.strValue.equals(value)) {
                return enumValue;
            }
        }

        return null;
    }
    @Override
    public String getValue(){
        return this.strValue;
    }
}
