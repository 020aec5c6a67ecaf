/*
 * Maps codes 0 to 4 to five pen sizes and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Codes do not follow size order: VerySmall is 3 and VeryLarge is 4, coming after Small 0,
 * Standard 1 and Large 2.
 */
public enum PenSize {
    Small(0),
    Standard(1),
    Large(2),
    VerySmall(3),
    VeryLarge(4);

    private final int value;

    PenSize(int i) {
        value = i;
    }

    public static PenSize parseValue(int value) {
        switch (value) {
            case 0: return Small;
            case 1: return Standard;
            case 2: return Large;
            case 3: return VerySmall;
            case 4: return VeryLarge;
            default: throw new IllegalArgumentException("No PenSize with value " + value);
        }
    }

    /**
     * An input of "[3,1]" adds VerySmall and then Standard to result.
     */
    public static <T extends Collection<PenSize>> T parseJsonArray(String json, T result) throws JSONException {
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
