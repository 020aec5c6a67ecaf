package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * The type of the client.
 */
public enum ClientType implements NamedEnum {

    /** DEVICE */
    DEVICE("device"),

    /** WEBSITE */
    WEBSITE("website");

    /** The corresponding string value (lower cased). */
    private final String strValue;

    /**
     * Constructs a ClientType enum with the given string value.
     * @param strValue value of the enum.
     */
    private ClientType(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Converts the given string into ClientType enum.
     * @param value string value.
     * @return the corresponding enum or null if no match.
     */
    public static ClientType forValue(final String value) {
        // A null value throws NullPointerException. Matching is exact and case-sensitive, so
        // "Device" or any unknown string returns null.
        Preconditions.checkNotNull(value);
        for (final ClientType instance : ClientType.values()) {
            if (instance.strValue.equals(value)) {
                return instance;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        // Returns the lowercase wire string, for example "website" for WEBSITE.
        return strValue;
    }
}
