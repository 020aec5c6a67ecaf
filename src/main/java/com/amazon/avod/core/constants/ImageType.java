package com.amazon.avod.core.constants;

/**
 * The kinds of title image that a title format's "images" array names in each entry's "type" field.
 * {@link com.amazon.avod.core.parser.PreferredImageJsonParser} compares that field with the constant names exactly,
 * so the names are those the service sends; they are the image kinds that
 * {@link com.amazon.avod.core.titlemodel.TitleImageUrls.ImageUrlType} reads from the same service.
 */
@Deprecated
public enum ImageType {
    TITLE,
    LEGACY,
    LEGACY_PRIME,
    WIDE,
    WIDE_PRIME,
    HERO,
    SEASON_HERO
}
