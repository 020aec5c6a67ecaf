/*
 * Holds one user's entitlement to a title: the kind of entitlement, when its window opens and
 * optionally closes, whether a rental clock has started, the optional rental hour limits and an
 * optional benefit name. Values are fixed at construction and afterwards only read through
 * getters.
 */
package com.amazon.avod.core.titlemodel;

import com.amazon.atv.playbackauthority.service.EntitlementType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Date;

import javax.annotation.Nonnull;

public class UserEntitlementMetadata {

    private final boolean mIsRentalClockStarted;
    private final Date mWindowStart;
    private final Optional<Date> mWindowEnd;
    private final EntitlementType mEntitlementType;
    private final Optional<Integer> mRentalTermHoursToStart;
    private final Optional<Integer> mRentalTermHoursToPlayback;
    private final Optional<String> mBenefitName;

    /**
     * Every argument is checked for null. The boolean is boxed for that check, so only the object
     * arguments can cause a NullPointerException. A missing window end, rental term or benefit
     * name is passed as an absent Optional, not as null.
     */
    public UserEntitlementMetadata(@Nonnull final boolean isRentalClockStarted,
                                   @Nonnull final Date windowStart,
                                   @Nonnull final Optional<Date> windowEnd,
                                   @Nonnull final EntitlementType entitlementType,
                                   @Nonnull final Optional<Integer> rentalTermHoursToStart,
                                   @Nonnull final Optional<Integer> rentalTermHoursToPlayback,
                                   @Nonnull final Optional<String> benefitName) {

        this.mIsRentalClockStarted = Preconditions.checkNotNull(isRentalClockStarted, "isRentalClockStarted");
        this.mWindowStart = Preconditions.checkNotNull(windowStart, "windowStart");
        this.mWindowEnd = Preconditions.checkNotNull(windowEnd, "windowEnd");
        this.mEntitlementType = Preconditions.checkNotNull(entitlementType, "entitlementType");
        this.mRentalTermHoursToStart = Preconditions.checkNotNull(rentalTermHoursToStart, "rentalTermHoursToStart");
        this.mRentalTermHoursToPlayback = Preconditions.checkNotNull(rentalTermHoursToPlayback, "rentalTermHoursToPlayback");
        this.mBenefitName = Preconditions.checkNotNull(benefitName, "benefitName");
    }

    @Nonnull
    public Optional<String> getBenefitName() {
        return this.mBenefitName;
    }

    @Nonnull
    public EntitlementType getEntitlementType() {
        return this.mEntitlementType;
    }

    @Nonnull
    public Optional<Integer> getRentalTermHoursToPlayback() {
        return this.mRentalTermHoursToPlayback;
    }

    @Nonnull
    public Optional<Integer> getRentalTermHoursToStart() {
        return this.mRentalTermHoursToStart;
    }

    @Nonnull
    public Optional<Date> getWindowEnd() {
        return this.mWindowEnd;
    }

    /**
     * Hands out a fresh Date with the same millisecond value, so a caller that changes the
     * returned Date leaves the stored start unchanged.
     */
    @Nonnull
    public Date getWindowStart() {
        return new Date(this.mWindowStart.getTime());
    }

    public boolean isRentalClockStarted() {
        return this.mIsRentalClockStarted;
    }
}
