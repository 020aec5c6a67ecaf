/*
 * Validates the playback, then builds the request JSON once in the constructor and keeps it; the
 * getter hands back that same object. JSON errors are rethrown as the same exception the
 * validation throws, so callers handle one checked type.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a call to the PlaybackHealthService: which title and encode is playing, the CDNs it may be
 * streamed from and the one it is streamed from now, so the service can tell whether the playback should move.
 */
public class PlaybackHealthServiceRequest {
    private final JSONObject mRequestJSON;

    /**
     * @throws PlaybackHealthServiceRequestException when the playback has no title id or no content URL to report
     */
    public PlaybackHealthServiceRequest(@Nonnull final ContentSession contentSession,
            @Nonnull final AndroidIdentity identity, @Nonnull final AudioVideoUrls audioVideoUrls,
            @Nonnull final VideoSpecification videoSpecification) throws PlaybackHealthServiceRequestException {
        Preconditions.checkNotNull(contentSession, "contentSession");
        Preconditions.checkNotNull(identity, "identity");
        Preconditions.checkNotNull(audioVideoUrls, "audioVideoUrls");
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        final String titleId = videoSpecification.getTitleId();
        // Both null and empty title ids are rejected, before any JSON work.
        if (Strings.isNullOrEmpty(titleId)) {
            throw new PlaybackHealthServiceRequestException("The playback has no title id");
        }
        // Checking emptiness first guarantees the cdns array has at least one entry.
        if (audioVideoUrls.getContentUrls().isEmpty()) {
            throw new PlaybackHealthServiceRequestException("The playback has no content URLs");
        }
        try {
            final JSONArray cdns = new JSONArray();
            // CDN names go in the order of the URL list, duplicates kept, since JSONArray.put only
            // appends.
            for (final ContentUrl contentUrl : audioVideoUrls.getContentUrls()) {
                cdns.put(contentUrl.getCdnName());
            }
            // Without a URL selector, the session context's own content URL stands in as the
            // current one. With a selector, its current choice wins, so sessionId and currentCdn
            // follow any switch it has made.
            final ContentUrlSelector selector = contentSession.getContext().getContentUrlSelector();
            final ContentUrl currentUrl = selector == null
                    ? contentSession.getContext().getContentUrl() : selector.getCurrentContentUrl();
            mRequestJSON = new JSONObject()
                    .put("titleId", titleId)
                    .put("encodeId", audioVideoUrls.getEncodeId())
                    .put("sessionId", currentUrl.getSessionId())
                    .put("currentCdn", currentUrl.getCdnName())
                    .put("cdns", cdns);
        } catch (final JSONException e) {
            throw new PlaybackHealthServiceRequestException(e);
        }
    }

    @Nonnull
    public JSONObject getPlaybackHealthServiceRequestJSON() {
        // Returns the live JSONObject, not a copy, so a caller's edits change what later calls
        // see.
        return mRequestJSON;
    }
}
