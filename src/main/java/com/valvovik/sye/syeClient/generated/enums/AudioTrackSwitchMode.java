/*
 * Maps the two track switch mode codes, 0 and 1, to constants and back; parseValue rejects any
 * other number with an IllegalArgumentException that names it.
 */
package com.valvovik.sye.syeClient.generated.enums;

public enum AudioTrackSwitchMode {
    NewPlay(0),
    TrackChange(1);

    private final int value;

    AudioTrackSwitchMode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static AudioTrackSwitchMode parseValue(int value) {
        switch (value) {
            case 0:
                return NewPlay;
            case 1:
                return TrackChange;
            default:
                throw new IllegalArgumentException("No AudioTrackSwitchMode with value " + value);
        }
    }
}
