package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum TitleState implements NamedEnum {
    DISABLED ("DISABLED"),
    PLAYED_SINCE_LAST_REFRESH ("PLAYED_SINCE_LAST_REFRESH"),
    NO_LICENSE ("NO_LICENSE"),
    INVALID_LICENSE ("INVALID_LICENSE"),
    READY_TO_PLAY ("READY_TO_PLAY");

    private final String strValue;

    private TitleState(final String value) {
        strValue = value;
    }

    /**
     * Returns the {@link TitleState} which {@link #getValue()} equals to
     * the parameter {@code value}, {@code null} otherwise.
     *
     * @param value The string representing an {@link TitleState}.
     * @return The corresponding {@link TitleState} or {@code null} if there's no such.
     * @throws NullPointerException if value is {@code null}.
     */
    public static TitleState forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (TitleState titleState : TitleState.values()) {
            if (titleState.strValue.equals(value)) {
                return titleState;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
