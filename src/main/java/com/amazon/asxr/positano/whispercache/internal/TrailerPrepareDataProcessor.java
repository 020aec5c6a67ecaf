/*
 * Builds PrepareData for trailer items only. It reads the audio track preference and builds a
 * PresentationPrepareRequest from the item's playback resources, always starting at timecode 0 and
 * never as a download. PlaybackUtils then turns that request into the video specification and
 * options. Unlike the content processor, it does no download lookup or timecode resolution, and it
 * always reports the item as not entitled.
 */
package com.amazon.asxr.positano.whispercache.internal;

import android.content.Context;

import com.amazon.asxr.positano.presentation.PresentationPrepareRequest;
import com.amazon.asxr.positano.utils.PlaybackUtils;
import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackConfig;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class TrailerPrepareDataProcessor implements PrepareDataProcessor
{
    /**
     * Serves both as the only accepted item URL type and as the URL type set on the request, so
     * the request always matches the check.
     */
    private static final UrlType EXPECTED_REQUEST_URL_TYPE = UrlType.TRAILER;

    private final Context mContext;

    private final AudioTrackConfig mAudioTrackConfig;

    /**
     * Production constructor using the shared audio track configuration; tests inject their own
     * through the package-private constructor.
     */
    public TrailerPrepareDataProcessor(@Nonnull final Context context)
    {
        this(AudioTrackConfig.getInstance(), context);
    }

    @VisibleForTesting
    TrailerPrepareDataProcessor(@Nonnull final AudioTrackConfig audioTrackConfig, @Nonnull final Context context)
    {
        mAudioTrackConfig = Preconditions.checkNotNull(audioTrackConfig, "audioTrackConfig");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    @SuppressWarnings("deprecation")
    public PrepareData process(@Nonnull final WhisperCacheItem whisperCacheItem,
            @Nonnull final AudioFormat audioFormat)
    {
        Preconditions.checkNotNull(whisperCacheItem, "whisperCacheItem");
        Preconditions.checkNotNull(audioFormat, "audioFormat");

        // Any other URL type throws IllegalArgumentException whose message names the rejected
        // type.
        Preconditions.checkArgument(EXPECTED_REQUEST_URL_TYPE == whisperCacheItem.getUrlType(),
                "This processor is only meant for caching trailers, not %s", whisperCacheItem.getUrlType());

        final PlaybackResources playbackResources = whisperCacheItem.getPlaybackResources();
        final AudioTrackPreference audioTrackPreference =
                mAudioTrackConfig.getAudioTrackPreferenceWithFallback(mContext);
        final PresentationPrepareRequest presentationPrepareRequest =
                PresentationPrepareRequest.Builder.forPlaybackResources(playbackResources)
                        .setUrlType(EXPECTED_REQUEST_URL_TYPE)
                        .setTimecode(0L)
                        .setIsDownload(false)
                        .setUser(whisperCacheItem.getUser())
                        .setAudioFormat(audioFormat)
                        .setAudioTrackPreference(audioTrackPreference)
                        .build();

        // Entitlement is fixed at false regardless of what the playback resources report.
        return new PrepareData(whisperCacheItem, PlaybackUtils.createVideoSpec(presentationPrepareRequest),
                PlaybackUtils.createVideoOptions(presentationPrepareRequest), false);
    }
}
