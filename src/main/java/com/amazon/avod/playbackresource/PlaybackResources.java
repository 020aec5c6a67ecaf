/*
 * Immutable bundle of everything extracted for one title: identity, entitlement and rental state,
 * catalog-derived models, subtitles, trickplay URLs, transition timecodes, bookmark, playback
 * URLs, license resources and per-resource errors. The package-private constructor null-checks
 * every reference argument and rejects a negative runtime, so each getter returns a non-null value
 * and callers only need to test Optional presence. Getters hand out the stored objects directly;
 * the collections are Guava immutable types, so callers cannot change them.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.drm.license.widevine.coral.model.WidevineLicenseResource;
import com.amazon.atvplaybackdevice.types.Resource;
import com.amazon.atvplaybackresource.PRSException;
import com.amazon.atvplaybackresource.PlayReadyLicense;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.atvsubtitlepresets.GetPresetsOutput;
import com.amazon.atvtransitiontimecodeservice.SkipElement;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.core.AudioLanguageAsset;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.Subtitle;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.playbackclient.resume.internal.Bookmark;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.xray.XRayFragmentBase;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Holds the resources parsed from a playback resources response.
 */
public class PlaybackResources {

    /**
     * The channel id for live responses, otherwise the rendition's title id.
     */
    @Nonnull private final String mTitleId;
    @Nonnull private final Optional<EntitlementType> mEntitlementType;
    @Nonnull private final Optional<CoverArtTitleModel> mCoverArtTitleModel;
    @Nonnull private final Optional<ContentRestrictionDataModel> mContentRestrictionDataModel;
    @Nonnull private final Optional<ChannelScheduleModel> mChannelSchedule;
    /**
     * When built by PlaybackResourceParser this is always absent, since a response error produces
     * an error-only wrapper instead.
     */
    @Deprecated
    @Nonnull private final Optional<PRSException> mError;
    /**
     * Audio tracks taken from the catalog metadata, not from the playback URLs.
     */
    @Nonnull private final ImmutableList<AudioLanguageAsset> mCatalogAudioTracks;
    @Nonnull private final ImmutableList<Subtitle> mSubtitles;
    /**
     * Built with the forced-narrative flag set, while mSubtitles is built with it cleared; both
     * lists share an element type.
     */
    @Nonnull private final ImmutableList<Subtitle> mForcedNarratives;
    /**
     * A multimap, so one key can map to several URLs.
     */
    @Nonnull private final ImmutableMultimap<String, String> mTrickplayUrls;
    /**
     * Absent when the transition timecode response, or the value within it, was missing.
     */
    @Nonnull private final Optional<Long> mCreditsTimecode;
    @Nonnull private final Optional<Long> mAutoPlayTimerMs;
    @Nonnull private final Optional<ImmutableList<SkipElement>> mSkipElements;
    @Nonnull private final Optional<XRayFragmentBase> mXrayMetadata;
    /**
     * Server resume point; absent when there was no bookmark, no timecode, or a negative timecode.
     */
    @Nonnull private final Optional<Bookmark> mCloudBookmark;
    /**
     * Never negative, which the constructor enforces; 0 when the catalog gave no usable runtime.
     */
    private final long mRuntimeMillis;
    /**
     * Result of the UHD availability check on the returned rendition, taken once at parse time.
     */
    private final boolean mIsUhd;
    /**
     * False when the response carried an ownership error or a rights exception.
     */
    private final boolean mIsEntitled;
    @Nonnull private final Optional<Boolean> mIsRentalClockStarted;
    /**
     * Copied from the selected entitlement as received; no range check is applied here.
     */
    @Nonnull private final Optional<Integer> mRentalTermHoursToPlayback;
    @Nonnull private final Optional<PRSException> mRightsException;
    @Nonnull private final Optional<GetPresetsOutput> mSubtitlePresets;
    @Nonnull private final Optional<CuepointPlaylist> mCuepointPlaylist;
    @Nonnull private final Optional<AudioVideoUrls> mAudioVideoUrls;
    /**
     * License resources are passed through unchanged from the response, and either one may be
     * absent.
     */
    @Nonnull private final Optional<PlayReadyLicense> mPlayReadyLicense;
    @Nonnull private final Optional<WidevineLicenseResource> mWidevineLicenseResource;
    /**
     * The same rendition Optional the parser required to be present, so when built by the parser
     * it is never absent.
     */
    @Nonnull private final Optional<ResponseTitleRendition> mResponseTitleRendition;
    @Nonnull private final Optional<GetSyeUrlResponse> mGetSyeUrlResponse;
    /**
     * An empty map, not absence, when the response listed no per-resource errors.
     */
    @Nonnull private final ImmutableMap<Resource, PRSException> mErrorsByResource;


    /**
     * Arguments are positional, and several neighbours share a type, such as the two subtitle
     * lists, the two Optional<Long> timecodes and the two Optional<PRSException> values, so a swap
     * compiles without warning.
     */
    PlaybackResources(
        @Nonnull final String titleId,
        @Nonnull final Optional<EntitlementType> entitlementType,
        @Nonnull final Optional<CoverArtTitleModel> coverArtTitleModel,
        @Nonnull final Optional<ContentRestrictionDataModel> contentRestrictionDataModel,
        @Nonnull final Optional<ChannelScheduleModel> channelSchedule,
        @Nonnull final Optional<PRSException> error,
        @Nonnull final ImmutableList<AudioLanguageAsset> catalogAudioTracks,
        @Nonnull final ImmutableList<Subtitle> subtitles,
        @Nonnull final ImmutableList<Subtitle> forcedNarratives,
        @Nonnull final ImmutableMultimap<String, String> trickplayUrls,
        @Nonnull final Optional<Long> creditsTimecode,
        @Nonnull final Optional<Long> autoPlayTimerMs,
        @Nonnull final Optional<ImmutableList<SkipElement>> skipElements,
        @Nonnull final Optional<XRayFragmentBase> xrayMetadata,
        @Nonnull final Optional<Bookmark> cloudBookmark,
        @Nonnegative final long runtimeMillis,
        final boolean isUhd,
        final boolean isEntitled,
        @Nonnull final Optional<Boolean> isRentalClockStarted,
        @Nonnull final Optional<Integer> rentalTermHoursToPlayback,
        @Nonnull final Optional<PRSException> rightsException,
        @Nonnull final Optional<GetPresetsOutput> subtitlePresets,
        @Nonnull final Optional<CuepointPlaylist> cuepointPlaylist,
        @Nonnull final Optional<AudioVideoUrls> audioVideoUrls,
        @Nonnull final Optional<PlayReadyLicense> playReadyLicense,
        @Nonnull final Optional<WidevineLicenseResource> widevineLicenseResource,
        @Nonnull final Optional<ResponseTitleRendition> responseTitleRendition,
        @Nonnull final Optional<GetSyeUrlResponse> syeUrls,
        @Nonnull final ImmutableMap<Resource, PRSException> errorsByResource) {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mEntitlementType = Preconditions.checkNotNull(entitlementType, "entitlementType");
        mCoverArtTitleModel = Preconditions.checkNotNull(coverArtTitleModel, "coverArtTitleModel");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel, "contentRestrictionDataModel");
        mChannelSchedule = Preconditions.checkNotNull(channelSchedule, "channelSchedule");
        mError = Preconditions.checkNotNull(error, "error");
        mCatalogAudioTracks = Preconditions.checkNotNull(catalogAudioTracks, "catalogAudioTracks");
        mSubtitles = Preconditions.checkNotNull(subtitles, "subtitles");
        mForcedNarratives = Preconditions.checkNotNull(forcedNarratives, "forcedNarratives");
        mTrickplayUrls = Preconditions.checkNotNull(trickplayUrls, "trickplayUrls");
        mCreditsTimecode = Preconditions.checkNotNull(creditsTimecode, "creditsTimecode");
        mAutoPlayTimerMs = Preconditions.checkNotNull(autoPlayTimerMs, "autoPlayTimerMs");
        mSkipElements = Preconditions.checkNotNull(skipElements, "skipElements");
        mXrayMetadata = Preconditions.checkNotNull(xrayMetadata, "xrayMetadata");
        mCloudBookmark = Preconditions.checkNotNull(cloudBookmark, "cloudBookmark");
        // A non-negative check on the runtime, matching the @Nonnegative annotation; the parser
        // clamps runtime beforehand so that it passes.
        mRuntimeMillis = Preconditions2.checkNonNegative(runtimeMillis, "runtimeMillis");
        // Primitives need no null check.
        mIsUhd = isUhd;
        mIsEntitled = isEntitled;
        mIsRentalClockStarted = Preconditions.checkNotNull(isRentalClockStarted, "isRentalClockStarted");
        mRentalTermHoursToPlayback = Preconditions.checkNotNull(rentalTermHoursToPlayback, "rentalTermHoursToPlayback");
        mRightsException = Preconditions.checkNotNull(rightsException, "rightsException");
        mSubtitlePresets = Preconditions.checkNotNull(subtitlePresets, "subtitlePresets");
        mCuepointPlaylist = Preconditions.checkNotNull(cuepointPlaylist, "cuepointPlaylist");
        mAudioVideoUrls = Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        mPlayReadyLicense = Preconditions.checkNotNull(playReadyLicense, "playReadyLicense");
        mWidevineLicenseResource = Preconditions.checkNotNull(widevineLicenseResource, "widevineLicenseResource");
        mResponseTitleRendition = Preconditions.checkNotNull(responseTitleRendition, "responseTitleRendition");
        mGetSyeUrlResponse = Preconditions.checkNotNull(syeUrls, "syeUrls");
        mErrorsByResource = Preconditions.checkNotNull(errorsByResource, "errorsByResource");
    }

    /**
     * Always a one-element list holding the single title id.
     */
    @Nonnull
    public ImmutableList<String> getAllTitleIds() {
        return ImmutableList.of(mTitleId);
    }

    @Nonnull
    public Optional<AudioVideoUrls> getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Nonnull
    public Optional<Long> getAutoPlayTimerMs() {
        return mAutoPlayTimerMs;
    }

    @Nonnull
    public ImmutableList<AudioLanguageAsset> getCatalogAudioTracks() {
        return mCatalogAudioTracks;
    }

    @Nonnull
    public Optional<ChannelScheduleModel> getChannelSchedule() {
        return mChannelSchedule;
    }

    @Nonnull
    public Optional<Bookmark> getCloudBookmark() {
        return mCloudBookmark;
    }

    @Nonnull
    public Optional<ContentRestrictionDataModel> getContentRestrictionDataModel() {
        return mContentRestrictionDataModel;
    }

    @Nonnull
    public Optional<CoverArtTitleModel> getCoverArtTitleModel() {
        return mCoverArtTitleModel;
    }

    @Nonnull
    public Optional<Long> getCreditsTimecode() {
        return mCreditsTimecode;
    }

    @Nonnull
    public Optional<CuepointPlaylist> getCuepointPlaylist() {
        return mCuepointPlaylist;
    }

    @Nonnull
    public Optional<EntitlementType> getEntitlementType() {
        return mEntitlementType;
    }

    /**
     * Returns the error given at construction; when built by the parser it is always absent.
     */
    @Deprecated
    @Nonnull
    public Optional<PRSException> getError() {
        return mError;
    }

    @Nonnull
    public ImmutableMap<Resource, PRSException> getErrorsByResource() {
        return mErrorsByResource;
    }

    @Nonnull
    public ImmutableList<Subtitle> getForcedNarratives() {
        return mForcedNarratives;
    }

    @Nonnull
    public Optional<PlayReadyLicense> getPlayReadyLicense() {
        return mPlayReadyLicense;
    }

    @Nonnull
    public Optional<Integer> getRentalTermHoursToPlayback() {
        return mRentalTermHoursToPlayback;
    }

    @Nonnull
    public Optional<ResponseTitleRendition> getResponseTitleRendition() {
        return mResponseTitleRendition;
    }

    public Optional<PRSException> getRightsException() {
        return mRightsException;
    }

    /**
     * Milliseconds, at least 0; 0 can also mean the runtime was unknown.
     */
    public long getRuntimeMillis() {
        return mRuntimeMillis;
    }

    @Nonnull
    public Optional<ImmutableList<SkipElement>> getSkipElements() {
        return mSkipElements;
    }

    @Nonnull
    public Optional<GetPresetsOutput> getSubtitlePresets() {
        return mSubtitlePresets;
    }

    @Nonnull
    public ImmutableList<Subtitle> getSubtitles() {
        return mSubtitles;
    }

    @Nonnull
    public Optional<GetSyeUrlResponse> getSyeUrls() {
        return mGetSyeUrlResponse;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public ImmutableMultimap<String, String> getTrickplayUrls() {
        return mTrickplayUrls;
    }

    @Nonnull
    public Optional<WidevineLicenseResource> getWidevineLicenseResource() {
        return mWidevineLicenseResource;
    }

    @Nonnull
    public Optional<XRayFragmentBase> getXrayMetadata() {
        return mXrayMetadata;
    }

    /**
     * True only when the deprecated error field is present; a failed response's error is carried
     * by the wrapper instead.
     */
    @Deprecated
    public boolean hasError() {
        return mError.isPresent();
    }

    /**
     * Computed once by the parser; it does not re-check the error or rights exception held here.
     */
    public boolean isEntitled() {
        return mIsEntitled;
    }

    /**
     * Absent when the entitlement did not report the rental clock state.
     */
    @Nonnull
    public Optional<Boolean> isRentalClockStarted() {
        return mIsRentalClockStarted;
    }

    public boolean isUhd() {
        return mIsUhd;
    }
}
