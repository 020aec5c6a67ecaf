package com.amazon.avod.core;

/**
 * Immutable holder with no validation: values are stored as given. The units differ: remaining
 * time is in seconds, the period in milliseconds. For example, two hours is 7200 for the first and
 * 7,200,000 for the second.
 */
public class LicenseExpirationInfo {

    private final boolean mIsPlaybackStarted;
    private final long mLicenseRemainingSeconds;
    private final long mLicensePeriodInMillis;

    /**
     * @param startedPlayback If true, then playback has already started with this license
     * @param licenseRemainingPlayTimeSeconds The remaining play time of this content
     * @param licensePeriodInMillis The total play time period for this license
     */
    public LicenseExpirationInfo(final boolean startedPlayback,
                                 final long licenseRemainingPlayTimeSeconds,
                                 final long licensePeriodInMillis) {
        mIsPlaybackStarted = startedPlayback;
        mLicenseRemainingSeconds = licenseRemainingPlayTimeSeconds;
        mLicensePeriodInMillis = licensePeriodInMillis;
    }

    /**
     * @return The total play time period for this license.
     */
    public long getLicensePeriodInMillis() {
        return mLicensePeriodInMillis;
    }

    /**
     * @return The remaining play time of this content.
     */
    public long getLicenseRemainingSeconds() {
        return mLicenseRemainingSeconds;
    }

    /**
     * @return True if playback has already started with the license.
     */
    public boolean isPlaybackStarted() {
        return mIsPlaybackStarted;
    }

}
