package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Each constant carries its JSON string. ASIN maps to "asin".
 */
public enum ItemIdType implements NamedEnum {
    ASIN("asin"), 
    
    GTI("gti"), ;
    
    private final String strValue;
    
    private ItemIdType(String value) {
        this.strValue = value;
    }
    
    /**
     * Find the enum value that matches the provided string value.
     * 
     * @param strValue the string value to search with
     * @return the enum value which maps to the provided string. Returns null if there is no matching value.
     */
    public static ItemIdType forValue(String strValue) {
        // A null input throws NullPointerException. An unknown string returns null, so callers
        // must check the result. Matching is case-sensitive: "gti" gives GTI, but "GTI" gives
        // null.
        Preconditions.checkNotNull(strValue);
        for (ItemIdType enumValue : ItemIdType.values()) {
            if (enumValue.strValue.equals(strValue)) {
                return enumValue;
            }
        }
        return null;
    }
    
    @Override
    public String getValue() {
        return strValue;
    }
}
