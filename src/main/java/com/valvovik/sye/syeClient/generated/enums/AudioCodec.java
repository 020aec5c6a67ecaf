/*
 * Maps the numeric audio codec codes 0 to 4 to constants and back, and reads a JSON array of such
 * codes into a collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AudioCodec {
    Undefined(0),
    AAC(1),
    AC3(2),
    EC3(3),
    AC4(4);

    private final int value;

    AudioCodec(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static AudioCodec parseValue(int value) {
        switch (value) {
            case 0:
                return Undefined;
            case 1:
                return AAC;
            case 2:
                return AC3;
            case 3:
                return EC3;
            case 4:
                return AC4;
            default:
                throw new IllegalArgumentException("No AudioCodec with value " + value);
        }
    }

    /**
     * Adds to target in array order and returns that same target. If a later code is unknown, the
     * codes already added stay in it, and a Set target drops duplicates.
     */
    public static <T extends Collection<AudioCodec>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(AudioCodec.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
