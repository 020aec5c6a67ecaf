/*
 * Keys for four device attributes, each carried as a string equal to its constant name; getValue
 * emits it and forValue resolves it.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum DeviceParameter implements NamedEnum {
    CLIENT_ID("CLIENT_ID"),
    OPERATING_SYSTEM("OPERATING_SYSTEM"),
    DAI_SUPPORT("DAI_SUPPORT"),
    OPERATING_SYSTEM_VERSION("OPERATING_SYSTEM_VERSION");

    private final String strValue;

    private DeviceParameter(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Matching is exact: "CLIENT_ID" resolves to CLIENT_ID, while "client_id" or "CLIENT_ID " with
     * a trailing space resolve to null. A null argument throws NullPointerException before the
     * scan.
     */
    public static DeviceParameter forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (DeviceParameter t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
