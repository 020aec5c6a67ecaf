/*
 * Names the kinds of fragment download with fixed integer codes 0 to 2; valueOf(int) and getValue
 * convert between a code and its constant.
 */
package com.amazon.avod.content.dash.quality.heuristic;

/**
 * Enum that describes the download fragment's type
 */
public enum FragmentType {
    DEFAULT(0),
    BASELINE(1),
    UPGRADE(2);

    private final int mValue;

    private FragmentType(final int value) {
        mValue = value;
    }

    public static FragmentType valueOf(final int value) {
        for (final FragmentType fragmentType : FragmentType.values()) {
            if (fragmentType.mValue == value) {
                return fragmentType;
            }
        }
        // A code outside 0 to 2 throws rather than returning null.
        throw new IllegalArgumentException(String.format("There is no fragment type with value %s", value));
    }

    public int getValue() {
        return mValue;
    }
}
