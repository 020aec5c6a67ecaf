/*
 * Maps codes 0 to 8 to nine anchor positions and back, and converts JSON arrays of codes into
 * constants through parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Codes run row by row over a three-by-three grid: 0 to 2 are the top row, 3 to 5 the middle row
 * and 6 to 8 the bottom row, so code 4 is Center.
 */
public enum AnchorPoint {
    TopLeft(0),
    TopCenter(1),
    TopRight(2),
    Left(3),
    Center(4),
    Right(5),
    BottomLeft(6),
    BottomCenter(7),
    BottomRight(8);

    private final int value;

    AnchorPoint(int i) {
        value = i;
    }

    public static AnchorPoint parseValue(int value) {
        switch (value) {
            case 0: return TopLeft;
            case 1: return TopCenter;
            case 2: return TopRight;
            case 3: return Left;
            case 4: return Center;
            case 5: return Right;
            case 6: return BottomLeft;
            case 7: return BottomCenter;
            case 8: return BottomRight;
            default: throw new IllegalArgumentException("No AnchorPoint with value " + value);
        }
    }

    /**
     * Each element must be an integer from 0 to 8; otherwise the call throws after the earlier
     * elements are already in result.
     */
    public static <T extends Collection<AnchorPoint>> T parseJsonArray(String json, T result) throws JSONException {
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
