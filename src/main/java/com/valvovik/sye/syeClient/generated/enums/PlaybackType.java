/*
 * Maps playback type codes 0 to 2 to constants and back, and reads a JSON array of codes into a
 * collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum PlaybackType {
    Live(0),
    Offset(1),
    UtcTime(2);

    private final int value;

    PlaybackType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static PlaybackType parseValue(int value) {
        switch (value) {
            case 0:
                return Live;
            case 1:
                return Offset;
            case 2:
                return UtcTime;
            default:
                throw new IllegalArgumentException("No PlaybackType with value " + value);
        }
    }

    /**
     * Elements must be integers, else JSONException. For [0,2] the target gains Live then UtcTime,
     * and the same target object is returned.
     */
    public static <T extends Collection<PlaybackType>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(PlaybackType.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
