/*
 * Names the three material kinds an asset can have, each tied to a wire string equal to its
 * constant name; getValue gives that string out and forValue turns it back into a constant.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum AssetMaterialType implements NamedEnum {
    FEATURE("FEATURE"),
    TRAILER("TRAILER"),
    VALUE_ADDED("VALUE_ADDED");

    private final String strValue;

    private AssetMaterialType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Exact, case-sensitive match over values(), so "trailer" returns null rather than TRAILER; a
     * null argument throws NullPointerException from the precondition.
     */
    public static AssetMaterialType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (AssetMaterialType t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
