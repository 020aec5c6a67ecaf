/*
 * Builds an audio frame from a JSON object and a side array of binary blobs. Codec, track id and
 * timing are read from the JSON, and the payload is the blob at the index stored under "data". The
 * constructor is private, so parse is the only way to build one.
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.AudioCodec;

import org.json.JSONException;
import org.json.JSONObject;

public final class AudioFrame {
    private AudioCodec codec;
    private long trackId;
    private long localTimeMicros;
    private long presentationDelayMicros;
    private byte[] data;

    /**
     * Returns null only for the exact text "null". A missing or mistyped key surfaces as a
     * RuntimeException wrapping the JSONException, while an unknown codec number or a blob index
     * outside binaries escapes unwrapped.
     */
    public static AudioFrame parse(String json, byte[][] binaries) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new AudioFrame(json, binaries);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private AudioFrame(String json, byte[][] binaries) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        codec = AudioCodec.parseValue(jsonObject.getInt("codec"));
        trackId = jsonObject.getLong("trackId");
        localTimeMicros = jsonObject.getLong("localTimeMicros");
        presentationDelayMicros = jsonObject.getLong("presentationDelayMicros");
        // The slot is kept by reference: for {"data": 1} the frame holds binaries[1] itself, and
        // getData returns that same array.
        data = binaries[jsonObject.getInt("data")];
    }

    public final AudioCodec getCodec() {
        return codec;
    }

    public final long getTrackId() {
        return trackId;
    }

    public final long getLocalTimeMicros() {
        return localTimeMicros;
    }

    public final byte[] getData() {
        return data;
    }
}
