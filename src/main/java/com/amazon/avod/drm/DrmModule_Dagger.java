package com.amazon.avod.drm;

import com.amazon.avod.drm.db.AndroidDrmContentRegistry;
import com.amazon.avod.drm.db.DrmContentRegistry;
import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.media.framework.MediaComponent;

import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.inject.Singleton;

/**
 * A Dagger module binding the DRM system, the content registry and the license cleaner.
 */
@Module
public class DrmModule_Dagger {
    /**
     * @return the DRM system, PlayReady and Widevine licensing in one.
     */
    @Provides
    @Singleton
    public BaseDrmSystem provideBaseDrmSystem(final DrmSystemImpl system) {
        return system;
    }

    /**
     * @return the registry of the licenses recorded in the DRM content database.
     */
    @Provides
    @Singleton
    public DrmContentRegistry provideDrmContentRegistry(final AndroidDrmContentRegistry registry) {
        return registry;
    }

    /**
     * Contributes the license cleaner to the MediaComponent set, so it runs at media start-up.
     */
    @Provides
    @IntoSet
    public MediaComponent provideLicenseCleaner(final DrmLicenseCleaner cleaner) {
        return cleaner;
    }
}
