package com.amazon.avod.media.playback.support;

import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The status for an availability.
 */
public class AvailabilityStatus {
    /**
     * Never null; the constructors reject a null code.
     */
    private final AvailabilityCode mAvailabilityCode;
    private final ThirdPartyProfileName mSupportedProfile;
    /**
     * Integer.MAX_VALUE stands for "no HDCP limit". No range check is made, so any int is kept as
     * given.
     */
    private final int mMaxHdcpLevel;

    /**
     * Creates an {@link AvailabilityStatus} with the given {@link AvailabilityCode}.
     *
     * @param availabilityCode {@link AvailabilityCode} for this availability status.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode) {
        // A missing profile goes through the two-argument overload, so the HDCP level also
        // defaults to Integer.MAX_VALUE.
        this(availabilityCode, (ThirdPartyProfileName) null);
    }

    /**
     * Creates an {@link AvailabilityStatus} with the given {@link AvailabilityCode} and max
     * HDCP level supported.
     *
     * @param availabilityCode {@link AvailabilityCode} for this availability status.
     * @param maxHdcpLevel the max HDCP level supported. Must be {@link Integer#MAX_VALUE} if there
     *                     is no limitation on the HDCP level supported.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode, final int maxHdcpLevel) {
        // Keeps the caller's HDCP level but leaves the profile null, so toString() will not show
        // that level.
        this(availabilityCode, (ThirdPartyProfileName) null, maxHdcpLevel);
    }

    /**
     * Creates an {@link AvailabilityStatus} with the given {@link AvailabilityCode} and
     * {@link ThirdPartyProfileName}, with no limitation on the HDCP level supported.
     *
     * @param availabilityCode {@link AvailabilityCode} for this availability status.
     * @param supportedProfile {@link ThirdPartyProfileName} supported for the stream, may be null.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode, @Nullable final ThirdPartyProfileName supportedProfile) {
        this(availabilityCode, supportedProfile, Integer.MAX_VALUE);
    }

    /**
     * Creates an {@link AvailabilityStatus} with the given {@link AvailabilityCode},
     * {@link ThirdPartyProfileName} and max HDCP level supported.
     *
     * @param availabilityCode {@link AvailabilityCode} for this availability status.
     * @param supportedProfile {@link ThirdPartyProfileName} supported for the stream, may be null.
     * @param maxHdcpLevel the max HDCP level supported. Must be {@link Integer#MAX_VALUE} if there
     *                     is no limitation on the HDCP level supported.
     */
    public AvailabilityStatus(@Nonnull final AvailabilityCode availabilityCode, @Nullable final ThirdPartyProfileName supportedProfile,
            final int maxHdcpLevel) {
        // All other constructors end here, so this is the single place the non-null code rule is
        // enforced.
        mAvailabilityCode = Preconditions.checkNotNull(availabilityCode, "availabilityCode");
        mSupportedProfile = supportedProfile;
        mMaxHdcpLevel = maxHdcpLevel;
    }

    /**
     * Get {@link AvailabilityCode} of this availability status.
     *
     * @return {@link AvailabilityCode}.
     */
    @Nonnull
    public AvailabilityCode getAvailabilityCode() {
        return mAvailabilityCode;
    }

    /**
     * Get the max HDCP level supported for the stream.
     *
     * @return max HDCP level supported. Will be {@link Integer#MAX_VALUE} in case there is no
     *         limitation on the HDCP level supported.
     */
    public int getMaxHdcpLevel() {
        return mMaxHdcpLevel;
    }
    
    /**
     * Get {@link ThirdPartyProfileName} supported for the stream.
     *
     * @return {@link ThirdPartyProfileName}.
     */
    @Nullable
    public ThirdPartyProfileName getSupportedProfile() {
        return mSupportedProfile;
    }

    /**
     * Helper method to see if the {@link AvailabilityCode} is {@link AvailabilityCode#AVAILABLE}.
     *
     * @return true if {@link AvailabilityCode#AVAILABLE}, false otherwise.
     */
    public boolean isAvailable() {
        // Only AVAILABLE counts; every other code, including any partial availability, gives
        // false.
        return mAvailabilityCode == AvailabilityCode.AVAILABLE;
    }

    @Override
    public String toString() {
        // The format is CODE or CODE_PROFILE_HDCP. The HDCP level is written only when a profile
        // is set, so a status built with only a code and level 1 prints as just the code name.
        final StringBuilder status = new StringBuilder();
        status.append(mAvailabilityCode.name());
        if (mSupportedProfile != null) {
            status.append("_");
            status.append(mSupportedProfile.name());
            status.append("_");
            status.append(mMaxHdcpLevel);
        }
        return status.toString();
    }
}
