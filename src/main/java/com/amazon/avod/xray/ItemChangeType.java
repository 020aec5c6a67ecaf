/*
 * Names the two kinds of item change and pairs each with its exact JSON string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum ItemChangeType implements NamedEnum {
    ADD_ITEM ("AddItem"),
    REMOVE_ITEM ("RemoveItem"),
    ;

    private final String strValue;

    private ItemChangeType(@Nonnull String strValue) {
        this.strValue = strValue;
    }

    /**
     * Linear, case-sensitive lookup: "AddItem" returns ADD_ITEM, any other spelling returns null,
     * and a null argument throws.
     */
    @Nullable
    public static ItemChangeType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (ItemChangeType foundValue : values()) {
            if (foundValue.strValue.equals(value)) {
                return foundValue;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
