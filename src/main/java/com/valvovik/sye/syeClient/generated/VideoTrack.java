/*
 * Describes one video track read from JSON, offering a single-object parse and a list parse that
 * routes every array element back through it. Dimensions, bitrate, stream type, codec and MIME
 * type are set once in the private constructor and only read by getters.
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.VideoCodec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoTrack {
    private long trackId;
    private int width;
    private int height;
    private int bitrate;
    private int tsStreamType;
    private VideoCodec codec;
    private String mimeType;

    /**
     * Returns null only for the exact text "null"; a missing or mistyped key becomes a
     * RuntimeException.
     */
    public static VideoTrack parse(String json) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new VideoTrack(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty input array gives an empty list. An element that is JSON null or not an object
     * makes getJSONObject throw, so a failure anywhere discards the partly built list.
     */
    public static List<VideoTrack> parseList(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<VideoTrack> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(VideoTrack.parse(jsonArray.getJSONObject(i).toString()));
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private VideoTrack(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        trackId = jsonObject.getLong("trackId");
        width = jsonObject.getInt("width");
        height = jsonObject.getInt("height");
        bitrate = jsonObject.getInt("bitrate");
        tsStreamType = jsonObject.getInt("tsStreamType");
        // An unknown codec number throws IllegalArgumentException, which passes the JSONException
        // catch in parse.
        codec = VideoCodec.parseValue(jsonObject.getInt("codec"));
        mimeType = jsonObject.getString("mimeType");
    }

    public final long getTrackId() {
        return trackId;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final int getBitrate() {
        return bitrate;
    }

    public final int getTsStreamType() {
        return tsStreamType;
    }

    public final VideoCodec getCodec() {
        return codec;
    }

    public final String getMimeType() {
        return mimeType;
    }
}
