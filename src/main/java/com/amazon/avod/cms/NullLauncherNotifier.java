/*
 * Satisfies ExternalLauncherNotifier while keeping no state, so code can call insert, purge and
 * thumbnail updates unconditionally and nothing reaches a launcher.
 */
package com.amazon.avod.cms;

import android.content.Context;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.collect.ImmutableMap;

/** Does nothing. Allows Launcher functionality to be disabled. */
public class NullLauncherNotifier implements ExternalLauncherNotifier {

    @Override
    public String getCMSImageCachePath(final Context context) {
        // The only member with an effect: it returns the app's own cache directory, so callers
        // wanting an image path still get a real directory.
        return context.getCacheDir().getAbsolutePath();
    }

    @Override
    public void insert(final LauncherItem item) {
        // no-op
    }

    @Override
    public void purgeAll() {
        // no-op
    }

    @Override
    public void updateThumbnails(final String titleId,
                                 final String elementId,
                                 final ContentType contentType,
                                 final ImmutableMap<LauncherItem.CMSImageType, String> imageUrls) {
        // no-op
    }
}
