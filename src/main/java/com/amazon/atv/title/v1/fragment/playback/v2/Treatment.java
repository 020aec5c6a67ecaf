/*
 * Lists the known treatment names, each tied to the JSON string it is read from, and forValue does
 * the reverse lookup.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Treatment implements NamedEnum {
    PROVENANCE("PROVENANCE");

    private final String value;

    private Treatment(final String value) {
        this.value = value;
    }

    /**
     * Scans values() in order. A null argument throws NullPointerException, and a string that
     * matches no constant, such as lowercase "provenance", returns null instead of throwing.
     */
    public static Treatment forValue(final String value) {
        Preconditions.checkNotNull(value);

        Treatment result = null;
        for (final Treatment f : Treatment.values()) {
            if (f.getValue().equals(value)) {
                result = f;
                break;
            }
        }
        return result;
    }

    @Override
    public String getValue() {
        return value;
    }
}
