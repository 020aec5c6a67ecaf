/*
 * Maps player error codes 1 to 22 to constants and back, and reads a JSON array of codes into a
 * collection the caller supplies. Each constant's value is its position plus one, and the switch
 * in parseValue lists the same pairs, so the two must be edited together.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SyePlayerError {
    /**
     * Numbering starts at 1, so a code of 0 is not a valid error and parseValue throws for it.
     */
    Forbidden(1),
    AuthServerError(2),
    BadRequest(3),
    ChannelNotFound(4),
    NoPitcher(5),
    TimeshiftOutOfRange(6),
    UnexpectedStatus(7),
    ServerError(8),
    UnsupportedVersion(9),
    CommunicationTimeout(10),
    UnknownChannel(11),
    UnknownTrack(12),
    /**
     * This constant is named Exception: inside this enum, the simple name Exception in an
     * expression refers to it, not to java.lang.Exception.
     */
    Exception(13),
    ReallocateStream(14),
    DRMNoKeyError(15),
    DRMError(16),
    NetworkError(17),
    SendError(18),
    BadInput(19),
    UnsupportedVideoFormat(20),
    UnsupportedAudioFormat(21),
    ApplicationSuspended(22);

    private final int value;

    SyePlayerError(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Looks up by literal case labels rather than the value field. Any code outside 1 to 22, for
     * example 23, throws an IllegalArgumentException naming it.
     */
    public static SyePlayerError parseValue(int value) {
        switch (value) {
            case 1:
                return Forbidden;
            case 2:
                return AuthServerError;
            case 3:
                return BadRequest;
            case 4:
                return ChannelNotFound;
            case 5:
                return NoPitcher;
            case 6:
                return TimeshiftOutOfRange;
            case 7:
                return UnexpectedStatus;
            case 8:
                return ServerError;
            case 9:
                return UnsupportedVersion;
            case 10:
                return CommunicationTimeout;
            case 11:
                return UnknownChannel;
            case 12:
                return UnknownTrack;
            case 13:
                return Exception;
            case 14:
                return ReallocateStream;
            case 15:
                return DRMNoKeyError;
            case 16:
                return DRMError;
            case 17:
                return NetworkError;
            case 18:
                return SendError;
            case 19:
                return BadInput;
            case 20:
                return UnsupportedVideoFormat;
            case 21:
                return UnsupportedAudioFormat;
            case 22:
                return ApplicationSuspended;
            default:
                throw new IllegalArgumentException("No SyePlayerError with value " + value);
        }
    }

    /**
     * Returns target after adding each code in array order; elements added before a failing code
     * remain in target.
     */
    public static <T extends Collection<SyePlayerError>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(SyePlayerError.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
