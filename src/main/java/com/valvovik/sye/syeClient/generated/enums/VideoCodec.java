/*
 * Maps video codec codes 0 to 2 to constants and back. parseValue throws IllegalArgumentException
 * naming the number for any other code, so a frame or track holding code 3 fails to parse.
 */
package com.valvovik.sye.syeClient.generated.enums;

public enum VideoCodec {
    Undefined(0),
    H264(1),
    HEVC(2);

    private final int value;

    VideoCodec(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static VideoCodec parseValue(int value) {
        switch (value) {
            case 0:
                return Undefined;
            case 1:
                return H264;
            case 2:
                return HEVC;
            default:
                throw new IllegalArgumentException("No VideoCodec with value " + value);
        }
    }
}
