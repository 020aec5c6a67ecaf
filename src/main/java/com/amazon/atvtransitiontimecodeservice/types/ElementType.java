package com.amazon.atvtransitiontimecodeservice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Type of element
 */
public enum ElementType implements NamedEnum {
    INTRO("INTRO"),

    RECAP("RECAP");

    /**
     * Helper method that returns an {@link ElementType} instance from a string value
     * May return null if string value does not match any Enum values.
     */
    public static ElementType forValue(final String value) {
        // A null value throws here instead of returning null, so null comes back only for a
        // non-null string that matches nothing.
        Preconditions.checkNotNull(value);

        for (final ElementType elementType : ElementType.values()) {
            // Matching is exact and case-sensitive, so "intro" returns null.
            if (elementType.strValue.equals(value)) {
                return elementType;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    private final String strValue;

    private ElementType(final String strValue) {
        this.strValue = strValue;
    }
}
