package com.amazon.alta.h2shared.models;

import java.util.Arrays;
import java.util.List;

/**
 * The marketplace groups the household service runs in, each known by the marketplace ids that
 * belong to it. {@link #NA} is the default one.
 */
public enum ServiceMarketplace {
    NA("ATVPDKIKX0DER", "ART4WZ8MWBX2Y"),
    UK("A1F83G8C2ARO7P", "A3K6Y4MI8GDYMT", "A2MFUE2XK8ZSSY"),
    DE("A1PA6795UKMFR9"),
    JP("A1VC38T7YXB528", "A15PK738MTQHSO");

    private final List<String> mMarketplaceIds;

    ServiceMarketplace(final String... marketplaceIds) {
        mMarketplaceIds = Arrays.asList(marketplaceIds);
    }

    /**
     * @param marketplaceId an obfuscated marketplace id, e.g. the account's "PFM" attribute
     * @return the group the id belongs to, or {@link #NA} for ids of no known group
     */
    public static ServiceMarketplace getMarketplace(final String marketplaceId) {
        for (final ServiceMarketplace marketplace : values()) {
            if (marketplace.mMarketplaceIds.contains(marketplaceId)) {
                return marketplace;
            }
        }
        return NA;
    }
}
