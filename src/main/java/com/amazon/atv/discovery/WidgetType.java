package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * This is simply a list of well known WidgetTypes. This is a convenience 
 * so the strings don't need to be hard coded.
 */
public enum WidgetType implements NamedEnum {
    /**
     * The string in each constant is the wire value that forValue matches exactly and
     * case-sensitively. Renaming a constant leaves matching unchanged, but changing a string does
     * not.
     */
    COLLECTION("collection"),
    VERTICAL_LIST("verticalList"),
    ITEMS_WIDGETS("itemsWidget"),
    NAVIGATIONS("navigations"),
    CAROUSEL("carousel"),
    FACETED_CAROUSEL("facetedCarousel"),
    GRID("grid"),
    DATA_WIDGET("dataWidget"),
    HERO_CAROUSEL("heroCarousel"),
    BANNER_CAROUSEL("bannerCarousel"),
    /**
     * Represents the "adsCarousel" widget type.
     */
    ADS_CAROUSEL("adsCarousel"),
    /**
     * Represents a group of other widgets.
     */
    WIDGET_GROUP("widgetGroup");

    private final String strValue;

    /**
     * @param strValue String key value of this enum
     */
    private WidgetType(final String strValue) {
        this.strValue = strValue;
    }


    /**
     * A null argument throws a NullPointerException. An unrecognised value returns null instead of
     * throwing, so callers must handle null.
     */
    public static WidgetType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final WidgetType type : WidgetType.values()) {
            if (type.strValue.equals(value)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Returns the wire string, not the constant name.
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
