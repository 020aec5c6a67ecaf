/*
 * Converts a playback resources response into AudioVideoUrls. Each url set's manifest and failover
 * entries become a ContentUrl and a failover map, both keyed by url set id, and a FailoverManager
 * turns them into the ordered content url list. Audio tracks, the title rendition from
 * ReturnedTitleRenditionTransformer and the settings map from PlaybackSettingsTransformer are
 * attached to the result, along with an encode id built from the rendition's content id and the
 * cache key. When request/response logging is enabled, the raw PlaybackUrls are written to
 * external storage by a task on the executor, off the caller's thread. A missing required field or
 * an empty url list makes the transform return null.
 */
package com.amazon.avod.playbackresource;

import android.os.Environment;
import android.support.annotation.VisibleForTesting;

import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.atvplaybackresource.ResponseTitleRendition;
import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContiguityType;
import com.amazon.avod.content.urlvending.FailoverInfo;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.FragmentRepresentation;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.SubtitleRepresentation;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.urlvending.AudioTrackMetadata;
import com.amazon.urlvending.Failover;
import com.amazon.urlvending.ManifestUrl;
import com.amazon.urlvending.PlaybackUrlSet;
import com.amazon.urlvending.PlaybackUrls;
import com.amazon.urlvending.Urls;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Transforms a PlaybackUrls, its associated PlaybackSettings response, and ResponseTitleRendition response
 * received in PlaybackResourcesServiceResponse from the PlaybackResourcesService to AudioVideoUrls.
 */
public class PlaybackUrlsTransformer {
    /**
     * Joins the content id and the cache key in constructEncodeId.
     */
    private static final String SEPARATOR = "_";
    private final ReturnedTitleRenditionTransformer mReturnedTitleRenditionTransformer;
    private final PlaybackSettingsTransformer mPlaybackSettingsTransformer;
    private final HttpClientConfig mHttpClientConfig;
    /**
     * Runs PlaybackUrlsLogger tasks; the default constructor gives it a pool of one thread, so log
     * writes run one at a time in submission order.
     */
    private final ExecutorService mExecutorService;

    /**
     * Default wiring: a new rendition transformer, a new settings transformer, the
     * HttpClientConfig from getInstance, and a one-thread executor.
     */
    public PlaybackUrlsTransformer() {
        this(new ReturnedTitleRenditionTransformer(),
                new PlaybackSettingsTransformer(),
                HttpClientConfig.getInstance(),
                ExecutorBuilder.newBuilderFor(PlaybackUrlsTransformer.class).withFixedThreadPoolSize(1).build());
    }

    /**
     * Lets tests inject collaborators; each is checked for null here, so bad wiring fails at
     * construction instead of inside transform.
     */
    @VisibleForTesting
    PlaybackUrlsTransformer(@Nonnull ReturnedTitleRenditionTransformer returnedTitleRenditionTransformer,
                            @Nonnull PlaybackSettingsTransformer playbackSettingsTransformer,
                            @Nonnull HttpClientConfig httpClientConfig,
                            @Nonnull ExecutorService executorService) {
        mReturnedTitleRenditionTransformer = Preconditions.checkNotNull(returnedTitleRenditionTransformer,
                "returnedTitleRenditionTransformer");
        mPlaybackSettingsTransformer = Preconditions.checkNotNull(playbackSettingsTransformer,
                "playbackSettingsTransformer");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /**
     * @param contentId The content id of the ReturnedTitleRendition
     * @param cacheKey The cache key of the PlaybackUrls
     * @return the encodeId, contentId+_+cacheKey, or null if both are null
     */
    private String constructEncodeId(@Nullable String contentId, @Nullable String cacheKey) {
        // Returns null only when both parts are null; otherwise a null part becomes empty. Content
        // id "abc" with cache key "k1" gives "abc_k1", a null content id with "k1" gives "_k1",
        // and "abc" with a null key gives "abc". Because transform passes an absent cache key as
        // "", "abc" then yields "abc_".
        if (contentId == null && cacheKey == null) {
            return null;
        }

        return String.format("%s%s",
                (contentId == null) ?  "" : contentId,
                (cacheKey == null)  ?  "" : SEPARATOR + cacheKey);
    }

    /**
     * @param playbackUrlsOptional Absent or present PlaybackUrls of the PlaybackResourcesResponse
     * @param settingsResponse Absent or present SettingsResponse holding the playback settings
     * @param returnedTitleRendition Absent or present ResponseTitleRendition
     * @return The AudioVideoUrls built from the PlaybackUrls, SettingsResponse and ResponseTitleRendition,
     *         or null if no content urls are available or the PlaybackUrls could not be transformed
     */
    @Nullable
    public AudioVideoUrls transform(@Nonnull final Optional<PlaybackUrls> playbackUrlsOptional,
                                    @Nonnull final Optional<SettingsResponse> settingsResponse,
                                    @Nonnull final Optional<ResponseTitleRendition> returnedTitleRendition) {
        // Guava's Optional.get throws IllegalStateException when the value is absent. So if any
        // required field is missing here (the PlaybackUrls, default url set id, url sets, a set's
        // failover map, a failover's mode or url set id, urls, manifest, manifest url or audio
        // tracks), control jumps to the catch below and the whole transform returns null.
        try {
            // Accessing urls related fields
            final PlaybackUrls playbackUrls = playbackUrlsOptional.get();
            // The cache key is optional; absent becomes "", which still adds the separator to the
            // encode id.
            final String cacheKey = playbackUrls.cacheKey.or("");
            final String defaultUrlSetId = playbackUrls.defaultUrlSetId.get();

            final ImmutableMap<String, PlaybackUrlSet> urlSets = playbackUrls.urlSets.get();
            // Both maps are keyed by url set id and handed to the FailoverManager; a repeated url
            // set id overwrites the earlier set's entries.
            final Map<String, Map<FailoverType, FailoverInfo>> failoverInfoBySetId = new HashMap<>();
            final Map<String, ContentUrl> contentUrlBySetId = new HashMap<>();
            // Collected from every url set's manifest, empty ids included, and passed to the
            // FailoverManager.
            final Set<String> livePlaybackStreamIds = Sets.newHashSet();

            for (final PlaybackUrlSet urlSet : urlSets.values()) {
                // Every url set must carry a failover map, even an empty one; if it is absent, the
                // transform is aborted.
                final ImmutableMap<String, Failover> wireFailovers = urlSet.failover.get();
                final Map<FailoverType, FailoverInfo> failoverInfos = new HashMap<>();
                for (final Map.Entry<String, Failover> failoverEntry : wireFailovers.entrySet()) {
                    final String failoverTypeEnum = failoverEntry.getKey();
                    final Failover wireFailover = failoverEntry.getValue();

                    final FailoverMode failoverMode = FailoverMode.fromModeString(wireFailover.mode.get());
                    final String failoverUrlSetId = wireFailover.urlSetId.get();
                    final FailoverInfo failover = new FailoverInfo(failoverUrlSetId, failoverMode);

                    // Wire keys are converted with FailoverType.forValue; if two keys map to the
                    // same type, the later one in iteration order replaces the earlier.
                    failoverInfos.put(FailoverType.forValue(failoverTypeEnum), failover);
                }

                final String urlSetId = urlSet.urlSetId.get();

                final Urls wireUrls = urlSet.urls.get();
                final ManifestUrl wireManifestUrl = wireUrls.manifest.get();
                // cdn, drm and streaming technology are optional and default to "", while the
                // manifest url itself is required.
                final String cdn = wireManifestUrl.cdn.or("");
                final String drm = wireManifestUrl.drm.or("");
                final String streamingTechnology = wireManifestUrl.streamingTechnology.or("");
                final String url = wireManifestUrl.url.get();

                // The ads tracking endpoint stays null when absent instead of defaulting to "".
                final String adsTrackingEndpoint = wireUrls.adsTrackingEndpoint.orNull();
                // An absent duration counts as 0 seconds; it is converted to milliseconds in the
                // ContentUrl, so 90 seconds becomes 90000.
                final long durationSec = wireManifestUrl.duration.or(0L).longValue();
                // Converting wireManifestUrl.startTime to long milliseconds, -1 if absent or unparsable
                final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // The pattern has no zone field, so the start time is read as UTC and getTime
                // yields epoch milliseconds.
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                // -1 marks "no start time" and is kept when the string is absent, empty or
                // unparsable; a parse failure only logs a warning and does not abort the
                // transform.
                long startTimes = -1L;
                String strStartTime = wireManifestUrl.startTime.or("");
                if (!strStartTime.isEmpty()) {
                    try {
                        Date date = fmt.parse(strStartTime);
                        startTimes = date.getTime();
                    } catch (ParseException exception) {
                        DLog.warnf("Cannot get time from string %s. Using -1 to indicate no start time", strStartTime);
                    }
                }
                final String contiguityType = wireManifestUrl.contiguityType.or("");

                final String fragmentRepresentation = wireManifestUrl.fragmentRepresentation.or("");
                final String subtitleRepresentation = wireManifestUrl.subtitleRepresentation.or("");
                final String livePlaybackStreamId = wireManifestUrl.livePlaybackStreamId.or("");
                final String origin = wireManifestUrl.origin.or("");

                // The enum-like fields are converted from their "" defaults by each type's
                // forValue, and the duration is passed in milliseconds.
                final ContentUrl contentUrls =
                        new ContentUrl(url,
                                urlSetId,
                                cdn,
                                drm,
                                streamingTechnology,
                                adsTrackingEndpoint,
                                ContiguityType.forValue(contiguityType),
                                FragmentRepresentation.forValue(fragmentRepresentation),
                                SubtitleRepresentation.forValue(subtitleRepresentation),
                                livePlaybackStreamId,
                                TimeUnit.SECONDS.toMillis(durationSec),
                                startTimes,
                                origin);

                if (livePlaybackStreamId != null) { // Allowing empty streamId values to be passed in and added to set
                    livePlaybackStreamIds.add(livePlaybackStreamId);
                }
                // Both maps are filled under the same url set id key, keeping them aligned for the
                // FailoverManager.
                contentUrlBySetId.put(urlSetId, contentUrls);
                failoverInfoBySetId.put(urlSetId, failoverInfos);
            }

            // Never null: an absent rendition gives a default rendition, and its title id and
            // content id drive the logging and encode id below.
            final ReturnedTitleRendition returnedTitleRenditionNonNull =
                    mReturnedTitleRenditionTransformer.transform(returnedTitleRendition);

            final ImmutableList<AudioTrackMetadata> audioTrackTransform =
                    playbackUrls.audioTracks.get();
            // Maps each wire track to the playback type, using "" when there is no default track
            // id and the wire list size as the track count.
            final ImmutableList<com.amazon.avod.content.urlvending.AudioTrackMetadata> audioTrackMetadatas  =
                    FluentIterable.from(audioTrackTransform).transform(new WireTypeToAudioTrackMetadata(
                            playbackUrls.defaultAudioTrackId.or(""), audioTrackTransform.size()))
                            .filter(Predicates.<com.amazon.avod.content.urlvending.AudioTrackMetadata>notNull())
                            .toList();

            // Logging to local storage
            if (mHttpClientConfig.isRequestResponseLoggingEnabled()
                    && returnedTitleRenditionNonNull.getTitleId() != null) {
                // Logging happens only when request/response logging is enabled and a title id
                // exists, since the title id names the output file; the write may finish after
                // transform has returned.
                mExecutorService.execute(new PlaybackUrlsLogger(returnedTitleRenditionNonNull.getTitleId(),
                        playbackUrls));
            }

            // Receives the default set id and both per-set maps and produces the ordered content
            // url list used for seamless failovers.
            final FailoverManager failoverManager =
                    new FailoverManager(defaultUrlSetId,
                            contentUrlBySetId,
                            failoverInfoBySetId,
                            livePlaybackStreamIds);
            // Creating objects for AudioVideoUrls
            final ImmutableList<ContentUrl> contentUrls = failoverManager.getOrderedContentUrlListForSeamlessFailovers();

            String encodeId = constructEncodeId(returnedTitleRenditionNonNull.getContentId(), cacheKey);
            // Settings never make this method fail: PlaybackSettingsTransformer returns an empty
            // map when the settings are absent or malformed.
            final Map<String, String> playbackSettings = mPlaybackSettingsTransformer.transform(settingsResponse);

            // An empty ordered list gives null, the same result as a missing field, even though
            // tracks and settings were already built.
            if (contentUrls.isEmpty()) {
                return null;
            } else {
                return new AudioVideoUrls(contentUrls, audioTrackMetadatas, encodeId, playbackSettings,
                        failoverManager, returnedTitleRenditionNonNull);
            }
        } catch (final IllegalStateException e) {
            // Only IllegalStateException is caught here; other runtime exceptions reach the
            // caller.
            DLog.exceptionf(e, "Unable to transform PlaybackUrls response to AudioVideoUrls");
            return null;
        }
    }

    /**
     * Converts wire audio tracks into the playback AudioTrackMetadata, filling absent fields with
     * "" and deciding which track is the default.
     */
    private static class WireTypeToAudioTrackMetadata
            implements Function<AudioTrackMetadata, com.amazon.avod.content.urlvending.AudioTrackMetadata> {

        private final String mDefaultAudioTrackId;
        private final int mAudioTrackMetadataListLength;

        WireTypeToAudioTrackMetadata(@Nonnull final String defaultAudioTrackId, final int audioTrackLen) {
            mDefaultAudioTrackId = defaultAudioTrackId;
            mAudioTrackMetadataListLength = audioTrackLen;
        }

        /**
         * A lone track is always the default. Otherwise a track is the default only when its id
         * and the default id are both non-empty and equal. With three tracks and default id "a2",
         * only "a2" is marked; with default id "", none is.
         */
        private boolean isDefaultAudioTrack(final String audioTrackId) {
            if (mAudioTrackMetadataListLength == 1) {
                return true;
            } else if (!mDefaultAudioTrackId.isEmpty() && !audioTrackId.isEmpty()) {
                return audioTrackId.equals(mDefaultAudioTrackId);
            }
            return false;
        }

        @Nullable
        @Override
        public com.amazon.avod.content.urlvending.AudioTrackMetadata apply(
                @Nonnull AudioTrackMetadata audioTrackMetadata) {
            Preconditions.checkNotNull(audioTrackMetadata, "item from ImmutableList should not be null");

            return new com.amazon.avod.content.urlvending.AudioTrackMetadata(
                    audioTrackMetadata.audioTrackId.or(""),
                    audioTrackMetadata.trackGroupId.or(""),
                    audioTrackMetadata.displayName.or(""),
                    audioTrackMetadata.languageCode.or(""),
                    isDefaultAudioTrack(audioTrackMetadata.audioTrackId.or("")),
                    audioTrackMetadata.audioSubtype.or(""),
                    audioTrackMetadata.index.or(""));
        }
    }

    /**
     * Writes PlaybackUrls.toString() as UTF-8 to <titleId>_playbackUrls.txt in the external
     * storage root, replacing any earlier file for that title.
     */
    private static class PlaybackUrlsLogger implements Runnable {
        private static final String PLAYBACK_URLS_LOG_FILE = "_playbackUrls.txt";
        private final String mTitleId;
        private final PlaybackUrls mPlaybackUrls;

        PlaybackUrlsLogger(@Nonnull String titleId, @Nonnull PlaybackUrls playbackUrls) {
            this.mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            this.mPlaybackUrls = Preconditions.checkNotNull(playbackUrls, "playbackUrls");
        }

        @Override
        public void run() {
            // The Closer owns the stream, so the finally block closes it whether the write
            // succeeds or throws.
            Closer resourceCloser = Closer.create();

            try {
                FileOutputStream fileOutputStream = resourceCloser.register(
                        new FileOutputStream(
                                new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                        mTitleId + PLAYBACK_URLS_LOG_FILE)));
                fileOutputStream.write(mPlaybackUrls.toString().getBytes("UTF-8"));
            } catch (final IOException ioException) {
                // Write failures are only logged; the task runs on the executor, so nothing is
                // reported back to the transform caller.
                DLog.errorf("Fail to log playbackUrlSet to local storage. Error: %s", ioException.getMessage());
            } finally {
                try {
                    // Close failures are logged separately so they do not hide the result of the
                    // write.
                    resourceCloser.close();
                } catch (IOException e) {
                    DLog.logf("Could not close instance of FileOutputStream: %s", e);
                }
            }
        }
    }
}
