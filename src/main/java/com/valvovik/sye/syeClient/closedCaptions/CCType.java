package com.valvovik.sye.syeClient.closedCaptions;

/**
 * Closed caption standard of a caption block: NTSC (CEA-608) or DTV (CEA-708). The value is the
 * code the native player uses for the selected caption type.
 */
public enum CCType {
    NTSCC(0),
    DTVCC(1);

    private final int value;

    CCType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Only 0 and 1 are accepted; anything else throws IllegalArgumentException.
     */
    public static CCType parseValue(int value) {
        switch (value) {
            case 0:
                return NTSCC;
            case 1:
                return DTVCC;
            default:
                throw new IllegalArgumentException("No CCType with value " + value);
        }
    }
}
