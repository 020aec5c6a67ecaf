/*
 * Lists the update policies, each paired with the exact string that stands for it in JSON;
 * forValue and getValue convert in each direction.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Update Policy Type
 */
public enum UpdatePolicyType implements NamedEnum{
    STALE_WHILE_REFRESH("staleWhileRefresh"),
    NEVER_STALE("neverStale"),
    STALE_IF_ERROR("staleIfError");

    private final String strValue;

    UpdatePolicyType(final String aStrValue) {
        this.strValue = aStrValue;
    }

    /**
     * Matching is exact and case-sensitive; an unmatched string returns null, and a null argument
     * throws NullPointerException.
     */
    public static UpdatePolicyType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (UpdatePolicyType each : UpdatePolicyType.values()) {
            if (each.strValue.equals(value)) {
                return each;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
