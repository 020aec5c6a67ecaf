package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ResponseStatusType implements NamedEnum {
    SUCCESS("SUCCESS"),
    FAILURE("FAILURE");

    private final String strValue;

    private ResponseStatusType(final String value) {
        strValue = value;
    }

    /**
     * Returns the {@link ResponseStatusType} which {@link #getValue()} equals to
     * the parameter {@code value}, {@code null} otherwise.
     *
     * @param value The string representing an {@link ResponseStatusType}.
     * @return The corresponding {@link ResponseStatusType} or {@code null} if there's no such.
     * @throws NullPointerException if value is {@code null}.
     */
    public static ResponseStatusType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (ResponseStatusType responseStatusType : ResponseStatusType.values()) {
            if (responseStatusType.strValue.equals(value)) {
                return responseStatusType;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
