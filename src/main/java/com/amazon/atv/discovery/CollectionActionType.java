/*
 * Lists the collection action kinds with the exact strings they carry in JSON, and maps such a
 * string back to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum CollectionActionType implements NamedEnum {
    MORE("more"),
    ZOOMOUT("zoomOut"),
    ZOOMIN("zoomIn");

    private final String strValue;

    private CollectionActionType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Linear, case-sensitive scan: "zoomIn" returns ZOOMIN, "ZOOMIN" returns null, and a null
     * argument throws NullPointerException.
     */
    public static CollectionActionType forValue(String value) {
        Preconditions.checkNotNull(value);
        CollectionActionType[] types = values();
        int length = types.length;

        for(int i = 0; i < length; ++i) {
            CollectionActionType type = types[i];
            if(type.strValue.equals(value)) {
                return type;
            }
        }

        return null;
    }

    public String getValue() {
        return this.strValue;
    }
}
