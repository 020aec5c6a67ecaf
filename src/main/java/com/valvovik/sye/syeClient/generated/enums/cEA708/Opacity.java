/*
 * Maps codes 0 to 3 to four caption opacity levels and back, converting JSON arrays of codes
 * through parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum Opacity {
    Solid(0),
    Flash(1),
    Translucent(2),
    Transparent(3);

    private final int value;

    Opacity(int i) {
        value = i;
    }

    /**
     * Code 0 is Solid and code 3 is Transparent; any other value throws IllegalArgumentException.
     */
    public static Opacity parseValue(int value) {
        switch (value) {
            case 0: return Solid;
            case 1: return Flash;
            case 2: return Translucent;
            case 3: return Transparent;
            default: throw new IllegalArgumentException("No Opacity with value " + value);
        }
    }

    /**
     * result grows in place as each element is parsed, so a failing element leaves the earlier
     * ones added.
     */
    public static <T extends Collection<Opacity>> T parseJsonArray(String json, T result) throws JSONException {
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
