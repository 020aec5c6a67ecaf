/*
 * Keeps the latest live-origin status snapshot taken from a download response header and derives
 * from it which origins are reported down. updateOriginStatus parses the header and replaces the
 * snapshot only when parsing succeeds, so a missing or malformed header keeps the previous one.
 * getBlacklistedOrigins reads whichever snapshot is current. The snapshot sits in an
 * AtomicReference, so updates and reads from different threads need no lock.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purpose of this manager is to parse Live Origin status from response headers and
 * then maintain this status for making failover call.
 */
public class LiveOriginStatusManager {

    /**
     * Header key for live origin status. Its json value represents all the available live origins and their
     * status.
     */
    @VisibleForTesting
    static final String ORIGIN_STATUS_KEY = "x-amz-live-playback-stream-status";

    private static final String CURRENT_STATUS_KEY = "currentStatus";
    private static final String STATUS_DOWN = "down";

    /**
     * Null until the first parsable header arrives, and until then getBlacklistedOrigins returns
     * an empty list.
     */
    private AtomicReference<JSONObject> mOriginStatusJSONObject = new AtomicReference<>();

    private JSONObject extractOriginMap(@Nonnull final DownloadStatistics downloadStatistics) {
        Map<String, List<String>> headerMap = downloadStatistics.getUnformattedHeaders();
        if (headerMap == null) {
            return null;
        }
        // Looked up with the exact key, and only the first value of the header is parsed.
        List<String> originStatusList = headerMap.get(ORIGIN_STATUS_KEY);
        if (originStatusList == null || originStatusList.isEmpty()) {
            return null;
        }
        final JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(originStatusList.get(0));
        } catch (final JSONException jsonException) {
            DLog.exceptionf(jsonException, "Cannot parse origin map : " + originStatusList.get(0));
            return null;
        }
        return jsonObject;
    }


    /**
     * Returns all the Live Origins that should be blacklisted
     */
    @Nonnull
    public List<String> getBlacklistedOrigins() {
        List<String> blacklsitedOrigins = Lists.newArrayList();
        JSONObject statusJSONObject = mOriginStatusJSONObject.get();
        if (statusJSONObject == null) {
            return blacklsitedOrigins;
        }

        // For a snapshot such as {"a":{"currentStatus":"DOWN"},"b":{"currentStatus":"up"}} only
        // "a" is added, since the status compare ignores case; entries the cast yields null for
        // are skipped, and a JSONException on one key is logged without stopping the loop.
        for (Iterator<String> iterator = statusJSONObject.keys(); iterator.hasNext(); ) {
            String origin = iterator.next();
            try {
                JSONObject originJSONObject = CastUtils.castTo(statusJSONObject.get(origin), JSONObject.class);
                if (originJSONObject != null && STATUS_DOWN.equalsIgnoreCase(originJSONObject.optString(CURRENT_STATUS_KEY))) {
                    blacklsitedOrigins.add(origin);
                }
            } catch (final JSONException ex) {
                DLog.exceptionf(ex, "Threw JSONException while trying to parse origin status: " + statusJSONObject);
            }
        }

        return blacklsitedOrigins;
    }


    public void updateOriginStatus(@Nonnull final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        JSONObject jsonObject = extractOriginMap(downloadStatistics);
        if (jsonObject != null) {
            // The previous snapshot is discarded whole, not merged with the new one.
            mOriginStatusJSONObject.getAndSet(jsonObject);
        }
    }

}
