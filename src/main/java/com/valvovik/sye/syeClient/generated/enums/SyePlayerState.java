/*
 * Maps player state codes 0 to 5 to constants and back, and reads a JSON array of codes into a
 * collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SyePlayerState {
    Stopped(0),
    Loading(1),
    Playing(2),
    Stalled(3),
    AIS(4),
    Error(5);

    private final int value;

    SyePlayerState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Code 5 gives the Error constant; a negative code or one of 6 and above throws
     * IllegalArgumentException.
     */
    public static SyePlayerState parseValue(int value) {
        switch (value) {
            case 0:
                return Stopped;
            case 1:
                return Loading;
            case 2:
                return Playing;
            case 3:
                return Stalled;
            case 4:
                return AIS;
            case 5:
                return Error;
            default:
                throw new IllegalArgumentException("No SyePlayerState with value " + value);
        }
    }

    /**
     * For [2, 3] the target gains Playing then Stalled and is returned as the same object; a
     * non-integer element throws JSONException.
     */
    public static <T extends Collection<SyePlayerState>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(SyePlayerState.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
