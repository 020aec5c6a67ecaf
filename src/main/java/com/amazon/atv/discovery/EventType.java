/*
 * Maps each event kind to the string it carries in JSON and back: getValue returns the stored
 * string, and forValue scans values() in declaration order for an exact, case-sensitive match,
 * returning null when none matches and throwing NullPointerException through Preconditions when
 * given null.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum EventType implements NamedEnum {
    CURRENTTERRITORY("currentTerritory")
    ,RECORDTERRITORY("recordTerritory")
    ,WATCHLIST("watchlist")
    ,PARENTALCONTROL("parentalControl")
    ,SUBSCRIPTION("subscription")
    ,DOWNLOAD("download")
    ,MARKETPLACE("marketplace")
    ,PREFERREDLANGUAGECHANGE("preferredLanguageChange")
    ,OWNERSHIP("ownership")
    ,PLAYBACK("playback")
    ,LISTREMOVE("listRemove")
    ;

    @Nonnull
    private final String strValue;

    private EventType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static EventType forValue(@Nonnull final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (@Nonnull EventType e : values()) {
            // Matching is exact, so "listRemove" gives LISTREMOVE while "ListRemove" gives null.
            if (e.strValue.equals(strValue)) {
                return e;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
