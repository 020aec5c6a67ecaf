/*
 * Adds, detects, reads and removes a five-character zero-padded sort-order prefix on icon
 * locations. Also finds a stored icon file whose name, with that prefix removed, equals an escaped
 * URL. findIconStorePath searches the child store, then the adult store, then the icons directory,
 * and returns the first match or null.
 */
package com.amazon.alta.h2shared.utils;

import java.io.File;
import java.util.Locale;

public final class AvatarSortOrderUtils {

    public static final int SORT_ORDER_LENGTH = 5;

    public static String addSortOrder(String iconRemoteLocation, int sortOrder) {
        // "%05d" pads to five characters: 7 gives "00007" and -3 gives "-0003". 123456 gives six
        // digits, of which getSortOrder would read only 12345.
        String sortOrderString = String.format(Locale.US, "%05d", sortOrder);
        return sortOrderString + iconRemoteLocation;
    }

    public static String findIconStorePath(String iconUrl) {
        String iconLocalLocation = null;
        if (iconUrl != null) {
            String escapedIconUrl = FileUtils.escapeURL(iconUrl);

            // An empty file name yields the directory path with a trailing separator, so
            // getIconInStorePath can append file names directly. These calls also create missing
            // directories.
            iconLocalLocation = getIconInStorePath(FileUtils.getChildIconStorePath(""), escapedIconUrl);

            if (iconLocalLocation == null) {
                iconLocalLocation = getIconInStorePath(FileUtils.getAdultIconStorePath(""), escapedIconUrl);

                if (iconLocalLocation == null) {
                    iconLocalLocation = getIconInStorePath(FileUtils.getIconPath(""), escapedIconUrl);
                }
            }
        }
        return iconLocalLocation;
    }

    private static String getIconInStorePath(String iconStoreLocation, String escapedIconUrl) {
        File dir = new File(iconStoreLocation);

        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File iconFile : fileList) {
                // Every file name is treated as carrying a five-character prefix before it is
                // compared with the escaped URL.
                if (AvatarSortOrderUtils.removeSortOrder(iconFile.getName()).equals(escapedIconUrl)) {
                    String iconLocalLocation = iconStoreLocation + iconFile.getName();
                    return iconLocalLocation;
                }
            }
        }
        return null;
    }

    public static int getSortOrder(String iconRemoteLocation) {
        return Integer.parseInt(iconRemoteLocation.substring(0, SORT_ORDER_LENGTH));
    }

    public static boolean hasSortOrder(String iconRemoteLocation) {
        // Requires text after the prefix, so "12345" alone is false. parseInt accepts a sign, so
        // "-1234abc" counts as prefixed.
        if (iconRemoteLocation == null || iconRemoteLocation.length() <= SORT_ORDER_LENGTH) {
            return false;
        }

        try {
            getSortOrder(iconRemoteLocation);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String removeSortOrder(String iconRemoteLocation) {
        return iconRemoteLocation.substring(SORT_ORDER_LENGTH);
    }
}
