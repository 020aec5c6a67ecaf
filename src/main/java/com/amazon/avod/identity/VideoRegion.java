package com.amazon.avod.identity;

import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents the video region of the account.
 */
@Immutable
public class VideoRegion implements Serializable {

    /**
     * Not retrieved error types
     */
    @SuppressWarnings("MutableStaticState") // The static fields will not be mutated
    public static final VideoRegionInfo NOT_RETRIEVED = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED);
    /**
     * Shared instances, one per not-retrieved reason, so every lookup of a reason hands back the
     * same VideoRegionInfo object.
     */
    @SuppressWarnings("MutableStaticState") // The static fields will not be mutated
    public static final VideoRegionInfo NOT_RETRIEVED_SE = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED_SE);
    @SuppressWarnings("MutableStaticState") // The static fields will not be mutated
    public static final VideoRegionInfo NOT_RETRIEVED_UHE = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED_UHE);
    @SuppressWarnings("MutableStaticState") // The static fields will not be mutated
    public static final VideoRegionInfo NOT_RETRIEVED_MATE = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED_MATE);
    @SuppressWarnings("MutableStaticState") // The static fields will not be mutated
    public static final VideoRegionInfo NOT_RETRIEVED_STE = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED_STE);

    /**
     * The VideoCountryOfRecord
     */
    @Nonnull
    private final String mVideoCountryOfRecordString;

    /**
     * The VideoCountryOfRecord
     */
    @Nonnull
    private final CountryCode mVideoCountryOfRecord;

    /**
     * The AVMarketPlace
     */
    @Nonnull
    private final String mAvMarketplace;

    /**
     * The CurrentCountry, this represents the current physical country for the customer
     */
    @Nonnull
    private final String mCurrentCountry;

    /**
     * The HomeRegion
     */
    @Nullable
    private final String mHomeRegion;
    
    /**
     *  Whether the region has prime video benefit
     */
    private final boolean mHasPrimeVideoBenefit;

    /**
     * Instantiates a new video region.
     *
     * @param videoCountryOfRecord
     *            The video country of record.
     * @param avMarketplace
     *            The avMarketPlace.
     * @param currentCountry
     *            The current country of physical location
     * @param homeRegion
     *            The home region
     * @param hasPrimeVideoBenefit
     *            The value of hasPrimeVideoBenefit field in AppStartUpConfig response
     */
    public VideoRegion(@Nonnull final String videoCountryOfRecord,
                       @Nonnull final String avMarketplace,
                       @Nonnull final String currentCountry,
                       @Nullable final String homeRegion,
                       boolean hasPrimeVideoBenefit) {
        // The raw string is kept next to the parsed code because equals and hashCode compare the
        // string, not the CountryCode.
        mVideoCountryOfRecordString = Preconditions.checkNotNull(videoCountryOfRecord, "videoCountryOfRecord");
        mVideoCountryOfRecord = CountryCode.fromString(videoCountryOfRecord);
        mAvMarketplace = Preconditions.checkNotNull(avMarketplace, "avMarketplace");
        mCurrentCountry = Preconditions.checkNotNull(currentCountry, "currentCountry");
        // May be null; equals and hashCode treat two null home regions as equal.
        mHomeRegion = homeRegion;
        mHasPrimeVideoBenefit = hasPrimeVideoBenefit;
    }

    /**
     * Given a AppStartupConfigResponse object, returns the VideoRegionInfo
     * 
     * @param appStartupConfigResponse
     *            AppStartupConfigResponse object
     * @return VideoRegionInfo Object containing either the corresponding VideoRegion or VideoRegionError
     */
    @Nonnull
    public static VideoRegionInfo create(@Nullable final AppStartupConfigResponse appStartupConfigResponse) {
        // A missing response gets the shared NOT_RETRIEVED instance rather than a new object.
        if (appStartupConfigResponse == null) {
            return NOT_RETRIEVED;
        } else if ((appStartupConfigResponse.videoCountryOfRecord == null) && (appStartupConfigResponse.avMarketplace == null)) {
            // This must be checked before the single-field branches; otherwise a response missing
            // both would be reported as missing only the marketplace.
            return new VideoRegionInfo(VideoRegionError.MISSING_VCR_AND_AV_MARKETPLACE);
        } else if (appStartupConfigResponse.avMarketplace == null) {
            return new VideoRegionInfo(VideoRegionError.MISSING_AV_MARKETPLACE);
        } else if (appStartupConfigResponse.videoCountryOfRecord == null) {
            return new VideoRegionInfo(VideoRegionError.MISSING_VCR);
        } else {
            // currentCountry is not screened above. If it is null, the constructor's check throws
            // NullPointerException out of create instead of returning an error info.
            return new VideoRegionInfo(new VideoRegion(appStartupConfigResponse.videoCountryOfRecord,
                    appStartupConfigResponse.avMarketplace, appStartupConfigResponse.currentCountry,
                    appStartupConfigResponse.homeRegion,
                    appStartupConfigResponse.hasPrimeVideoBenefit));
        }
    }

    /**
     * hasPrimeVideoBenefit is left out, so two regions that differ only in that flag are equal.
     * The parsed CountryCode is also left out, because it derives from the compared string.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof VideoRegion)) {
            return false;
        } else {
            final VideoRegion other = (VideoRegion) obj;
            return Objects.equal(mAvMarketplace, other.mAvMarketplace)
                    && Objects.equal(mVideoCountryOfRecordString, other.mVideoCountryOfRecordString)
                    && Objects.equal(mCurrentCountry, other.mCurrentCountry)
                    && Objects.equal(mHomeRegion, other.mHomeRegion);
        }
    }

    /**
     * Gets the AV marketplace.
     *
     * @return the AV Marketplace
     */
    @Nonnull
    public String getAvMarketplace() {
        return mAvMarketplace;
    }

    /**
     * Gets the current country.
     *
     * @return the current country
     */
    @Nonnull
    public String getCurrentCountry() {
        return mCurrentCountry;
    }

    /**
     * Gets the home region.
     *
     * @return the home region
     */
    @Nullable
    public String getHomeRegion() {
        return mHomeRegion;
    }

    /**
     * Gets the video country of record.
     * 
     * @return the video country of record enum
     */
    @Nonnull
    public CountryCode getVideoCountryOfRecord() {
        return mVideoCountryOfRecord;
    }

    /**
     * Gets the video country of record String.
     * 
     * @return the video country of record
     */
    @Nonnull
    public String getVideoCountryOfRecordString() {
        return mVideoCountryOfRecordString;
    }

    /**
     * Gets hasPrimeVideoBenefit.
     *
     * @return the hasPrimeVideoBenefit
     */
    public boolean hasPrimeVideoBenefit() {
        return mHasPrimeVideoBenefit;
    }

    /**
     * Uses the same four fields as equals. Change both together or equal objects may hash
     * differently.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(mAvMarketplace, mVideoCountryOfRecordString, mCurrentCountry, mHomeRegion);
    }

    /**
     * Prints the parsed country code rather than the raw string, and omits the benefit flag.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("vcr", mVideoCountryOfRecord)
                .add("avMarketplace", mAvMarketplace)
                .add("currentCountry", mCurrentCountry)
                .add("homeRegion", mHomeRegion)
                .toString();
    }
    
    /**
     * Holds either the retrieved VideoRegion object retrieved or the reason why it was not retrieved
     * Immutable
     */
    @Immutable
    public static class VideoRegionInfo implements Serializable {

        /**
         * This holds an enum value of the cause of the absence of the VideoRegion object
         */
        public final Optional<VideoRegionError> absenceReason;

        /**
         * This holds a VideoRegion object
         */
        public final Optional<VideoRegion> videoRegion;

        /**
         * Constructor that creates a instance with a absenceReason
         * 
         * @param videoRegionStatus
         *            The reason the video region is absent
         */
        VideoRegionInfo(@Nonnull final VideoRegionError videoRegionStatus) {
            // Exactly one of absenceReason and videoRegion is present in every instance. Both
            // constructors are package-private, so only this package can build one.
            absenceReason = Optional.of(Preconditions.checkNotNull(videoRegionStatus, "videoRegionStatus"));
            videoRegion = Optional.absent();
        }

        /**
         * Constructor that creates an instance with a VideoRegion object
         * 
         * @param videoRegion
         *            The VideoRegion Object that was retrieved
         */
        VideoRegionInfo(@Nonnull final VideoRegion videoRegion) {
            absenceReason = Optional.absent();
            this.videoRegion = Optional.of(Preconditions.checkNotNull(videoRegion, "videoRegion"));
        }

        @Override
        public String toString() {
            // Relies on the one-present invariant; calling get() on an absent Optional would
            // throw.
            return videoRegion.isPresent() ? videoRegion.get().toString() : absenceReason.get().toString();
        }
    }
}
