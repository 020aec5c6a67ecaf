/*
 * Maps codes 0 to 8 to nine caption font styles and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Code 0 is Default and code 8 is CustomFont; each value matches the constant's position, so
 * getValue equals ordinal here.
 */
public enum FontStyle {
    Default(0),
    MonospacedSerifs(1),
    ProportionalSerifs(2),
    Monospaced(3),
    Proportional(4),
    Casual(5),
    Cursive(6),
    SmallCaps(7),
    CustomFont(8);

    private final int value;

    FontStyle(int i) {
        value = i;
    }

    public static FontStyle parseValue(int value) {
        switch (value) {
            case 0: return Default;
            case 1: return MonospacedSerifs;
            case 2: return ProportionalSerifs;
            case 3: return Monospaced;
            case 4: return Proportional;
            case 5: return Casual;
            case 6: return Cursive;
            case 7: return SmallCaps;
            case 8: return CustomFont;
            default: throw new IllegalArgumentException("No FontStyle with value " + value);
        }
    }

    /**
     * Malformed JSON, or an element that cannot be read as an int, raises JSONException; an int
     * outside 0 to 8 raises IllegalArgumentException from parseValue.
     */
    public static <T extends Collection<FontStyle>> T parseJsonArray(String json, T result) throws JSONException {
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
