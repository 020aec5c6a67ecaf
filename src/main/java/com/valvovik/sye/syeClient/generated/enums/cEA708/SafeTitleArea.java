/*
 * Maps codes 0 and 1 to the two safe title area percentages and back, converting JSON arrays of
 * codes through parseValue.
 */
package com.valvovik.sye.syeClient.generated.enums.cEA708;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SafeTitleArea {
    Percent_80(0),
    Percent_90(1);

    private final int value;

    SafeTitleArea(int i) {
        value = i;
    }

    /**
     * Code 0 is Percent_80 and code 1 is Percent_90; the code is not the percentage itself.
     */
    public static SafeTitleArea parseValue(int value) {
        switch (value) {
            case 0: return Percent_80;
            case 1: return Percent_90;
            default: throw new IllegalArgumentException("No SafeTitleArea with value " + value);
        }
    }

    /**
     * A JSON object or any other non-array text raises JSONException before result is touched.
     */
    public static <T extends Collection<SafeTitleArea>> T parseJsonArray(String json, T result) throws JSONException {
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
