/*
 * Builds a video frame from a JSON object and a side array of binary blobs. Codec, timing and flag
 * fields come from the JSON. The data, vps, sps and pps arrays are the blobs at the indices the
 * JSON stores under those keys. Some fields are public as well as exposed through getters.
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.VideoCodec;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoFrame {
    public VideoCodec codec;
    private long trackId;
    public boolean isIDRFrame;
    public long localTimeMicros;
    private long presentationDelayMicros;
    public byte[] data;
    private byte[] vps;
    public byte[] sps;
    public byte[] pps;
    private boolean decodeOnly;
    private boolean displayImmediately;

    public static VideoFrame parse(String json, byte[][] binaries) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new VideoFrame(json, binaries);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys are read in order, so an unknown codec fails before any other key is checked. All four
     * blob keys must be present, and two keys may name the same index, in which case both fields
     * share one array. For {"data": 3, "sps": 1} with five blobs, data is binaries[3] and sps is
     * binaries[1].
     */
    private VideoFrame(String json, byte[][] binaries) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        codec = VideoCodec.parseValue(jsonObject.getInt("codec"));
        trackId = jsonObject.getLong("trackId");
        isIDRFrame = jsonObject.getBoolean("isIDRFrame");
        localTimeMicros = jsonObject.getLong("localTimeMicros");
        presentationDelayMicros = jsonObject.getLong("presentationDelayMicros");
        data = binaries[jsonObject.getInt("data")];
        vps = binaries[jsonObject.getInt("vps")];
        sps = binaries[jsonObject.getInt("sps")];
        pps = binaries[jsonObject.getInt("pps")];
        decodeOnly = jsonObject.getBoolean("decodeOnly");
        displayImmediately = jsonObject.getBoolean("displayImmediately");
    }

    public final VideoCodec getCodec() {
        return codec;
    }

    public final boolean isIDRFrame() {
        return isIDRFrame;
    }

    public final long getLocalTimeMicros() {
        return localTimeMicros;
    }

    public final byte[] getData() {
        return data;
    }

    public final byte[] getSps() {
        return sps;
    }

    public final byte[] getPps() {
        return pps;
    }

    public final boolean isDecodeOnly() {
        return decodeOnly;
    }

    public final boolean isDisplayImmediately() {
        return displayImmediately;
    }
}
