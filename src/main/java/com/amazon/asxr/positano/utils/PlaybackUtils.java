package com.amazon.asxr.positano.utils;

import com.amazon.asxr.positano.presentation.PresentationPrepareRequest;
import com.amazon.atvplaybackresource.types.EntitlementType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class containing methods to support creation of various atv-media
 * constructs.
 */
public class PlaybackUtils {

    /**
     * Creates a {@link VideoOptions} object for the given
     * {@link PresentationPrepareRequest}.
     *
     * @param prepareRequest the {@link com.amazon.asxr.positano.presentation.PresentationPrepareRequest} to represent in the {@link VideoOptions}.
     * @return a {@link VideoOptions} that matches the attributes of the given
     * {@link com.amazon.asxr.positano.presentation.PresentationPrepareRequest}
     */
    public static VideoOptions createVideoOptions(@Nonnull final PresentationPrepareRequest prepareRequest) {
        Preconditions.checkNotNull(prepareRequest);
        Preconditions.checkArgument(prepareRequest.isDownload() || prepareRequest.getPlaybackResources().isPresent(),
                "PlaybackResources are required for the streaming use case");

        final Optional<EntitlementType> entitlementType = prepareRequest.isDownload()
                ? Optional.absent()
                : prepareRequest.getPlaybackResources().get().getEntitlementType();
        final String accountId = prepareRequest.getUser().getAccountId();
        final String userWatchSessionId = prepareRequest.getUserWatchSessionId().orNull();

        return createVideoOptions(entitlementType, accountId, userWatchSessionId);
    }

    /**
     * Creates a {@link VideoOptions} object for the given parameters.
     *
     * @param entitlementType the {@link EntitlementType} of the streaming content.
     * @param accountId the account identifier in case of streaming content is being requested.
     * @param userWatchSessionId the user watch session id for this content.
     * @return a {@link VideoOptions} that matches the given parameter values.
     */
    public static VideoOptions createVideoOptions(
            @Nonnull final Optional<EntitlementType> entitlementType,
            @Nullable final String accountId,
            @Nullable final String userWatchSessionId) {
        Preconditions.checkNotNull(entitlementType, "entitlementType");

        final VideoOptions.Builder videoOptionsBuilder = VideoOptions.newBuilder();

        if (entitlementType.isPresent() && !Strings.isNullOrEmpty(accountId)) {
            videoOptionsBuilder.setAdTreatment(entitlementType.get().name(), accountId);
        }

        if (!Strings.isNullOrEmpty(userWatchSessionId)) {
            videoOptionsBuilder.setUserWatchSessionId(userWatchSessionId);
        }

        return videoOptionsBuilder.build();
    }

    /**
     * Creates {@link VideoSpecification} for the given {@link com.amazon.asxr.positano.presentation.PresentationPrepareRequest}.
     *
     * @param  prepareRequest the {@link com.amazon.asxr.positano.presentation.PresentationPrepareRequest} to represent in the {@link VideoSpecification}.
     * @return a {@link VideoSpecification} that matches the attributes of the given {@link com.amazon.asxr.positano.presentation.PresentationPrepareRequest}.
     */
    public static VideoSpecification createVideoSpec(
            @Nonnull final PresentationPrepareRequest prepareRequest) {
        Preconditions.checkNotNull(prepareRequest, "prepareRequest");

        final Optional<PlaybackResources> playbackResources = prepareRequest.getPlaybackResources();

        Preconditions.checkArgument(prepareRequest.isDownload() || playbackResources.isPresent(),
                "PlaybackResources are required for the streaming use case");

        final TimeSpan duration = playbackResources.isPresent()
                ? TimeSpan.fromMilliseconds(playbackResources.get().getRuntimeMillis())
                : TimeSpan.ZERO;

        return createVideoSpec(
                prepareRequest.getAsin(),
                UrlType.toPlayersContentType(prepareRequest.getUrlType()),
                TimeSpan.fromMilliseconds(prepareRequest.getTimecode()),
                duration);
    }

    /**
     * Creates {@link VideoSpecification} for the given parameters.
     *
     * @param titleId the title id of the content to be played.
     * @param contentType the {@link ContentType} of the content to be played.
     * @param startTime the {@link TimeSpan} representing the starting time of the content to be played.
     * @param duration the {@link TimeSpan} representing the total runtime of the content to be played.
     * @return a {@link VideoSpecification} that matches the given parameters.
     */
    public static VideoSpecification createVideoSpec(
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            @Nonnull final TimeSpan startTime,
            @Nonnull final TimeSpan duration) {

        return VideoSpecification.newBuilder()
                .setTitleId(titleId)
                .setAudioFormat(AudioFormat.STEREO)
                .setContentType(contentType)
                .setMediaQuality(MediaQuality.HIGHEST)
                .setStartTime(startTime)
                .setDuration(duration)
                .build();
    }
}
