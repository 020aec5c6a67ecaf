/*
 * Maps channel-fetch error codes to constants and back, and reads a JSON array of codes into a
 * collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SyeFetchChannelsError {
    Forbidden(0),
    BadRequest(1),
    AuthServerError(2),
    ServerError(3),
    NetworkError(4),
    UnexpectedStatus(5),
    /**
     * Codes run 0 to 5 and then jump to 99, and parseValue rejects everything between, so 6 or 98
     * throws IllegalArgumentException.
     */
    NoPitcher(99);

    private final int value;

    SyeFetchChannelsError(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static SyeFetchChannelsError parseValue(int value) {
        switch (value) {
            case 0:
                return Forbidden;
            case 1:
                return BadRequest;
            case 2:
                return AuthServerError;
            case 3:
                return ServerError;
            case 4:
                return NetworkError;
            case 5:
                return UnexpectedStatus;
            case 99:
                return NoPitcher;
            default:
                throw new IllegalArgumentException("No SyeFetchChannelsError with value " + value);
        }
    }

    /**
     * Adds in array order and returns target. For [4, 99] it adds NetworkError then NoPitcher, and
     * a non-integer element throws JSONException.
     */
    public static <T extends Collection<SyeFetchChannelsError>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(SyeFetchChannelsError.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
