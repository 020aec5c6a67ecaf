/*
 * Enumerates download entitlement types, each with a persistence name that is stored and also
 * reported as its metric string. Type strings parsed from detail page ATF responses map onto these
 * constants through a fixed table. The two lookups differ in strictness: an unknown ATF string
 * throws DownloadActionException, while an unknown persistence name falls back to PURCHASE with an
 * error log.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum UserDownloadType implements MetricParameter {
    PURCHASE("Purchase"),
    RENTAL("Rental"),
    PRIME("Prime"),
    FREE("Free"),
    THIRD_PARTY_SUBSCRIPTION("3PSub"),
    AMAZON_FOR_KIDS("A4K");

    /* Mappings for ATF Response Parsed Download Action Types */
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_PURCHASE = "PURCHASE";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_RENTAL = "RENTAL";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_PRIME_SUBSCRIPTION = "PRIME_SUBSCRIPTION";
    private static final String DETAIL_PAGE_ATF_PARSED_OFFER_TYPE_FREE = "FREE";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_THIRD_PARTY_SUBSCRIPTION = "THIRD_PARTY_SUBSCRIPTION";
    private static final String DETAIL_PAGE_ATF_PARSED_TYPE_AMAZON_FOR_KIDS = "A4K_SUBSCRIPTION";

    /**
     * Keys are matched exactly, with case. "PRIME_SUBSCRIPTION" maps to PRIME, while "Prime" (a
     * persistence name) is not a key and makes the ATF lookup throw.
     */
    private static final ImmutableMap<String, UserDownloadType> DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING =
        ImmutableMap.<String, UserDownloadType>builder()
                .put(DETAIL_PAGE_ATF_PARSED_TYPE_PURCHASE, PURCHASE)
                .put(DETAIL_PAGE_ATF_PARSED_TYPE_RENTAL, RENTAL)
                .put(DETAIL_PAGE_ATF_PARSED_TYPE_PRIME_SUBSCRIPTION, PRIME)
                .put(DETAIL_PAGE_ATF_PARSED_OFFER_TYPE_FREE, FREE)
                .put(DETAIL_PAGE_ATF_PARSED_TYPE_THIRD_PARTY_SUBSCRIPTION, THIRD_PARTY_SUBSCRIPTION)
                .put(DETAIL_PAGE_ATF_PARSED_TYPE_AMAZON_FOR_KIDS, AMAZON_FOR_KIDS)
                .build();

    /**
     * Used for storage and, through toReportableString, for metrics; renaming a value changes
     * both.
     */
    private final String mPersistenceName;

    private UserDownloadType(final String persistenceName) {
        mPersistenceName = Preconditions.checkNotNull(persistenceName, "persistenceName");
    }

    @Nonnull
    public static UserDownloadType fromDetailPageATFServiceResponse(@Nonnull final String type)
            throws DownloadActionException {
        Preconditions.checkNotNull(type, "type");
        // Checked before get(), because ImmutableMap.get returns null for a missing key and this
        // method promises a non-null result.
        if (!DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.containsKey(type)) {
            throw new DownloadActionException("Requested UserDownloadType does not match any known types");
        }
        return DETAIL_PAGE_ATF_PARSED_TYPE_MAPPING.get(type);
    }

    /**
     * Get the {@link UserDownloadType} corresponding to a persistenceName. Returns
     * {@link UserDownloadType#PURCHASE} if none are found and log an error.
     */
    @Nonnull
    public static UserDownloadType fromPersistenceName(@Nonnull final String persistenceName) {
        Preconditions.checkNotNull(persistenceName, "persistenceName");

        // Unlike UserDownloadState, this comparison keeps case: "3PSub" gives
        // THIRD_PARTY_SUBSCRIPTION, but "3psub" gives the PURCHASE fallback.
        for (final UserDownloadType status : UserDownloadType.values()) {
            if (status.getPersistenceName().equals(persistenceName)) {
                return status;
            }
        }

        // An unrecognised stored name is read as a purchase, with only an error log.
        final UserDownloadType fallbackValue = UserDownloadType.PURCHASE;
        DLog.errorf("DownloadStatus corresponding to persistenceName %s was not found returning %s", persistenceName, fallbackValue);
        return fallbackValue;
    }

    /**
     * This and the following checks compare identity, so a null type returns false instead of
     * throwing.
     */
    public static boolean is3PSub(@Nullable final UserDownloadType downloadType) {
        return downloadType == THIRD_PARTY_SUBSCRIPTION;
    }

    public static boolean isAmazonForKids(@Nullable final UserDownloadType downloadType) {
        return downloadType == AMAZON_FOR_KIDS;
    }

    public static boolean isFree(@Nullable final UserDownloadType downloadType) {
        return downloadType == FREE;
    }

    public static boolean isPrime(@Nullable final UserDownloadType downloadType) {
        return downloadType == PRIME;
    }

    public static boolean isPurchase(@Nullable final UserDownloadType downloadType) {
        return downloadType == PURCHASE;
    }

    public static boolean isRental(@Nullable final UserDownloadType downloadType) {
        return downloadType == RENTAL;
    }

    @Nonnull
    public String getPersistenceName() {
        return mPersistenceName;
    }

    /**
     * Metrics report the persistence name, so metric values match the stored names.
     */
    @Override
    @Nonnull
    public String toReportableString() {
        return getPersistenceName();
    }
}
