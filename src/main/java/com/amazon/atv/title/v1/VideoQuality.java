/*
 * Maps three video quality labels to enum constants. getValue returns a constant's label, and
 * forValue finds the constant whose label matches a string exactly.
 */
package com.amazon.atv.title.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum VideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD");

    private final String strValue;

    private VideoQuality(String strValue) {
        this.strValue = strValue;
    }

    public static VideoQuality forValue(String strValue) {
        Preconditions.checkNotNull(strValue);
        VideoQuality[] values = values();
        int length = values.length;

        for(int i = 0; i < length; ++i) {
            VideoQuality value = values[i];
            if (value.strValue.equals(strValue)) {
                return value;
            }
        }

        // A label that matches no constant, such as lowercase "hd", returns null; only a null
        // argument throws.
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
