/*
 * Lists debug entry types, each carrying a JSON string equal to its constant name.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum DebugType implements NamedEnum {
    COLLECTION            ("COLLECTION"),
    AUTOBOT_TRANSACTION   ("AUTOBOT_TRANSACTION"),
    REQUEST_INFO          ("REQUEST_INFO"),
    LOG                   ("LOG"),
    CHURCHILL_TRANSACTION ("CHURCHILL_TRANSACTION"),
    CUSTOMER_INFO         ("CUSTOMER_INFO"),
    SCHEDULING_LOGS       ("SCHEDULING_LOGS"),
    ;

    private final String strValue;

    private DebugType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    /**
     * Scans values() in declaration order with a case-sensitive comparison;
     * Preconditions.checkNotNull throws NullPointerException on null input, and an unknown string
     * returns null, so callers must handle the null result.
     */
    @Nullable
    public static DebugType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (final DebugType en : values()) {
            if (en.strValue.equals(value)) {
                return en;
            }
        }
        return null;
    }
}
