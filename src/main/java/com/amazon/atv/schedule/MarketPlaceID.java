package com.amazon.atv.schedule;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Possible values for marketplaceId
 */
public enum MarketPlaceID implements NamedEnum {
    /**
     * Europe ROE
     */
    ROE_EU("A3K6Y4MI8GDYMT"),

    /**
     * Germany
     */
    DE("A1PA6795UKMFR9"),

    /**
     * Japan
     */
    JP("A1VC38T7YXB528"),

    /**
     * North America ROW
     */
    ROW_NA("ART4WZ8MWBX2Y"),

    /**
     * Europe ROW
     */
    ROW_EU("A2MFUE2XK8ZSSY"),

    /**
     * UK
     */
    GB("A1F83G8C2ARO7P"),

    /**
     * Far East ROW
     */
    ROW_FE("A15PK738MTQHSO"),

    /**
     * US
     */
    US("ATVPDKIKX0DER");

    private final String strValue;

    private MarketPlaceID(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Get the MarketPlaceID identified by the given string value.
     *
     * @param value The string value for which to get the corresponding enum value
     * @return The {@link MarketPlaceID} instance corresponding to the given string value,
     *          or null if no corresponding instance could be found
     */
    public static MarketPlaceID forValue(final String value) {
        // A null argument throws NullPointerException here instead of returning null.
        Preconditions.checkNotNull(value);
        // Linear, case-sensitive scan that compares the stored string, not the constant name. An
        // unknown value returns null, so callers must check the result.
        for (final MarketPlaceID e : MarketPlaceID.values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        // Returns the stored string, which differs from name().
        return strValue;
    }
}
