/*
 * Maps codes 1 to 6 to six caption services and back, converting JSON arrays of codes through
 * parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Codes start at 1, so getValue is one more than ordinal: PrimaryLanguage has ordinal 0 but value
 * 1.
 */
public enum ServiceIndex {
    PrimaryLanguage(1),
    SecondaryLanguage(2),
    Service3(3),
    Service4(4),
    Service5(5),
    Service6(6);

    private final int value;

    ServiceIndex(int i) {
        value = i;
    }

    /**
     * Zero is not a valid code here and throws IllegalArgumentException, as do values above 6.
     */
    public static ServiceIndex parseValue(int value) {
        switch (value) {
            case 1: return PrimaryLanguage;
            case 2: return SecondaryLanguage;
            case 3: return Service3;
            case 4: return Service4;
            case 5: return Service5;
            case 6: return Service6;
            default: throw new IllegalArgumentException("No ServiceIndex with value " + value);
        }
    }

    /**
     * "[1,2]" yields PrimaryLanguage then SecondaryLanguage, while "[0]" throws.
     */
    public static <T extends Collection<ServiceIndex>> T parseJsonArray(String json, T result) throws JSONException {
        JSONArray jsonParts = new JSONArray(json);
        for (int i = 0; i < jsonParts.length(); i++) {
            result.add(parseValue(jsonParts.getInt(i)));
        }
        return result;
    }

    public final int getValue() {
        return value;
    }
}
