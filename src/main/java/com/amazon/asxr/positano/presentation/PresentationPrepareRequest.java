/*
 * Immutable value object holding what is needed to prepare playback of one title: its asin, URL
 * type, start timecode, user, audio format and preference, download and live audio settings,
 * renderer scheme and embedded flag. Instances are made through the nested Builder, which starts
 * from either an asin or optional playback resources. Builder.build() replaces the asin with the
 * resources' title id when resources are present and enforces the download-track rule. The
 * constructor then null-checks the required values, so a missing URL type, user, audio format or
 * audio preference fails at build time. Several getters derive values from the playback resources
 * and fall back to absent or zero when there are none.
 */
package com.amazon.asxr.positano.presentation;

import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.liveschedule.ChannelScheduleModel;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.google.common.base.Optional;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import static com.amazon.avod.playback.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Every field is final and set once in the private constructor, and within this class only
 * Builder.build() calls that constructor.
 */
@Immutable
public class PresentationPrepareRequest {
    /**
     * When the request is built from playback resources, this holds their title id rather than the
     * asin given to the builder.
     */
    private final String mAsin;
    /**
     * Absent when the builder came from forAsin or from forPlaybackResources(null); the derived
     * getters then fall back to absent or zero.
     */
    private final Optional<PlaybackResources> mPlaybackResources;
    private final UrlType mUrlType;
    private final long mTimecode;
    private final boolean mIsDownload;
    private final User mUser;
    private final AudioFormat mAudioFormat;
    private final AudioTrackPreference mAudioPreference;
    private final Optional<String> mUserWatchSessionId;
    private final Optional<String> mLiveAudioLanguage;
    /**
     * Null is allowed only when mIsDownload is false, because build() rejects a download that has
     * no track list.
     */
    private final List<AudioTrackMetadata> mDownloadAudioTracks;
    private final RendererSchemeType mRendererSchemeType;
    private final boolean mIsEmbedded;

    /**
     * It repeats the builder's null checks, so a required value the caller never set (URL type,
     * user, audio format, audio preference) fails here with a NullPointerException naming the
     * field. Download tracks and renderer scheme type may stay null.
     */
    private PresentationPrepareRequest(
            @Nonnull final String asin,
            @Nonnull final Optional<PlaybackResources> playbackResources,
            @Nonnull final UrlType urlType,
            final long timecode,
            final boolean isDownload,
            @Nonnull final User user,
            @Nonnull final AudioFormat audioFormat,
            @Nonnull final AudioTrackPreference audioPreference,
            @Nonnull final Optional<String> userWatchSessionId,
            @Nonnull final Optional<String> liveAudioLanguage,
            @Nullable final List<AudioTrackMetadata> downloadAudioTracks,
            @Nullable final RendererSchemeType rendererSchemeType,
            final boolean isEmbedded) {
        this.mAsin = checkNotNull(asin, "asin");
        this.mPlaybackResources = checkNotNull(playbackResources, "playbackResources");
        this.mUrlType = checkNotNull(urlType, "urlType");
        // Negative timecodes are refused here as well as in Builder.setTimecode; the builder's
        // default of 0 passes.
        this.mTimecode = checkNonNegative(timecode, "timecode must be non-negative");
        this.mIsDownload = isDownload;
        this.mUser = checkNotNull(user, "user");
        this.mAudioFormat = checkNotNull(audioFormat, "audioFormat");
        this.mAudioPreference = checkNotNull(audioPreference, "audioPreference");
        this.mUserWatchSessionId = checkNotNull(userWatchSessionId, "userWatchSessionId");
        this.mLiveAudioLanguage = checkNotNull(liveAudioLanguage, "liveAudioLanguage");
        this.mDownloadAudioTracks = downloadAudioTracks;
        this.mRendererSchemeType = rendererSchemeType;
        this.mIsEmbedded = isEmbedded;
    }

    @Nonnull
    public String getAsin() {
        return this.mAsin;
    }

    @Nonnull
    public AudioFormat getAudioFormat() {
        return this.mAudioFormat;
    }

    @Nonnull
    public AudioTrackPreference getAudioTrackPreference() {
        return this.mAudioPreference;
    }

    /**
     * Absent when no playback resources were given; otherwise it returns whatever the resources
     * report, which may itself be absent.
     */
    @Nonnull
    public Optional<ChannelScheduleModel> getChannelSchedule() {
        final PlaybackResources playbackResources = this.mPlaybackResources.orNull();
        return playbackResources != null ? playbackResources.getChannelSchedule() : Optional.absent();
    }

    @Nullable
    public List<AudioTrackMetadata> getDownloadAudioTracks() {
        return this.mDownloadAudioTracks;
    }

    @Nonnull
    public Optional<String> getLiveAudioLanguage() {
        return this.mLiveAudioLanguage;
    }


    /**
     * Follows the resources, then their response title rendition, then its liveLookbackSec, using
     * 0 seconds if any step is absent, and converts the result to milliseconds. A lookback of 90
     * seconds returns 90000, and a request built from an asin alone returns 0.
     */
    @Nonnull
    public long getLiveLookBackMillis() {
        long liveLookbackInSeconds = 0;
        final PlaybackResources playbackResources = this.mPlaybackResources.orNull();
        if (playbackResources != null) {
            final ResponseTitleRendition responseTitleRendition = playbackResources.getResponseTitleRendition().orNull();
            if (responseTitleRendition != null) {
                // liveLookbackSec is itself an Optional, so a rendition without a lookback value
                // also gives 0.
                liveLookbackInSeconds = responseTitleRendition.liveLookbackSec.or(0L);
            }
        }

        return TimeUnit.SECONDS.toMillis(liveLookbackInSeconds);
    }

    @Nonnull
    public Optional<PlaybackResources> getPlaybackResources() {
        return this.mPlaybackResources;
    }

    @Nullable
    public RendererSchemeType getRendererSchemeType() {
        return this.mRendererSchemeType;
    }

    /**
     * Same fallback as getChannelSchedule: absent without playback resources, otherwise the
     * resources' own Sye URL response.
     */
    @Nonnull
    public Optional<GetSyeUrlResponse> getSyeUrls() {
        final PlaybackResources playbackResources = this.mPlaybackResources.orNull();
        return playbackResources != null ? playbackResources.getSyeUrls() : Optional.absent();
    }

    @Nonnegative
    public long getTimecode() {
        return this.mTimecode;
    }

    @Nonnull
    public UrlType getUrlType() {
        return this.mUrlType;
    }

    @Nonnull
    public User getUser() {
        return this.mUser;
    }

    @Nonnull
    public Optional<String> getUserWatchSessionId() {
        return this.mUserWatchSessionId;
    }

    /**
     * Returns the rendition's contentId as it is. The result is absent when there are no
     * resources, no rendition, or no content id on the rendition.
     */
    @Nonnull
    public Optional<String> getVCID() {
        final PlaybackResources playbackResources = this.mPlaybackResources.orNull();
        if (playbackResources == null) {
            return Optional.absent();
        }
        final ResponseTitleRendition responseTitleRendition = playbackResources.getResponseTitleRendition().orNull();
        return responseTitleRendition == null ? Optional.absent(): responseTitleRendition.contentId;
    }

    public boolean isDownload() {
        return this.mIsDownload;
    }

    public boolean isEmbedded() {
        return this.mIsEmbedded;
    }

    /**
     * A mutable collector of request values; every setter returns the same builder so calls can be
     * chained. Fields left unset keep Java defaults (timecode 0, flags false, object references
     * null), except the two optional strings, which start absent.
     */
    public static class Builder {
        private final Optional<PlaybackResources> mPlaybackResources;

        private String mAsin;
        private UrlType mUrlType;
        private long mTimecode;
        private boolean mIsDownload;
        private User mUser;
        private List<AudioTrackMetadata> mDownloadAudioTracks;
        private AudioFormat mAudioFormat;
        private AudioTrackPreference mAudioPreference;
        private Optional<String> mUserWatchSessionId = Optional.absent();
        private Optional<String> mLiveAudioLanguage = Optional.absent();
        private RendererSchemeType mRendererSchemeType;
        private boolean mIsEmbedded;

        private Builder(@Nonnull final String asin, @Nonnull final Optional<PlaybackResources> playbackResources) {
            this.mAsin = checkNotNull(asin, "asin");
            this.mPlaybackResources = checkNotNull(playbackResources, "playbackResources");
        }

        /**
         * Starts a request with no playback resources, so build() keeps this asin and the derived
         * getters report absent or zero.
         */
        public static Builder forAsin(@Nonnull final String asin) {
            return new Builder(asin, Optional.<PlaybackResources>absent());
        }

        /**
         * A null argument becomes absent, and build() then keeps the asin supplied here. When
         * resources are present, build() overwrites that asin with their title id.
         */
        public static Builder forPlaybackResources(@Nullable final PlaybackResources playbackResources) {
            return new Builder("", Optional.fromNullable(playbackResources));
        }

        /**
         * Resolves the asin and enforces the download rule, then passes every value to the
         * constructor, which applies the remaining null checks.
         */
        public PresentationPrepareRequest build() {
            if (!this.mPlaybackResources.isPresent()) {
                checkNotNull(this.mAsin, "asin required if no playback resources given");
            } else {
                // Writes the title id back into the builder, so later builds from the same builder
                // reuse it.
                this.mAsin = mPlaybackResources.get().getTitleId();
            }
            // A download needs a track list: isDownload true with null tracks throws
            // IllegalStateException, while an empty list passes. A non-download request may omit
            // tracks.
            checkState(!this.mIsDownload || this.mDownloadAudioTracks != null, "Must provide downloaded audio tracks in a prepare request for a download");
            return new PresentationPrepareRequest(
                    this.mAsin,
                    this.mPlaybackResources,
                    this.mUrlType,
                    this.mTimecode,
                    this.mIsDownload,
                    this.mUser,
                    this.mAudioFormat,
                    this.mAudioPreference,
                    this.mUserWatchSessionId,
                    this.mLiveAudioLanguage,
                    this.mDownloadAudioTracks,
                    this.mRendererSchemeType,
                    this.mIsEmbedded);
        }

        public Builder isEmbedded(final boolean isEmbedded) {
            this.mIsEmbedded = isEmbedded;
            return this;
        }

        public Builder setAudioFormat(@Nonnull final AudioFormat audioFormat) {
            this.mAudioFormat = checkNotNull(audioFormat, "audioFormat");
            return this;
        }

        public Builder setAudioTrackPreference(@Nonnull final AudioTrackPreference audioPreference) {
            this.mAudioPreference = checkNotNull(audioPreference, "audioTrackPreference");
            return this;
        }

        public Builder setDownloadAudioTracks(@Nullable final List<AudioTrackMetadata> downloadAudioTracks) {
            this.mDownloadAudioTracks = downloadAudioTracks;
            return this;
        }

        public Builder setIsDownload(final boolean isDownload) {
            this.mIsDownload = isDownload;
            return this;
        }

        /**
         * Null resets the language to absent, unlike setUserWatchSessionId, which refuses null.
         */
        public Builder setLiveAudioLanguage(@Nullable final String liveAudioLanguage) {
            this.mLiveAudioLanguage = Optional.fromNullable(liveAudioLanguage);
            return this;
        }

        public Builder setRendererSchemeType(@Nullable final RendererSchemeType rendererSchemeType) {
            this.mRendererSchemeType = rendererSchemeType;
            return this;
        }

        /**
         * A negative value fails at this call rather than later at build().
         */
        public Builder setTimecode(final long timecode) {
            this.mTimecode = checkNonNegative(timecode, "timecode must be non-negative");
            return this;
        }

        public Builder setUrlType(@Nonnull final UrlType urlType) {
            this.mUrlType = checkNotNull(urlType, "urlType");
            return this;
        }

        public Builder setUser(@Nonnull final User user) {
            this.mUser = checkNotNull(user, "user");
            return this;
        }

        /**
         * Once set, the session id can be replaced but never cleared back to absent.
         */
        public Builder setUserWatchSessionId(@Nonnull final String userWatchSessionId) {
            checkNotNull(userWatchSessionId, "userWatchSessionId");
            this.mUserWatchSessionId = Optional.of(userWatchSessionId);
            return this;
        }


    }
}
