/*
 * Maps codes 0 to 3 to four text justifications and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The order is Left, Right, Center, Full, so code 1 is Right, not Center.
 */
public enum Justification {
    Left(0),
    Right(1),
    Center(2),
    Full(3);

    private final int value;

    Justification(int i) {
        value = i;
    }

    public static Justification parseValue(int value) {
        switch (value) {
            case 0: return Left;
            case 1: return Right;
            case 2: return Center;
            case 3: return Full;
            default: throw new IllegalArgumentException("No Justification with value " + value);
        }
    }

    /**
     * Whether duplicates are kept depends on result: "[2,2]" adds Center twice to a list but only
     * once to a set.
     */
    public static <T extends Collection<Justification>> T parseJsonArray(String json, T result) throws JSONException {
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
