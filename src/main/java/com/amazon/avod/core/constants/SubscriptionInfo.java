/*
 * Pairs a subscription type with an enrollment status for a title, with one constant per
 * combination used, and exposes each half through the Status and Type helpers. lookup resolves a
 * constant by its exact name and throws rather than returning null.
 */
package com.amazon.avod.core.constants;

import com.google.common.base.Converter;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * User's Subscription Information for a given title
 * - Subscription type
 * - Subscription status
 */
public enum SubscriptionInfo {
    /**
     * The constructor takes status first and then type, the reverse of the order in the constant
     * names.
     */
    PRIME_ENROLLED(Status.ENROLLED, Type.PRIME),
    PRIME_AVAILABLE(Status.AVAILABLE, Type.PRIME),
    THIRD_PARTY_ENROLLED(Status.ENROLLED, Type.THIRD_PARTY),
    THIRD_PARTY_AVAILABLE(Status.AVAILABLE, Type.THIRD_PARTY),
    UNKNOWN_ENROLLED(Status.ENROLLED, Type.UNKNOWN),
    UNKNOWN_AVAILABLE(Status.AVAILABLE, Type.UNKNOWN),
    UNAVAILABLE(Status.UNAVAILABLE, Type.UNAVAILABLE);

    private static final Converter<String, SubscriptionInfo> LOOKUP = Enums.stringConverter(SubscriptionInfo.class);
    public static SubscriptionInfo lookup(final String subscription) {
        // An unknown name makes the Guava converter throw IllegalArgumentException before
        // checkNotNull runs. checkNotNull fires only for a null argument, which the converter
        // passes through as null, and gives a NullPointerException with the name in its message.
        return Preconditions.checkNotNull(LOOKUP.convert(subscription), "Subscription was not found. %s", subscription);
    }

    private SubscriptionInfo(final Status status, final Type type) {
        mType = type;
        mStatus = status;
    }

    @Nonnull
    public Status getStatus() {
        return mStatus;
    }

    @Nonnull
    public Type getType() {
        return mType;
    }

    private final Type mType;
    private final Status mStatus;

    public enum Status {
        ENROLLED,
        AVAILABLE,
        UNAVAILABLE,
        ;

        public boolean isAvailable() {
            return this == AVAILABLE;
        }

        public boolean isEnrolled() {
            return this == ENROLLED;
        }

        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }
    }

    public enum Type {
        PRIME,
        THIRD_PARTY,
        UNKNOWN,
        UNAVAILABLE,
        ;

        public boolean isPrime() {
            return this == PRIME;
        }

        public boolean isThirdParty() {
            return this == THIRD_PARTY;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }
}
