/*
 * Declares a Dagger module that tells the object graph how to build the media layer's shared
 * services. Most bindings hand back an injected concrete object under its interface type. A few
 * return process-wide instances taken from a static getInstance. Three VideoPresentationFactory
 * bindings go into a Set with IntoSet, apart from the plain VideoPresentationFactory key, and one
 * more method feeds a Set of MediaComponent. Any component that installs this module also gets the
 * bindings of the included ad-enabled video module.
 */
package com.amazon.avod.media.guice;

import android.content.Context;

import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.profiling.PerfTracerMediaProfiler;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import java.util.concurrent.ExecutorService;

import javax.inject.Singleton;

/**
 * Including the ad-enabled video module merges its bindings into every component that installs
 * this one, so a key bound in both modules is a duplicate-binding error when the graph is built.
 */
@dagger.Module(includes = AdEnabledVideoModule_Dagger.class)
public class MediaModule_Dagger {
    /*
     * ============================================================
     * Application and platform
     * ============================================================
     */

    @Provides
    @Singleton
    MediaProfiler provideMediaProfiler() {
        // Singleton scope makes the component call this once and reuse that profiler for every
        // injection in the component.
        return new PerfTracerMediaProfiler();
    }

    /**
     * The object comes from the class's own static accessor. Singleton here only caches that
     * result per component; it does not decide how many configs exist in the process.
     */
    @Provides
    @Singleton
    PlayerLifecycleConfig providePlayerLifecycleConfig() {
        return PlayerLifecycleConfig.getInstance();
    }

    /**
     * Unscoped, so Dagger calls this on every injection, and each call reads the executor that the
     * shared context holds at that moment.
     */
    @Provides
    ExecutorService provideExecutorService(final MediaSystemSharedContext mediaSystemSharedContext) {
        return mediaSystemSharedContext.getExecutorService();
    }

    /**
     * Exposes the application Context held by the shared context; it is read again on each
     * injection because the binding is unscoped.
     */
    @Provides
    Context provideAppContext(final MediaSystemSharedContext mediaSystemSharedContext) {
        return mediaSystemSharedContext.getAppContext();
    }

    /**
     * The AndroidPlatform binding serves the ExternalDevices interface here and the FileSystem
     * interface further down. Whether both get the same object depends on AndroidPlatform's own
     * scope.
     */
    @Provides
    ExternalDevices provideExternalDevices(final AndroidPlatform androidPlatform) {
        return androidPlatform;
    }

    /*
     * ============================================================
     * Content URL Fetching
     * ============================================================
     */

    @Provides
    ContentUrlFetcher provideContentUrlFetcher(final AVODContentUrlFetcher mobileAvodUrlFetcher) {
        // Dagger must be able to build the concrete fetcher itself, through an Inject constructor
        // or another binding, to satisfy this parameter.
        return mobileAvodUrlFetcher;
    }

    /*
     * ============================================================
     * Content Downloading
     * ============================================================
     */

    @Provides
    @Singleton
    DownloadService provideDownloadService() {
        // Returns the download service's static process-wide instance, cached once more per
        // component by the Singleton scope.
        return PrioritizingDownloadService.getInstance();
    }

    /*
     * ============================================================
     * File system
     * ============================================================
     */

    @Provides
    FileSystem provideFileSystem(final AndroidPlatform androidPlatform) {
        // Same platform object as the ExternalDevices binding, exposed under the FileSystem
        // interface.
        return androidPlatform;
    }

    /*
     * ============================================================
     * Playback
     * ============================================================
     */

    @Provides
    @Singleton
    PlaybackSupportEvaluator providePlaybackSupportEvaluator() {
        // The interface key resolves to the caching evaluator's static instance. It is not the
        // configurable evaluator below, which is bound under its own concrete type.
        return CachingPlaybackSupportEvaluator.getInstance();
    }

    /**
     * Builds a new evaluator from the injected renderer-scheme controller. Because of Singleton,
     * the component keeps the first one it builds and does not rebuild it.
     */
    @Provides
    @Singleton
    ConfigurablePlaybackSupportEvaluator provideConfigurablePlaybackSupportEvaluator(
            final RendererSchemeController controller) {
        return new ConfigurablePlaybackSupportEvaluator(controller);
    }

    /**
     * Lets code that asks for the platform-neutral lock factory receive the Android
     * implementation.
     */
    @Provides
    PowerManagementLockFactory providePowerManagementLockFactory(
            final AndroidLockFactory androidLockFactory) {
        return androidLockFactory;
    }

    /*
     * ============================================================
     * Video Presentations
     * ============================================================
     */

    @Provides
    VideoPresentationFactory provideVideoPresentationFactory(
            final FirstMatchVideoPresentationFactory firstMatchVideoPresentationFactory) {
        // The plain VideoPresentationFactory key resolves to the first-match factory. This is
        // independent of the Set<VideoPresentationFactory> filled by the three IntoSet methods
        // below.
        return firstMatchVideoPresentationFactory;
    }

    /**
     * Adds the Android factory as one element of Set<VideoPresentationFactory>; unscoped, so its
     * provider is asked again whenever the set is built.
     */
    @Provides
    @IntoSet
    VideoPresentationFactory provideAndroidVideoPresentationFactory(
            final AndroidVideoPresentationFactory androidPresentationFactory) {
        return androidPresentationFactory;
    }

    /**
     * Adds the ad-enabled factory to the same multibound set.
     */
    @Provides
    @IntoSet
    VideoPresentationFactory provideAdEnabledVideoPresentationFactory(
            final AdEnabledVideoPresentationFactory adEnabledVideoPresentationFactory) {
        return adEnabledVideoPresentationFactory;
    }

    /**
     * Adds the image-based factory as a third element of that set.
     */
    @Provides
    @IntoSet
    VideoPresentationFactory provideImageVideoPresentationFactory(
            final ImageVideoPresentationFactory imageVideoPresentationFactory) {
        return imageVideoPresentationFactory;
    }

    /*
     * ============================================================
     * DRM Licensing
     * ============================================================
     */

    @Provides
    @Singleton
    PlayReadyLicensingService providePlayReadyLicensingService(
            final PlayReadyAvodLicensingService playReadyAvodLicensingService) {
        // Singleton scope means every consumer of the PlayReady interface in one component shares
        // a single licensing service.
        return playReadyAvodLicensingService;
    }

    @Provides
    @Singleton
    WidevineLicensingService provideWidevineLicensingService(
            final WidevineAvodLicensingService widevineAvodLicensingService) {
        // Same pattern as PlayReady: the Widevine interface resolves to one shared instance per
        // component.
        return widevineAvodLicensingService;
    }

    @Provides
    @IntoSet
    MediaComponent getHeuristicsConfigurationSynchronizerAsMediaComponent(
            final DefaultHeuristicsConfigurationSynchronizer configurationSynchronizer) {
        // Puts the heuristics configuration synchronizer into Set<MediaComponent>, so whatever
        // iterates that set handles it like any other media component. Dagger reads only the
        // annotations, so the get prefix has no effect.
        return configurationSynchronizer;
    }

}
