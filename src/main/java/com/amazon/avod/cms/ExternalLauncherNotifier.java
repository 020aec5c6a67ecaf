/*
 * Declares operations for pushing title data to an external launcher: inserting a LauncherItem,
 * refreshing thumbnails keyed by image type, purging every entry, and locating the image cache
 * path.
 */
package com.amazon.avod.cms;

import android.content.Context;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

public interface ExternalLauncherNotifier {
    void insert(final LauncherItem launcherItem);
    void updateThumbnails(String titleId, String title, ContentType type, ImmutableMap<LauncherItem.CMSImageType, String> imageUrls);
    void purgeAll();
    @Nonnull String getCMSImageCachePath(Context context);
}
