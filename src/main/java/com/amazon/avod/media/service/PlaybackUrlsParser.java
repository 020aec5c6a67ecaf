/*
 * Turns the JSON body of a playback resources response into AudioVideoUrls, or into an exception
 * when the response carries a PlaybackUrls error. It walks every url set to build a ContentUrl and
 * its failover targets, both keyed by url set id, then passes these maps with the default set id
 * and the live stream ids to a FailoverManager, whose ordered URL list becomes the result. Title
 * metadata, audio tracks, an encode id and playback settings come from the same body through
 * helper parsers and ParsingUtils. When request/response logging is enabled, a PlaybackUrlsLogger
 * task on the injected executor writes the raw playbackUrls object to external storage, so parsing
 * does not wait for the file write.
 */
package com.amazon.avod.media.service;

import android.os.Environment;

import com.amazon.avod.config.HttpClientConfig;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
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
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.threading.ExecutorBuilder;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.io.Closer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/** Parses the response from PlaybackResourcesService into an {@link AudioVideoUrls} instance. */
@Deprecated
class PlaybackUrlsParser extends GetPlaybackResourcesJsonServiceResponseParser<AudioVideoUrls>
{
    /**
     * Keys read from the response JSON; the nested layout is shown in the parseJsonBody
     * documentation.
     */
    @VisibleForTesting
    static final String RESOURCE_KEY = "playbackUrls";
    static final String ERROR_KEY = "errorsByResource";
    static final String ERROR_RESOURCE_KEY = "PlaybackUrls";

    static final String DEFAULT_URL_SET_ID_KEY = "defaultUrlSetId";
    static final String URL_SETS_KEY = "urlSets";
    static final String FAILOVER_KEY = "failover";
    static final String FAILOVER_MODE_KEY = "mode";
    static final String URL_SET_ID_KEY = "urlSetId";
    static final String URLS_KEY = "urls";
    static final String CDN_NAME_KEY = "cdn";
    static final String DRM_KEY = "drm";
    static final String STREAMING_TECHNOLOGY_KEY = "streamingTechnology";
    static final String MANIFEST_KEY = "manifest";
    static final String CONTENT_URL_KEY = "url";
    static final String ADS_TRACKING_ENDPOINT_KEY = "adsTrackingEndpoint";
    static final String DURATION_KEY = "duration";
    static final String CONTIGUITY_TYPE = "contiguityType";
    static final String START_TIME_KEY = "startTime";
    static final String FRAGMENT_REPRESENTATION = "fragmentRepresentation";
    static final String SUBTITLE_REPRESENTATION = "subtitleRepresentation";
    static final String LIVE_PLAYBACK_STREAM_ID = "livePlaybackStreamId";
    static final String CACHE_KEY_KEY = "cacheKey";
    static final String ORIGIN = "origin";
    static final String METADATA_KEY = "returnedTitleRendition";
    static final String AUDIO_TRACKS_KEY = "audioTracks";

    /**
     * All five collaborators are required and checked for null in the constructor.
     */
    private final PlaybackEventReporter mEventReporter;
    private final PlaybackSettingsResponseParser mPlaybackSettingsResponseParser;
    private final ReturnedTitleRenditionParser mReturnedTitleRenditionParser;
    private final HttpClientConfig mHttpClientConfig;
    private final ExecutorService mExecutorService;

    PlaybackUrlsParser(@Nonnull final PlaybackEventReporter eventReporter,
                       @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser) {
        // The default executor has one thread, so log writes from successive responses run one at
        // a time in submission order.
        this(eventReporter, playbackSettingsResponseParser,
             new ReturnedTitleRenditionParser(), HttpClientConfig.getInstance(),
             ExecutorBuilder.newBuilderFor(PlaybackUrlsParser.class).withFixedThreadPoolSize(1).build());
    }

    @VisibleForTesting
    PlaybackUrlsParser(@Nonnull final PlaybackEventReporter eventReporter, 
                       @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
                       @Nonnull final ReturnedTitleRenditionParser returnedTitleRenditionParser,
                       @Nonnull final HttpClientConfig httpClientConfig,
                       @Nonnull final ExecutorService executorService) {
        mEventReporter = Preconditions.checkNotNull(eventReporter, "playbackEventReporter");
        mPlaybackSettingsResponseParser = Preconditions.checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        mReturnedTitleRenditionParser = Preconditions.checkNotNull(returnedTitleRenditionParser, "returnedTitleRenditionParser");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mExecutorService = Preconditions.checkNotNull(executorService, "executorService");
    }

    /** 
     * This method parses JSON in the form of:
     * <pre>
     * {
     *     "playbackUrls": {
     *         "cacheKey": cache key string,
     *         "defaultUrlSetId": default url set string,
     *         "urlSets": {
     *             urlset id : {
     *                 "failover": {
     *                     failover type : {
     *                         "mode": failover mode string,
     *                         "urlSetId": failover url id
     *                     }
     *                 },
     *                 "urlSetId": urlset id,
     *                 "urls": {
     *                     "manifest": {
     *                         "url": manifest url
     *                         "cdn": cdn string
     *                         "drm": drm string
     *                         "streamingTechnology": tech string
     *                         "duration": duration
     *                         "startTime": start time (string)
     *                         "contiguityType": contiguity type string
     *                         "fragmentRepresentation": fragment representation string
     *                         "subtitleRepresentation": subtitle representation string
     *                     }
     *                 }
     *             }
     *         }
     *         "audioTracks": [List of AudioTracks Object]
     *     }
     *     "returnedTitleRendition": title rendition object
     * }
     * </pre>
     */
    @Override
    protected AudioVideoUrls parseJsonBody(@Nonnull final JSONObject body) throws JSONException, GetPlaybackResourcesException {
        // optJSONObject returns null when the key is absent, so a body without an error section
        // goes straight on to parsing.
        final JSONObject errorJson = body.optJSONObject(ERROR_KEY);

        //check to see if error exist
        if (errorJson != null && errorJson.has(ERROR_RESOURCE_KEY)) { 
           // An error entry for PlaybackUrls stops parsing before any URL is read, even if
           // playbackUrls is also present.
           throw new GetPlaybackResourcesException(errorJson.getJSONObject(ERROR_RESOURCE_KEY)); 
        }

        // getJSONObject and getString throw JSONException when the key is missing, so
        // playbackUrls, defaultUrlSetId and urlSets are required. cacheKey uses optString and
        // becomes an empty string when absent.
        final JSONObject playbackUrlsJson = body.getJSONObject(RESOURCE_KEY);
        final String cacheKey = playbackUrlsJson.optString(CACHE_KEY_KEY);
        final String defaultUrlSetId = playbackUrlsJson.getString(DEFAULT_URL_SET_ID_KEY);
        final JSONObject jsonUrlSets = playbackUrlsJson.getJSONObject(URL_SETS_KEY);
        final Map<String, Map<FailoverType, FailoverInfo>> failoverInfoMap = new HashMap<>();
        final Map<String, ContentUrl> contentUrlsMap = new HashMap<>();
        // The urlSets keys are used only to reach each set; the id stored for a set is the
        // urlSetId field inside it.
        final Iterator<String> urlSets = jsonUrlSets.keys();
        final Set<String> livePlaybackStreamIds = Sets.newHashSet();
        while (urlSets.hasNext()) {
            final JSONObject jsonUrlSet = jsonUrlSets.getJSONObject(urlSets.next());
            final JSONObject failoverInfos = jsonUrlSet.getJSONObject(FAILOVER_KEY);
            final Map<FailoverType, FailoverInfo> failoverInfoTypeMap = new HashMap<>();
            // Every url set must have a failover object, but it may be empty, which gives the set
            // no failover targets.
            final Iterator<String> failoverTypes = failoverInfos.keys();
            
            while (failoverTypes.hasNext()) {
                final String failoverType = failoverTypes.next();
                final JSONObject failoverInfo = failoverInfos.getJSONObject(failoverType);
                final String failover_mode = failoverInfo.getString(FAILOVER_MODE_KEY);
                final String failover_urlSetId = failoverInfo.getString(URL_SET_ID_KEY);
                // Each failover entry maps to one FailoverType, so two keys that resolve to the
                // same type leave only the later one in iteration order.
                failoverInfoTypeMap.put(FailoverType.forValue(failoverType), new FailoverInfo(failover_urlSetId, FailoverMode.fromModeString(failover_mode)));
            }
            final String urlSetId = jsonUrlSet.getString(URL_SET_ID_KEY);
            final JSONObject urls = jsonUrlSet.getJSONObject(URLS_KEY);
            final JSONObject manifest = urls.getJSONObject(MANIFEST_KEY);
            // Missing optional manifest fields become empty strings and a missing duration becomes
            // 0. The ads tracking endpoint is read from urls, not from manifest, and is null when
            // absent.
            final String cdnName = manifest.optString(CDN_NAME_KEY);
            final String drm = manifest.optString(DRM_KEY);
            final String streamingTechnologyString = manifest.optString(STREAMING_TECHNOLOGY_KEY);
            final String contentUrlString = manifest.getString(CONTENT_URL_KEY);
            final String adsTrackingEndpoint = urls.optString(ADS_TRACKING_ENDPOINT_KEY, null);
            final long duration = manifest.optLong(DURATION_KEY);
            
            // A fresh formatter per url set reads start times as UTC with seconds precision and no
            // zone suffix.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // -1 stands for no start time, both when the field is missing and when it cannot be
            // parsed.
            long epochTimeMillis = -1L;
            final String startTimeUTCString = manifest.optString(START_TIME_KEY);
            if (!startTimeUTCString.isEmpty()) {
                try {
                    // DateFormat.parse(String) stops after the pattern is matched and ignores any
                    // trailing text, so a value with fractional seconds after the seconds field
                    // still parses and is read as UTC.
                    epochTimeMillis = simpleDateFormat.parse(startTimeUTCString).getTime();
                } catch (final ParseException ex) {
                    DLog.warnf("Cannot get time from string %s. Using -1 to indicate no start time", startTimeUTCString);
                }
            }

            final String contiguityType = manifest.optString(CONTIGUITY_TYPE);
            final String fragmentRepresentation = manifest.optString(FRAGMENT_REPRESENTATION);
            final String subtitleRepresentation = manifest.optString(SUBTITLE_REPRESENTATION);
            final String livePlaybackStreamId = manifest.optString(LIVE_PLAYBACK_STREAM_ID);
            final String originString = manifest.optString(ORIGIN);

            final ContentUrl contentUrl = new ContentUrl(contentUrlString,
                                                          urlSetId,
                                                          cdnName,
                                                          drm,
                                                          streamingTechnologyString,
                                                          adsTrackingEndpoint,
                                                          ContiguityType.forValue(contiguityType),
                                                          FragmentRepresentation.forValue(fragmentRepresentation),
                                                          SubtitleRepresentation.forValue(subtitleRepresentation),
                                                          livePlaybackStreamId,
                                                          duration,
                                                          epochTimeMillis,
                                                          originString);

            // Collected across all url sets and handed to the FailoverManager with the URL and
            // failover maps.
            if (null != livePlaybackStreamId) {
                livePlaybackStreamIds.add(livePlaybackStreamId);
            }
            
            // Both maps use the same urlSetId key, so a later set with a duplicate id replaces the
            // earlier set's URL and failover entries together.
            contentUrlsMap.put(urlSetId, contentUrl);
            failoverInfoMap.put(urlSetId, failoverInfoTypeMap);
        }
        
        // Parse metadata
        final JSONObject metadataJson = body.getJSONObject(METADATA_KEY);
        // returnedTitleRendition is required at the top level of the body, beside playbackUrls,
        // and supplies the title id and content id used below.
        final ReturnedTitleRendition returnedTitleRendition = mReturnedTitleRenditionParser.parse(metadataJson);
        
        // Parse audio track data
        final ImmutableList<AudioTrackMetadata> audioTrackMetadatas = ParsingUtils.parseAudioTrackMetadata(playbackUrlsJson, 
                                                                                                           returnedTitleRendition.getTitleId(), 
                                                                                                           AUDIO_TRACKS_KEY, 
                                                                                                           mEventReporter);

        // If enabled, persist the playback urls to external storage
        if (mHttpClientConfig.isRequestResponseLoggingEnabled()) {
            // Runs asynchronously on the executor, so a slow or failing write does not delay or
            // fail the parse.
            mExecutorService.execute(new PlaybackUrlsLogger(returnedTitleRendition.getTitleId(), playbackUrlsJson));
        }

        // Compute encodeId
        final String encodeId = ParsingUtils.constructEncodeId(returnedTitleRendition.getContentId(), cacheKey);

        // The default set id plus the per-set URL and failover maps let the manager produce the
        // URL order used for seamless failovers.
        final FailoverManager failoverManager = new FailoverManager(defaultUrlSetId, contentUrlsMap, failoverInfoMap, livePlaybackStreamIds);
        final ImmutableList<ContentUrl> contentUrls = failoverManager.getOrderedContentUrlListForSeamlessFailovers();
        Map<String, String> playbackSettingsMap = ParsingUtils.getPlaybackSettings(body, mPlaybackSettingsResponseParser, mEventReporter); 
        // Returns null rather than throwing when the manager yields no URLs; otherwise the result
        // bundles the URLs, audio tracks, encode id, settings, the manager itself and the
        // rendition.
        return contentUrls.isEmpty() ? null : new AudioVideoUrls(contentUrls, audioTrackMetadatas, encodeId, playbackSettingsMap, failoverManager, returnedTitleRendition);
    }

    /**
     * Writes one response's raw playbackUrls JSON to a file named after the title id, as a task
     * for the executor.
     */
    private static class PlaybackUrlsLogger implements Runnable {
        private static final String PLAYBACK_URLS_LOG_FILE = "_playbackUrls.txt";

        private final String mTitleId;
        private final JSONObject mPlaybackUrlsJsonObject;

        /**
         * @param titleId ID of the video
         * @param playbackUrlsJsonObject PlaybackUrls as JSONObject returned from PRS
         */
        PlaybackUrlsLogger(@Nonnull final String titleId,
                           @Nonnull final JSONObject playbackUrlsJsonObject) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mPlaybackUrlsJsonObject = Preconditions.checkNotNull(playbackUrlsJsonObject, "playbackUrlsJsonObject");
        }

        /** Logs the raw playback urls to local storage.*/
        @Override
        public void run() {
            // The Closer closes the registered stream in the finally block, whether or not the
            // write failed.
            final Closer closer = Closer.create();
            try {
                // The file sits in the external storage root as the title id followed by
                // _playbackUrls.txt. FileOutputStream without append truncates it, so a later
                // response for the same title replaces the earlier content.
                final FileOutputStream fos = closer.register(new FileOutputStream(
                        new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                                mTitleId + PLAYBACK_URLS_LOG_FILE)));
                fos.write(mPlaybackUrlsJsonObject.toString().getBytes("UTF-8"));
            } catch (final IOException ex) {
                // Failures are logged and not rethrown, since nothing waits on this task's result.
                DLog.errorf("Fail to log playbackUrlSet to local storage. Error: %s", ex.getMessage());
            } finally {
                try {
                    // A failure to close is logged separately, so it neither hides a write error
                    // logged above nor escapes the task.
                    closer.close();
                } catch (final IOException e) {
                    DLog.logf("Could not close instance of FileOutputStream: %s", e);
                }
            }
        }
    }
}
