/*
 * Maps search predicate codes 0 to 2 to constants and back, and reads a JSON array of codes into a
 * collection the caller supplies.
 */
package com.valvovik.sye.syeClient.generated.enums;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public enum SearchPredicate {
    Closest(0),
    Forward(1),
    Backward(2);

    private final int value;

    SearchPredicate(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static SearchPredicate parseValue(int value) {
        switch (value) {
            case 0:
                return Closest;
            case 1:
                return Forward;
            case 2:
                return Backward;
            default:
                throw new IllegalArgumentException("No SearchPredicate with value " + value);
        }
    }

    /**
     * Returns target itself so a fresh collection can be filled inline. An unknown code stops the
     * loop with IllegalArgumentException, and the codes added before it remain in target.
     */
    public static <T extends Collection<SearchPredicate>> T parseJsonArray(String json, T target) throws JSONException {
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++) {
            target.add(SearchPredicate.parseValue(jsonArray.getInt(i)));
        }
        return target;
    }
}
