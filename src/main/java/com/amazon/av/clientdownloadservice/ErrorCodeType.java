/*
 * Error code enum with a single constant, DEFAULT, mapped to and from its wire string.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ErrorCodeType implements NamedEnum {
    DEFAULT( "DEFAULT" )
    ;

    private final String strValue;

    private ErrorCodeType( final String strValue ) {
        this.strValue = strValue;
    }

    /**
     * Exact, case-sensitive match against the one constant's string. A null argument throws
     * NullPointerException, and any other string returns null.
     */
    public static ErrorCodeType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final ErrorCodeType en : ErrorCodeType.values()) {
            if (en.strValue.equals(value))
              return en;
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
