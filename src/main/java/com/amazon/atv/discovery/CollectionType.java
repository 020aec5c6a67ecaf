/*
 * Names each collection layout kind with the exact string it has in JSON. forValue maps such a
 * string back to its constant, and getValue gives the string for a constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum CollectionType implements NamedEnum {
    CONTINUOUS_PLAYBACK_QUEUE("continuousPlaybackQueue"),
    HORIZONTAL_LIST("horizontalList"),
    SEEDED_CAROUSEL("seededCarousel"),
    ROTATOR_CAROUSEL("rotatorCarousel"),
    GRID_PREVIEW("gridPreview"),
    GRID("grid"),
    TILE("tile"),
    ADS_CAROUSEL("adsCarousel"),
    VERTICAL_LIST("verticalList"),
    CAROUSEL("carousel"),
    SEEDED_GRID_PREVIEW("seededGridPreview"),
    SEEDED_FACETED_CAROUSEL("seededFacetedCarousel"),
    SELECTABLE_TEXT_LINKS("selectableTextLinks"),
    FACETED_CAROUSEL("facetedCarousel"),
    VERTICAL_GROUP("verticalGroup"),
    HERO_CAROUSEL("heroCarousel"),
    BANNER_CAROUSEL("bannerCarousel");

    private final String strValue;

    private CollectionType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Checks constants in declaration order with String.equals, so matching is exact and
     * case-sensitive. "heroCarousel" gives HERO_CAROUSEL, an unknown string gives null, and a null
     * argument throws NullPointerException.
     */
    public static CollectionType forValue(String value) {
        Preconditions.checkNotNull(value);
        CollectionType[] types = values();
        int length = types.length;

        for(int i = 0; i < length; ++i) {
            CollectionType type = types[i];
            if(type.strValue.equals(value)) {
                return type;
            }
        }

        return null;
    }

    /**
     * Returns the JSON spelling, for example "seededGridPreview" for SEEDED_GRID_PREVIEW.
     */
    public String getValue() {
        return this.strValue;
    }
}
