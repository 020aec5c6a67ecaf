/*
 * Lists the two persistence kinds of a PlayReady license, pairs each with the exact string used
 * for it in JSON, and maps a string back to its constant.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Possible persistence states for a PlayReady license.
 *
 */
public enum PlayReadyLicensePersistence implements NamedEnum {
    PERSISTENT("Persistent"),
    NON_PERSISTENT("Non-persistent");

    private final String strValue;

    @SuppressWarnings("unused")
    private PlayReadyLicensePersistence(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Matches the JSON strings case-sensitively, so "Non-persistent" gives NON_PERSISTENT; any
     * other string returns null, and a null argument throws.
     */
    public static PlayReadyLicensePersistence forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (PlayReadyLicensePersistence obj : PlayReadyLicensePersistence.values()) {
            if (obj.strValue.equals(value)) {
                return obj;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
