/*
 * Turns a non-trailer whisper cache item into PrepareData. It first checks whether the item's user
 * has a visible download of the title, then resolves a start timecode and reads the audio track
 * preference. From these it builds one PresentationPrepareRequest, and PlaybackUtils derives the
 * video specification and options from that request. A downloaded title is requested by ASIN
 * together with its stored audio track metadata, while any other title is requested through its
 * playback resources.
 */
package com.amazon.asxr.positano.whispercache.internal;

import android.content.Context;

import com.amazon.asxr.positano.presentation.PresentationPrepareRequest;
import com.amazon.asxr.positano.utils.PlaybackUtils;
import com.amazon.asxr.positano.whispercache.WhisperCacheItem;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackConfig;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.DownloadFilterFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

public class ContentPrepareDataProcessor implements PrepareDataProcessor
{
    private final AudioTrackConfig mAudioTrackConfig;

    private final UserDownloadManager mDownloadManager;

    private final WhisperCacheTimecodeResolver mWhisperCacheTimecodeResolver;

    private final DownloadFilterFactory mDownloadFilterFactory;

    private final Context mContext;

    /**
     * Production constructor that wires singleton dependencies and a new timecode resolver; tests
     * use the package-private constructor below to inject doubles.
     */
    public ContentPrepareDataProcessor(@Nonnull final Context context)
    {
        this(new WhisperCacheTimecodeResolver(), AudioTrackConfig.getInstance(), UserDownloadManager.getInstance(),
                DownloadFilterFactory.getInstance(), context);
    }

    @VisibleForTesting
    ContentPrepareDataProcessor(@Nonnull final WhisperCacheTimecodeResolver whisperCacheTimecodeResolver,
            @Nonnull final AudioTrackConfig audioTrackConfig, @Nonnull final UserDownloadManager downloadManager,
            @Nonnull final DownloadFilterFactory downloadFilterFactory, @Nonnull final Context context)
    {
        // Every dependency is null-checked once here so process can use them freely; a null
        // argument throws NullPointerException with the parameter name as its message.
        mWhisperCacheTimecodeResolver = Preconditions.checkNotNull(whisperCacheTimecodeResolver,
                "whisperCacheTimecodeResolver");
        mAudioTrackConfig = Preconditions.checkNotNull(audioTrackConfig, "audioTrackConfig");
        mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        mDownloadFilterFactory = Preconditions.checkNotNull(downloadFilterFactory, "downloadFilterFactory");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    @SuppressWarnings("deprecation")
    public PrepareData process(@Nonnull final WhisperCacheItem whisperCacheItem, @Nonnull final AudioFormat audioFormat)
    {
        Preconditions.checkNotNull(whisperCacheItem, "whisperCacheItem");
        Preconditions.checkNotNull(audioFormat, "audioFormat");

        // Trailers are handled by TrailerPrepareDataProcessor; a TRAILER item throws
        // IllegalArgumentException here, before any download lookup or blocking wait.
        Preconditions.checkArgument(UrlType.TRAILER != whisperCacheItem.getUrlType(),
                "This processor is only meant for caching entitled content, e.g. not trailer");

        final String asin = whisperCacheItem.getTitleId();
        final User user = whisperCacheItem.getUser();
        final PlaybackResources playbackResources = whisperCacheItem.getPlaybackResources();

        // Blocks without responding to interrupts until the download manager has initialized; both
        // the download lookup below and the timecode resolution run only after this returns.
        mDownloadManager.waitOnInitializationUninterruptibly();
        final Optional<UserDownload> downloadOptional = mDownloadManager.getDownloadForAsin(asin,
                mDownloadFilterFactory.visibleDownloadsForUser(user));
        // A download counts only if the visibility filter for this item's user admits it; this
        // flag selects the ASIN-based request, the audio track list and the download flag on the
        // request.
        final boolean isDownload = downloadOptional.isPresent();
        // Entitlement does not shape the request; it is only passed through to the returned
        // PrepareData.
        final boolean isEntitled = playbackResources.isEntitled();

        // The resolver returns the item's requested timecode, or 0 when a download's runtime is
        // shorter, e.g. a request at 600000 ms against a 300000 ms download starts at 0.
        final long startTimeMs = mWhisperCacheTimecodeResolver.findWhisperCacheTimecode(whisperCacheItem);

        final AudioTrackPreference audioTrackPreference =
                mAudioTrackConfig.getAudioTrackPreferenceWithFallback(mContext);

        // Stays null when there is no download, so a streamed title's request carries no download
        // audio tracks.
        final ImmutableList downloadAudioTracks =
                isDownload ? downloadOptional.get().getAudioTrackMetadataList() : null;

        final PresentationPrepareRequest presentationPrepareRequest =
                (isDownload ? PresentationPrepareRequest.Builder.forAsin(asin)
                        : PresentationPrepareRequest.Builder.forPlaybackResources(playbackResources))
                        .setUrlType(whisperCacheItem.getUrlType())
                        .setTimecode(startTimeMs)
                        .setIsDownload(isDownload)
                        .setDownloadAudioTracks(downloadAudioTracks)
                        .setUser(user)
                        .setAudioFormat(audioFormat)
                        .setAudioTrackPreference(audioTrackPreference)
                        .build();

        // Spec and options come from the same request, so they agree on timecode, audio format,
        // user and download flag.
        return new PrepareData(whisperCacheItem, PlaybackUtils.createVideoSpec(presentationPrepareRequest),
                PlaybackUtils.createVideoOptions(presentationPrepareRequest), isEntitled);
    }

}
