/*
 * Describes one audio track read from JSON, with a single-object parse and a list parse that feeds
 * each array element back through it. Every field is set once in the private constructor and
 * afterwards only read through getters.
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.AudioCodec;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioTrack2 {
    private long trackId;
    private String language;
    private int bitrate;
    private int samplerate;
    private int numChannels;
    private int tsStreamType;
    private AudioCodec codec;
    private String mimeType;

    /**
     * Only the literal text "null" yields null; any JSONException from a missing or mistyped key
     * is rethrown as an unchecked RuntimeException.
     */
    public static AudioTrack2 parse(String json) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new AudioTrack2(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty array gives an empty list. Each element must itself be an object, since
     * getJSONObject throws on numbers, strings or JSON null, so the list never holds null. Each
     * element is serialized back to text and parsed again by parse.
     */
    public static List<AudioTrack2> parseList(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<AudioTrack2> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(AudioTrack2.parse(jsonArray.getJSONObject(i).toString()));
            }
            return list;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private AudioTrack2(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        trackId = jsonObject.getLong("trackId");
        language = jsonObject.getString("language");
        bitrate = jsonObject.getInt("bitrate");
        samplerate = jsonObject.getInt("samplerate");
        numChannels = jsonObject.getInt("numChannels");
        tsStreamType = jsonObject.getInt("tsStreamType");
        // An unknown codec number throws IllegalArgumentException here, which the catch in parse
        // does not intercept.
        codec = AudioCodec.parseValue(jsonObject.getInt("codec"));
        mimeType = jsonObject.getString("mimeType");
    }

    public final long getTrackId() {
        return trackId;
    }

    public final String getLanguage() {
        return language;
    }

    public final int getBitrate() {
        return bitrate;
    }

    public final int getSamplerate() {
        return samplerate;
    }

    public final int getNumChannels() {
        return numChannels;
    }

    public final int getTsStreamType() {
        return tsStreamType;
    }

    public final AudioCodec getCodec() {
        return codec;
    }

    public final String getMimeType() {
        return mimeType;
    }
}
