package com.amazon.avod.core.constants;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The order in which a title's image kinds are preferred for its cover image: the title's own cover art first, then
 * the legacy, wide and hero art. The tree names no difference between content types, so all share one order.
 */
@Deprecated
public final class ImageTypePreference {
    private static final ImmutableList<ImageType> PREFERENCE_ORDER = ImmutableList.of(ImageType.TITLE,
            ImageType.LEGACY, ImageType.LEGACY_PRIME, ImageType.WIDE, ImageType.WIDE_PRIME, ImageType.HERO,
            ImageType.SEASON_HERO);

    private ImageTypePreference() {
    }

    /**
     * @param contentType the title's content type
     * @return the image kinds in order of preference, most preferred first
     */
    @Nonnull
    public static List<ImageType> getPreferenceOrder(@Nonnull final ContentType contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        return PREFERENCE_ORDER;
    }
}
