package com.amazon.avod.identity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum CountryCode {
	/**
	 * United States.
	 */
	US,
	
	/**
	 * United Kingdom.
	 */
	UK,
	
	/**
	 * Japan.
	 */
	JP,
	
	/**
	 * Germany.
	 */
	DE,

	/**
	 * France.
	 */
	FR,

	/**
	 * Italy.
	 */
	IT,

	/**
	 * Spain.
	 */
	ES,

	/**
	 * Canada.
	 */
	CA,

	/**
	 * India.
	 */
	IN,

	/**
	 * China.
	 */
	CN,

	/**
	 * Mexico.
	 */
	MX,

	/**
	 * Brazil.
	 */
	BR,

	/**
	 * Some other country not on the list above.
	 */
	OTHER;

    /**
     * Matching is case-insensitive, and "GB" or "gb" map to UK. A null or unlisted code returns
     * OTHER, and the literal "OTHER" also maps to OTHER.
     */
    @Nonnull
    public static CountryCode fromString(@Nullable String countryCode) {
    	// GB is the ISO 3166-1 code for the United Kingdom, which this enum calls UK
    	countryCode = "GB".equalsIgnoreCase(countryCode) ? "UK" : countryCode;

        for (final CountryCode cc : CountryCode.values()) {
            if (cc.name().equalsIgnoreCase(countryCode)) {
                return cc;
            }
        }
        return OTHER;
    }
}
