/*
 * Holds a single language feature constant paired with its string form, converted by getValue and
 * forValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/** Defines the supported language features. */
public enum LanguageFeature implements NamedEnum {
    MLFv2 ("MLFv2");
    
    private final String strValue;
    
    LanguageFeature(final String strValue){
        this.strValue = strValue;
    }
    
    /**
     * Only the exact string "MLFv2" matches; "mlfv2" or any other string returns null, and a null
     * argument throws NullPointerException.
     */
    public static LanguageFeature forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final LanguageFeature enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
