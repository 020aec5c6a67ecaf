/*
 * Declares the Dagger bindings that adaptive streaming needs on top of the ten included modules.
 * The caller passes the advertising ID collector in when building the module. The other bindings
 * either map interfaces to concrete types, return the ClientStreamPreferences instance, or create
 * a cache config. Singleton-scoped bindings are created once per component; unscoped ones are
 * resolved on each request.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.smoothstream.DashModule_Dagger;
import com.google.common.base.Preconditions;

import dagger.Provides;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * A Dagger module defining the injected objects required for Adaptive Streaming.
 */
@dagger.Module(includes = { MediaEventModule_Dagger.class, AloysiusReporterModule_Dagger.class, QoSModule_Dagger.class,
        DrmModule_Dagger.class, DownloadModule_Dagger.class, MediaModule_Dagger.class,
        ContentModule_Dagger.class, ContentCachingModule_Dagger.class, DashModule_Dagger.class,
        SmoothStreamModule_Dagger.class})
public class AdaptiveStreamingModule_Dagger {
    private final AdvertisingIdCollector mAdvertisingIdCollector;

    // The collector must be non-null; otherwise Guava throws NullPointerException while the module
    // is being built.
    public AdaptiveStreamingModule_Dagger(@Nonnull final AdvertisingIdCollector advertisingIdCollector) {
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
    }

    // Always returns the instance given to the constructor.
    @Provides
    @Singleton
    AdvertisingIdCollector provideAdIdProvider() {
        return mAdvertisingIdCollector;
    }

    @Provides
    ClientStreamPreferences provideClientStreamPreferences() {
        // Unscoped, so every injection calls getInstance() again rather than using a value cached
        // by the component.
        return ClientStreamPreferences.getInstance();
    }

    // Binds the ContentSessionFactory interface to the composite implementation.
    @Provides
    @Singleton
    ContentSessionFactory provideContentSessionFactory(final CompositeContentSessionFactory compositeContentSessionFactory) {
        return compositeContentSessionFactory;
    }

    // Singleton scope means this constructor runs once per component, and every consumer shares
    // that one config.
    @Provides
    @Singleton
    ClientCacheConfig providePlaybackClientsConfig() {
        return new ClientCacheConfig();
    }

    // Unscoped binding of the reporter interface to SimpleVideoPresentationEventReporter; each
    // request is resolved through that type's own binding.
    @Provides
    VideoPresentationEventReporter provideVideoPresentationEventReporter(final SimpleVideoPresentationEventReporter videoPresentationEventReporter) {
        return videoPresentationEventReporter;
    }
}
