/*
 * Names three kinds of live fragment map entry and pairs each with its wire string; for example,
 * LOW_LATENCY is paired with "LowLatency".
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum XrayLiveFragmentMapEntryType implements NamedEnum {

    LOW_LATENCY("LowLatency"),

    DASH("DASH"),

    HLS("HLS"),

    ;

    private final String strValue;

    private XrayLiveFragmentMapEntryType(final String val) {
        this.strValue = val;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static XrayLiveFragmentMapEntryType forValue(final String val) {
        Preconditions.checkNotNull(val);
        for (XrayLiveFragmentMapEntryType typVal : XrayLiveFragmentMapEntryType.values()) {
            if (typVal.strValue.equals(val)) {
                return typVal;
            }
        }

        return null;
    }

}
