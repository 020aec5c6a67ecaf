package com.amazon.avod.media.service;

import com.amazon.avod.net.ATVRawJsonServiceResponseParser;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the PlaybackHealthService's answer into a {@link PlaybackHealthServiceResponse}; its keys are the names of
 * the response's fields. Missing flags are false, a missing CDN list is empty and a missing error means none.
 */
public class PlaybackHealthServiceResponseParser extends ATVRawJsonServiceResponseParser<PlaybackHealthServiceResponse> {
    @Override
    protected PlaybackHealthServiceResponse parseJsonBody(final JSONObject json) throws JSONException {
        final ImmutableList.Builder<PlaybackHealthServiceResponse.CdnInfo> cdnInfoList = ImmutableList.builder();
        final JSONArray cdns = json.optJSONArray("cdnInfoList");
        for (int i = 0; cdns != null && i < cdns.length(); i++) {
            final JSONObject cdn = cdns.getJSONObject(i);
            cdnInfoList.add(new PlaybackHealthServiceResponse.CdnInfo(cdn.getString("cdnName"), cdn.getDouble("cdnWeight")));
        }
        final JSONObject error = json.optJSONObject("errorInfo");
        final PlaybackHealthServiceResponse.ErrorInfo errorInfo = error == null ? null
                : new PlaybackHealthServiceResponse.ErrorInfo(error.getInt("errorCode"), error.getString("errorMessage"));
        return new PlaybackHealthServiceResponse(json.optBoolean("shouldCallPrs", false),
                json.optBoolean("shouldClosePlayer", false), cdnInfoList.build(), errorInfo, json.getInt("heartbeat"));
    }
}
