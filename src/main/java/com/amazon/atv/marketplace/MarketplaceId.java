package com.amazon.atv.marketplace;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The id assigned to the individual Amazon marketplaces.
 */
public enum MarketplaceId implements NamedEnum {
    DE("A1PA6795UKMFR9"),
    ROE_DEVO("A1MJEQWJOUEPEQ"),   // DEVO only
    ROW_EU_DEVO("A1D7Z662KHSYZY"),   // DEVO only
    UK("A1F83G8C2ARO7P"),
    JP("A1VC38T7YXB528"),
    ROW_NA("ART4WZ8MWBX2Y"),
    ROW_NA_DEVO("A3U49GLEJ1PS4Y"),   // DEVO only
    ROE("A3K6Y4MI8GDYMT"),
    ROW_EU("A2MFUE2XK8ZSSY"),
    ROW_FE("A15PK738MTQHSO"),
    ROW_FE_DEVO("A9QSUUOYRWVOG"),   // DEVO only
    US("ATVPDKIKX0DER");

    private MarketplaceId(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Reverse lookup: returns the enumeration value whose literal value matches the given one, or
     * null if there is none.
     */
    @Nullable
    public static MarketplaceId forValue(@Nonnull final String value) {
        // Null input fails fast with NullPointerException. The lookup is a linear, case-sensitive
        // scan of all constants and returns null for any unknown id.
        Preconditions.checkNotNull(value);
        for (final MarketplaceId e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    @Nonnull
    private final String strValue;

    @Override
    @Nonnull
    public String getValue() {
        // This is the same string that forValue matches, so forValue(id.getValue()) returns id.
        return strValue;
    }
}
