package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each constant carries the exact lowercase string used in JSON, which getValue returns.
 */
public enum SortOrder implements NamedEnum {
    /**
     * Request that collection items should be provided ordered ascending if supported (e.g. 0->infinity or A->Z)
     */
    ASCENDING("ascending"),
    /**
     * Request that collection items should be provided ordered descending if supported (e.g. infinity->0 or Z->A)
     */
    DESCENDING("descending"),
    /**
     * Request that collection items should be provided default ordering (e.g. collection is already presented in a natural order)
     */
    NONE("none");

    private final String strValue;

    SortOrder(String strValue) {
        this.strValue = strValue;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }

    /**
     * Exact, case-sensitive match: "ascending" gives ASCENDING, "ASCENDING" gives null. A null
     * argument throws.
     */
    @Nullable
    public static SortOrder forValue(@Nonnull String text) {
        Preconditions.checkNotNull(text);
        for (SortOrder val : SortOrder.values()) {
            if (val.strValue.equals(text)) {
                return val;
            }
        }

        return null;
    }
}
