/*
 * Lists the page kinds together with the string each one is known by, and maps such a string back
 * to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Type of page.
 */
public enum PageType implements NamedEnum {
    BROWSE_PAGE("browse"),
    PARTNER_PAGE("partner"),
    HOME_LANDING_PAGE("home"),
    MERCH_PAGE("merch"),
    PRIME_LANDING_PAGE("prime"),
    LEAGUE_PAGE("league"),
    KIDS_PAGE("kids"),
    SHORTS_PAGE("shorts"),
    YVL_PAGE("yvl"),
    PARTICIPANT_PAGE("participant"),
    CUSTOMER_ENGAGEMENT_PAGE("AVCustomerEngagement"),
    ENTITY_PAGE("entity"),
    TV_LANDING_PAGE("tv"),
    WATCHLIST_PAGE("watchlist"),
    SETTINGS_PAGE("settings"),
    BACKGROUND_PAGE("background"),
    DETAIL_PAGE("detail"),
    VIDEO_WIZARD_PAGE("videowizard"),
    MOVIE_LANDING_PAGE("movie"),
    OPTIONAL_PAGE("optPage"),
    PLAYER_PAGE("player"),
    XRAY_PAGE("xray"),
    LAUNCHER_PAGE("launcher"),
    OTHER_PAGE("externalLink"),
    TOURNAMENT_PAGE("tournament"),
    SEARCH_PAGE("search"),
    SUBSCRIPTION_PAGE("subscription"),
    PERSONALIZED_MERCH_PAGE("personalizedMerch"),
    SHOP_LANDING_PAGE("shop"),
    SPORT_PAGE("sport");

    /**
     * Wire string that getValue returns and forValue matches against.
     */
    private final String strValue;

    private PageType(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    /**
     * Scans the constants in declaration order using case-sensitive equals. forValue("home")
     * returns HOME_LANDING_PAGE, while "Home" or any unlisted string returns null. A null argument
     * throws NullPointerException.
     */
    public static PageType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (PageType pt : PageType.values()) {
            if (pt.getValue().equals(value)) {
                return pt;
            }
        }
        return null;
    }
}
