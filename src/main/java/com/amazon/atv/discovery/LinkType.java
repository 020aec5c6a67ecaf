/*
 * Lists the link destinations, each bound to a camelCase wire string. forValue turns a string into
 * a constant, and getValue turns a constant back into its string.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum LinkType implements NamedEnum {
    BROWSE("browse"),
    SETTINGS("settings"),
    EXTERNALLINK("externalLink"),
    YVL("yvl"),
    EXTERNALAPP("externalApp"),
    SIGNUP("signup"),
    ENTITY("entity"),
    INAPPLINK("inAppLink"),
    SHOWCASE("showcase"),
    LANDING("landing"),
    INAPPMESSAGE("inAppMessage"),
    REGISTRATION("registration"),
    XRAY("xray"),
    NONE("none"),
    DOWNLOADS("downloads"),
    HELP("help"),
    RECENTLYWATCHED("recentlyWatched"),
    SEARCH("search"),
    WATCHLIST("watchlist"),
    PRIMESIGNUP("primeSignup"),
    DEREGISTRATION("deregistration"),
    DETAIL("detail"),
    CLIENT_SEARCH_INPUT("clientSearchInput"),
    ZOOM_IN("zoomIn"),
    PLAYER("player"),
    HOME("home");

    private final String strValue;

    LinkType(String s) {
        this.strValue = s;
    }

    @Nullable
    public static LinkType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final LinkType val : values()) {
            if (val.strValue.equals(value)) {
                return val;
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
