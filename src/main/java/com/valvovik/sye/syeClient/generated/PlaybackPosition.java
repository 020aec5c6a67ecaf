/*
 * Reads a playback position from JSON: a playback type plus the current and live positions as UTC
 * milliseconds.
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.PlaybackType;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackPosition {
    private PlaybackType playbackType;
    private long currentPosUtcMillis;
    private long livePosUtcMillis;

    /**
     * The literal "null" yields null. Any other input must parse as an object with all three keys,
     * else a RuntimeException wraps the JSONException.
     */
    public static PlaybackPosition parse(String json) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new PlaybackPosition(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private PlaybackPosition(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        // A type number outside 0 to 2 throws IllegalArgumentException, which passes through parse
        // unwrapped.
        playbackType = PlaybackType.parseValue(jsonObject.getInt("playbackType"));
        currentPosUtcMillis = jsonObject.getLong("currentPosUtcMillis");
        livePosUtcMillis = jsonObject.getLong("livePosUtcMillis");
    }

    public final PlaybackType getPlaybackType() {
        return playbackType;
    }

    public final long getCurrentPosUtcMillis() {
        return currentPosUtcMillis;
    }

    public final long getLivePosUtcMillis() {
        return livePosUtcMillis;
    }
}
