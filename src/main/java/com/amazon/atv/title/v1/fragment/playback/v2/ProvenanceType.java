/*
 * Lists provenance kinds, each paired with the exact string used for it, and looks constants up
 * from that string.
 */
package com.amazon.atv.title.v1.fragment.playback.v2;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ProvenanceType implements NamedEnum {

    SUBSCRIPTION("SUBSCRIPTION")
    ;

    private final String strValue;
    private ProvenanceType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * A case-sensitive scan of values(). A null argument throws NullPointerException, and an
     * unmatched string returns null.
     */
    public final static ProvenanceType forValue(String value) {
        Preconditions.checkNotNull(value);
        for (ProvenanceType e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
