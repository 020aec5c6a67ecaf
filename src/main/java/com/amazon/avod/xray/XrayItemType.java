/*
 * A single-constant enum that pairs XRAY_TRICKPLAY_ITEM with its JSON string "xrayTrickplayItem";
 * getValue gives the string and forValue maps it back.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum XrayItemType implements NamedEnum {
    XRAY_TRICKPLAY_ITEM("xrayTrickplayItem");

    private final String strValue;

    XrayItemType(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static XrayItemType forValue(String value) {
        // Null input throws NullPointerException, and any string other than the exact value
        // returns null.
        Preconditions.checkNotNull(value);

        for (XrayItemType someBabyItem : values()) {
            if (someBabyItem.strValue.equals(value)) {
                return someBabyItem;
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
