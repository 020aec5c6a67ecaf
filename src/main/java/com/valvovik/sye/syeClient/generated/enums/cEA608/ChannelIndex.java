/*
 * Maps the integer codes 0 to 3 to four caption channel constants and back, and converts JSON
 * arrays of codes into constants through parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA608;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum ChannelIndex {
    CC1(0),
    CC2(1),
    CC3(2),
    CC4(3);

    private final int value;

    ChannelIndex(int i) {
        value = i;
    }

    /**
     * Codes outside 0 to 3 throw IllegalArgumentException instead of returning null.
     */
    public static ChannelIndex parseValue(int value) {
        switch (value) {
            case 0: return CC1;
            case 1: return CC2;
            case 2: return CC3;
            case 3: return CC4;
            default: throw new IllegalArgumentException("No ChannelIndex with value " + value);
        }
    }

    /**
     * Adds elements in array order, so "[1,3]" yields CC2 then CC4; a failing element leaves the
     * earlier ones already added to result.
     */
    public static <T extends Collection<ChannelIndex>> T parseJsonArray(String json, T result) throws JSONException {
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
