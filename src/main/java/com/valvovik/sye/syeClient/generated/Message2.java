/*
 * Builds a message from a JSON object holding an id, three flags and a local timestamp, plus an
 * index into a shared array of binary blobs that supplies the payload bytes.
 */
package com.valvovik.sye.syeClient.generated;

import org.json.JSONException;
import org.json.JSONObject;

public final class Message2 {
    private long messageId;
    private boolean isSynchronized;
    private boolean isSticky;
    private boolean isCleared;
    private long localTimeMicros;
    private byte[] data;

    /**
     * Only the exact text "null" gives null; a missing flag, or one that is not a boolean, raises
     * a JSONException that is rethrown as RuntimeException.
     */
    public static Message2 parse(String json, byte[][] binaries) {
        if ("null".equals(json)) {
            return null;
        }
        try {
            return new Message2(json, binaries);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private Message2(String json, byte[][] binaries) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        messageId = jsonObject.getLong("messageId");
        isSynchronized = jsonObject.getBoolean("isSynchronized");
        isSticky = jsonObject.getBoolean("isSticky");
        isCleared = jsonObject.getBoolean("isCleared");
        localTimeMicros = jsonObject.getLong("localTimeMicros");
        // The array slot is kept by reference, so for {"data": 0} getData returns binaries[0]
        // itself.
        data = binaries[jsonObject.getInt("data")];
    }

    public final long getMessageId() {
        return messageId;
    }

    public final boolean isSynchronized() {
        return isSynchronized;
    }

    public final boolean isSticky() {
        return isSticky;
    }

    public final boolean isCleared() {
        return isCleared;
    }

    public final long getLocalTimeMicros() {
        return localTimeMicros;
    }

    public final byte[] getData() {
        return data;
    }
}
