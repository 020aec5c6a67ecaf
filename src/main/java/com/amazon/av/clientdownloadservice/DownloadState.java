/*
 * Two-state download completion flag, mapped to and from its wire string through forValue and
 * getValue.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum DownloadState implements NamedEnum {
    COMPLETE( "COMPLETE" ),
    INCOMPLETE( "INCOMPLETE" )
    ;

    private final String strValue;

    private DownloadState( final String strValue ) {
        this.strValue = strValue;
    }

    /**
     * Linear, case-sensitive search over values(). A null argument throws NullPointerException,
     * and an unmatched string returns null, which callers must check.
     */
    public static DownloadState forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final DownloadState en : DownloadState.values()) {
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
