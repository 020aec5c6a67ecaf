/*
 * Turns a GetPlaybackResources JSON body into an AudioVideoUrls value and is reached through the
 * base parseResponse, which has already rejected a top-level "error" object and wraps any
 * JSONException thrown here. It first aborts if the error map holds an entry for this resource. It
 * then walks each URL set and keeps only those whose cache key matches the first set's. Finally it
 * joins the kept URLs with the rendition metadata, the audio tracks, the playback settings and an
 * encode id built from the content id and that first cache key.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.media.service.playbackoptimizationservice.PlaybackSettingsResponseParser;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.service.GetPlaybackResourcesException;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON object returned by the AudioVideoUrls resource of the GetPlaybackResources service.
 */
@Deprecated
class AudioVideoUrlsParser extends GetPlaybackResourcesJsonServiceResponseParser<AudioVideoUrls> {
    /**
     * The body key is lowercase while the key inside the error map starts uppercase, so the two
     * constants are not interchangeable.
     */
    private static final String RESOURCE_KEY = "audioVideoUrls";
    private static final String ERROR_RESOURCE_KEY = "AudioVideoUrls";

    /**
     * Maps resource names to error objects; only the entry for this resource matters here.
     */
    private static final String ERROR_KEY = "errorsByResource";
    private static final String METADATA_KEY = "returnedTitleRendition";

    private static final String AV_CDN_URL_SETS = "avCdnUrlSets";
    private static final String SESSION_ID_KEY = "urlSetId";
    private static final String CDN_NAME_KEY = "cdn";
    private static final String DRM_KEY = "drm";
    private static final String STREAMING_TECHNOLOGY_KEY = "streamingTechnology";
    private static final String AV_URL_INFO_LIST = "avUrlInfoList";
    private static final String CONTENT_URL_KEY = "url";
    private static final String CACHE_KEY = "cacheKey";

    @VisibleForTesting
    static final String AUDIO_TRACK_METADATA_KEY = "audioTrackMetadata";

    private static final String TITLE_KEY = "titleId";
    private static final String CONTENT_ID_KEY = "contentId";

    private final ReturnedTitleRenditionParser mReturnedTitleRenditionParser;
    private final PlaybackEventReporter mEventReporter;
    private final PlaybackSettingsResponseParser mPlaybackSettingsResponseParser;

    /**
     * Builds its own rendition parser, so the only dependencies supplied from outside are the
     * reporter and the settings parser.
     */
    AudioVideoUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter,
                         @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser) {
        this(playbackEventReporter, playbackSettingsResponseParser, new ReturnedTitleRenditionParser());
    }

    /**
     * Lets a rendition parser be injected; each argument is null-checked and a null throws
     * NullPointerException.
     */
    @VisibleForTesting
    private AudioVideoUrlsParser(@Nonnull final PlaybackEventReporter playbackEventReporter,
                                 @Nonnull final PlaybackSettingsResponseParser playbackSettingsResponseParser,
                                 @Nonnull final ReturnedTitleRenditionParser returnedTitleRenditionParser) {
        mEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
        mPlaybackSettingsResponseParser = Preconditions.checkNotNull(playbackSettingsResponseParser, "playbackSettingsResponseParser");
        mReturnedTitleRenditionParser = Preconditions.checkNotNull(returnedTitleRenditionParser, "returnedTitleRenditionParser");
    }

    @Override
    protected AudioVideoUrls parseJsonBody(final JSONObject body) throws JSONException,
            GetPlaybackResourcesException {
        // optJSONObject yields null when the key is absent or not an object, so a response without
        // an error map falls through.
        final JSONObject error = body.optJSONObject(ERROR_KEY);

        // Errors recorded for other resources do not stop parsing; only an entry under this
        // resource's name throws.
        if (error != null && error.has(ERROR_RESOURCE_KEY)) {
            throw new GetPlaybackResourcesException(error.getJSONObject(ERROR_RESOURCE_KEY));
        }

        // getJSONObject and getJSONArray throw JSONException on a missing key, which the base
        // class turns into GetPlaybackResourcesException.
        final JSONObject resources = body.getJSONObject(RESOURCE_KEY);

        final JSONArray sessions = resources.getJSONArray(AV_CDN_URL_SETS);
        final ImmutableList.Builder<ContentUrl> contentUrls = ImmutableList.builder();

        // Stays null if the first URL set carries no cache key, and then only key-less sets are
        // kept.
        @Nullable String authoritativeCacheKey = null;
        final int arraySize = sessions.length();
        for (int i = 0; i < arraySize; i++) {
            final JSONObject session = sessions.getJSONObject(i);

            // urlSetId is required, while the optString fields become "" when absent.
            final String sessionId = session.getString(SESSION_ID_KEY);
            final String cdnName = session.optString(CDN_NAME_KEY);
            final String drmType = session.optString(DRM_KEY);
            final String streamingTechnology = session.optString(STREAMING_TECHNOLOGY_KEY);
            // Only the first entry of each avUrlInfoList is used, and an empty list throws
            // JSONException.
            final JSONObject urls = session.getJSONArray(AV_URL_INFO_LIST).getJSONObject(0);

            final String contentUrl = urls.getString(CONTENT_URL_KEY);
            // The has check makes an absent cache key null instead of letting getString throw.
            final String cacheKey = urls.has(CACHE_KEY) ? urls.getString(CACHE_KEY) : null;

            // The first set always defines the authoritative key, so it always matches itself and
            // is kept.
            if (i == 0) {
                authoritativeCacheKey = cacheKey;
            }

            // Objects.equal treats two nulls as equal. For example, cache keys A, A, B keep the
            // first two sets and log and drop the third.
            if (Objects.equal(authoritativeCacheKey, cacheKey)) {
                final ContentUrl contentUrlEntry =
                        new ContentUrl(contentUrl, sessionId, cdnName, drmType, streamingTechnology);
                contentUrls.add(contentUrlEntry);
            } else {
                DLog.warnf(
                        "url:%s has a cachekey:%s which is not equal to the authoritative cachekey:%s",
                        contentUrl, cacheKey, authoritativeCacheKey);
            }
        }

        // The rendition is read from the top-level body, not from the resource object.
        final JSONObject returnedTitleRenditionJson = body.getJSONObject(METADATA_KEY);
        final ReturnedTitleRendition returnedTitleRendition =
                mReturnedTitleRenditionParser.parse(returnedTitleRenditionJson);
        // Audio tracks come from the resource object, and parse errors there are logged rather
        // than thrown.
        final ImmutableList<AudioTrackMetadata> audioTrackMetadata = ParsingUtils.parseAudioTrackMetadata(
                resources, returnedTitleRendition.getTitleId(), AUDIO_TRACK_METADATA_KEY, mEventReporter);

        final ImmutableList<ContentUrl> result = contentUrls.build();

        // For content id "c1" and cache key "k9" this gives "c1_k9".
        final String encodeId = ParsingUtils.constructEncodeId(returnedTitleRendition.getContentId(), authoritativeCacheKey);
        final Map<String, String> playbackSettings = ParsingUtils.getPlaybackSettings(body, mPlaybackSettingsResponseParser, mEventReporter);

        // The list is empty only when avCdnUrlSets is empty, since the first set is always kept;
        // in that case null is returned instead of an object.
        return result.isEmpty() ? null
                : new AudioVideoUrls(result, audioTrackMetadata, encodeId, playbackSettings, null, returnedTitleRendition);
    }
}
