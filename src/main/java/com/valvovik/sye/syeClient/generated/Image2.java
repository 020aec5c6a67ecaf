/*
 * Builds an image from a JSON object and a side array of binary blobs. Size, MIME type, codec and
 * server time come from the JSON, and the encoded bytes are the blob at the index stored under
 * "data".
 */
package com.valvovik.sye.syeClient.generated;

import com.valvovik.sye.syeClient.generated.enums.ImageCodec;

import org.json.JSONException;
import org.json.JSONObject;

public final class Image2 {
    private ImageCodec codec;
    private long serverUtcTimeMillis;
    private String mimeType;
    private int width;
    private int height;
    private byte[] data;

    /**
     * Returns null only for the literal "null". Key errors become a RuntimeException, while an
     * unknown codec or a blob index outside binaries escapes as its own unchecked exception.
     */
    public static Image2 parse(String json, byte[][] binaries) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new Image2(json, binaries);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private Image2(String json, byte[][] binaries) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        codec = ImageCodec.parseValue(jsonObject.getInt("codec"));
        serverUtcTimeMillis = jsonObject.getLong("serverUtcTimeMillis");
        mimeType = jsonObject.getString("mimeType");
        width = jsonObject.getInt("width");
        height = jsonObject.getInt("height");
        data = binaries[jsonObject.getInt("data")];
    }

    public final long getServerUtcTimeMillis() {
        return serverUtcTimeMillis;
    }

    public final String getMimeType() {
        return mimeType;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final byte[] getData() {
        return data;
    }
}
