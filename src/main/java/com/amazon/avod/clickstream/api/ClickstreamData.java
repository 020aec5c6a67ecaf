package com.amazon.avod.clickstream.api;

import com.google.common.base.Preconditions;

import org.json.JSONObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One clickstream event as reported: its JSON data and the session it belongs to. Built by
 * {@link ClickstreamDataBuilder}.
 */
public class ClickstreamData {
    private final JSONObject mData;
    private final String mSessionId;

    public ClickstreamData(@Nonnull final JSONObject data, @Nullable final String sessionId) {
        mData = Preconditions.checkNotNull(data, "data");
        mSessionId = sessionId;
    }

    /**
     * @return the event's data; the object itself, not a copy
     */
    @Nonnull
    public JSONObject getData() {
        return mData;
    }

    @Nullable
    public String getSessionId() {
        return mSessionId;
    }

    @Override
    public String toString() {
        return String.format("ClickstreamData[session=%s, %s]", mSessionId, mData);
    }
}
