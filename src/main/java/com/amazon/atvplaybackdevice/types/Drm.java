package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Drm implements NamedEnum {
    Widevine2("Widevine2"),
    FairPlay("FairPlay"),
    Marlin("Marlin"),
    PlayReady("PlayReady"),
    WidevineAbr("WidevineAbr"),
    WidevinePdl("WidevinePdl"),
    CENC("CENC"),
    WMRM("WMRM"),
    /**
     * NONE is a real entry matched by "NONE"; unknown strings still return null.
     */
    NONE("NONE"),
    ;

    private final String strValue;

    Drm(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the Drm which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static Drm forValue(String value) {
        Preconditions.checkNotNull(value);

        // Linear scan of nine constants; values() copies the array on each call.
        for (Drm entry : values()) {
            if (entry.strValue.equals(value)) {
                return entry;
            }
        }

        return null;
    }

    public String getValue() {
        return strValue;
    }
}
