/*
 * Marks how content is laid out in time, and is read from and written to JSON by its string label.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.annotation.Nullable;

public enum ContiguityType {
    Contiguous("Contiguous"),
    Noncontiguous("Noncontiguous"),
    Unknown("Unknown");
    
    private final String strValue;
    
    ContiguityType(final String strValue) {
        this.strValue = strValue;
    }
    
    @JsonCreator
    @Nullable
    public static ContiguityType forValue(final String value) {
        // Matching ignores case, so "contiguous" yields Contiguous. A null or unmatched string
        // returns null, not Unknown.
        if (value != null) {
            for (final ContiguityType eval : values()) {
                if (value.equalsIgnoreCase(eval.getValue())) {
                    return eval;
                }
            }
        }
        return null;
    }

    @JsonValue
    public String getValue() {
        return strValue; 
    }
}
