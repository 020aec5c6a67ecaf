/*
 * Maps codes 0 to 5 to six caption edge styles and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum EdgeStyle {
    None(0),
    Raised(1),
    Depressed(2),
    Uniform(3),
    LeftDropShadow(4),
    RightDropShadow(5);

    private final int value;

    EdgeStyle(int i) {
        value = i;
    }

    /**
     * Code 0 maps to None, so a zero code is a valid style rather than a missing one; negative
     * values and values above 5 throw.
     */
    public static EdgeStyle parseValue(int value) {
        switch (value) {
            case 0: return None;
            case 1: return Raised;
            case 2: return Depressed;
            case 3: return Uniform;
            case 4: return LeftDropShadow;
            case 5: return RightDropShadow;
            default: throw new IllegalArgumentException("No EdgeStyle with value " + value);
        }
    }

    /**
     * Returns the same collection that was passed in, so callers may pass a new set or list
     * inline.
     */
    public static <T extends Collection<EdgeStyle>> T parseJsonArray(String json, T result) throws JSONException {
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
