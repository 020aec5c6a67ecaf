package com.amazon.avod.media.framework.platform;

import android.content.Context;

import java.io.File;

import javax.inject.Inject;

/**
 * An {@link AndroidPlatform} whose DRM license store lives in the directory shared by all apps
 * using the media system, so that licenses are shared between them.
 */
public class SharedLicenseStoreAndroidPlatform extends AndroidPlatform {
    @Inject
    public SharedLicenseStoreAndroidPlatform(final Context context) {
        super(context);
    }

    @Override
    public File getLicenseStoreRootDir() {
        return getGlobalSharedFileDir();
    }
}
