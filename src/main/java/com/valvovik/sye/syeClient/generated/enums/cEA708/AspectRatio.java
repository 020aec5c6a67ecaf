/*
 * Maps codes 0 and 1 to the two aspect ratios and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum AspectRatio {
    Aspect_16_9(0),
    Aspect_4_3(1);

    private final int value;

    AspectRatio(int i) {
        value = i;
    }

    /**
     * Only 0 and 1 are accepted; for example, 2 throws IllegalArgumentException.
     */
    public static AspectRatio parseValue(int value) {
        switch (value) {
            case 0: return Aspect_16_9;
            case 1: return Aspect_4_3;
            default: throw new IllegalArgumentException("No AspectRatio with value " + value);
        }
    }

    /**
     * An empty array "[]" leaves result unchanged and returns it as given.
     */
    public static <T extends Collection<AspectRatio>> T parseJsonArray(String json, T result) throws JSONException {
        JSONArray jsonParts = new JSONArray(json);
        for (int i = 0; i < jsonParts.length(); i++) {
            result.add(parseValue(jsonParts.getInt(i)));
        }
        return result;
    }

    public final int getValue() {
        return value;
    }
}
