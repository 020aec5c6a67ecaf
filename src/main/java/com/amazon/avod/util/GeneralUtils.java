package com.amazon.avod.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.ItemContainer;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * Generic bucket for static helper functions which cannot be categorized elsewhere.
 */
@Deprecated
public final class GeneralUtils {
    /**
     * Returned when the package lookup fails or versionName is null.
     */
    private static final String DEFAULT_VERSION_NAME = "1.01.000";

    private GeneralUtils() {
    }

    /**
     * Converts Amazon's rating to the scale used by the ratings bar.
     *
     * @param amazonRating the rating to convert
     * @return the Amazon rating divided by ten
     */
    public static float convertAmazonRatingToRatingBarScale(final int amazonRating) {
        // Float division keeps tenths, e.g. 45 becomes 4.5.
        return amazonRating / 10.0f;
    }


    /**
     * Convert the items in an {@link ItemContainer} to {@link CoverArtTitleModel}s.
     *
     * @return An ImmutableList containing CoverArtTitleModels built from each Item in the
     *         {@link ItemContainer}. If the container is null, this returns an empty list.
     */
    @Nonnull
    public static ImmutableList<CoverArtTitleModel> convertItemsToCoverArtTitleModels(
            @Nullable final ItemContainer<Item> itemContainer) {
        // A null container yields an empty list, never null.
        if (null == itemContainer) {
            return ImmutableList.of();
        }
        final ImmutableList.Builder<CoverArtTitleModel> builder =
                ImmutableList.<CoverArtTitleModel>builder();
        for (final Item item : itemContainer) {
            builder.add(CoverArtTitleModel.newBuilder().buildFromItem(item));
        }
        return builder.build();
    }

    /**
     * This method fetches the version name of the application based on its package name.
     *
     * @param applicationContext Android Application Context
     * @return the version name of this application, or 1.01.000 if it cannot be determined.
     */
    public static String findClientVersionForApplication(final Context applicationContext) {
        final PackageManager pm = applicationContext.getPackageManager();
        String version = DEFAULT_VERSION_NAME;
        try {
            // Flags 0 asks for no extra package details; only versionName is read.
            final PackageInfo info = pm.getPackageInfo(applicationContext.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            //Intentionally Empty, version already set as Default value
        }
        return version;
    }

    /**
     * Method for getting the content type (ex. feature presentation, trailer) from the local
     * media library.
     *
     * @param cursor
     * @return ContentType of the passed in media library query result.
     */
    public static ContentType getContentType(final Cursor cursor) {
        // The column name must match the media library schema.
        final String contentType =
                CursorUtils.getStringFromCursor(cursor, "contenttype");
        return ContentType.lookup(contentType);
    }

    /**
     * Returns true if any of the supplied objects are null.
     *
     * @param objs The array of objects.
     * @return True if at least one of the objects passed in is null. False if no are null.
     */
    public static boolean isAnyNull(final Object... objs) {
        // An empty argument list returns false.
        boolean result = false;
        for (final Object obj : objs) {
            if (obj == null) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Computes the true modulo (always positive / non-negative) value of a given number.
     *
     * <p>
     * ie: -2 % 8 = 6
     * </p>
     * @param value The value to compute modulo of.
     * @param modulus The value of the modulus.
     * @return The positive modulo result
     */
    public static int modulo(final int value, final int modulus) {
        // Java's % keeps the dividend's sign, so negatives are shifted up by the modulus. E.g. -2
        // % 8 = -2, +8 = 6. The final % maps -8 to 0 instead of 8. A zero modulus throws
        // ArithmeticException.
        return (value >= 0) ? value % modulus : ((value % modulus) + modulus) % modulus;
    }

}
