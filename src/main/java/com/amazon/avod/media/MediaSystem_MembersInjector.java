/*
 * Fills the dependency fields of an already constructed MediaSystem. The constructor, or the
 * static create factory, stores one Provider per field. injectMembers then walks those providers
 * in a fixed order and passes each value to a matching static setter that writes it straight into
 * the instance. Eight fields receive an object resolved with get() at injection time. The DRM
 * system and the component set instead receive the Provider itself, so MediaSystem decides when to
 * resolve them.
 */
package com.amazon.avod.media;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.MembersInjector;

import java.util.Set;

import javax.inject.Provider;

public final class MediaSystem_MembersInjector implements MembersInjector<MediaSystem> {
  /**
   * Each Provider field is held untouched until injectMembers runs. Only then are the eight
   * eagerly resolved ones asked for a value.
   */
  private final Provider<BaseDrmSystem> mBaseDrmSystemProvider;

  private final Provider<EventReporterFactory> mEventReporterFactoryProvider;

  private final Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider;

  private final Provider<FileSystem> mFileSystemProvider;

  private final Provider<MediaProfiler> mProfilerProvider;

  /**
   * A Provider of a whole Set, so one get() yields every native library bound into that set, not a
   * single library.
   */
  private final Provider<Set<LoadableNativeLibrary>> mLibrariesProvider;

  private final Provider<RendererSchemeController> mRendererSchemeControllerProvider;

  private final Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider;

  private final Provider<AloysiusInitializer> mAloysiusInitializerProvider;

  private final Provider<Set<MediaComponent>> mComponentProvider;

  /**
   * Only stores references. No provider is called here, so building the injector never creates any
   * dependency.
   */
  public MediaSystem_MembersInjector(Provider<BaseDrmSystem> mBaseDrmSystemProvider,
      Provider<EventReporterFactory> mEventReporterFactoryProvider,
      Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider,
      Provider<FileSystem> mFileSystemProvider, Provider<MediaProfiler> mProfilerProvider,
      Provider<Set<LoadableNativeLibrary>> mLibrariesProvider,
      Provider<RendererSchemeController> mRendererSchemeControllerProvider,
      Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider,
      Provider<AloysiusInitializer> mAloysiusInitializerProvider,
      Provider<Set<MediaComponent>> mComponentProvider) {
    this.mBaseDrmSystemProvider = mBaseDrmSystemProvider;
    this.mEventReporterFactoryProvider = mEventReporterFactoryProvider;
    this.mLibrariesLoaderProvider = mLibrariesLoaderProvider;
    this.mFileSystemProvider = mFileSystemProvider;
    this.mProfilerProvider = mProfilerProvider;
    this.mLibrariesProvider = mLibrariesProvider;
    this.mRendererSchemeControllerProvider = mRendererSchemeControllerProvider;
    this.mPlaybackMediaEventReportersFactoryProvider = mPlaybackMediaEventReportersFactoryProvider;
    this.mAloysiusInitializerProvider = mAloysiusInitializerProvider;
    this.mComponentProvider = mComponentProvider;
  }

  /**
   * Static factory equivalent to the constructor, returned as the MembersInjector interface.
   * Arguments are passed through in the same order, so mixing up two providers of the same type
   * would silently swap them.
   */
  public static MembersInjector<MediaSystem> create(
      Provider<BaseDrmSystem> mBaseDrmSystemProvider,
      Provider<EventReporterFactory> mEventReporterFactoryProvider,
      Provider<PlaybackNativeLibrariesLoader> mLibrariesLoaderProvider,
      Provider<FileSystem> mFileSystemProvider, Provider<MediaProfiler> mProfilerProvider,
      Provider<Set<LoadableNativeLibrary>> mLibrariesProvider,
      Provider<RendererSchemeController> mRendererSchemeControllerProvider,
      Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider,
      Provider<AloysiusInitializer> mAloysiusInitializerProvider,
      Provider<Set<MediaComponent>> mComponentProvider) {
    return new MediaSystem_MembersInjector(mBaseDrmSystemProvider, mEventReporterFactoryProvider,
        mLibrariesLoaderProvider, mFileSystemProvider, mProfilerProvider, mLibrariesProvider,
        mRendererSchemeControllerProvider, mPlaybackMediaEventReportersFactoryProvider,
        mAloysiusInitializerProvider, mComponentProvider);
  }

  /**
   * Each static inject method assigns its argument directly to the same-named field of the
   * instance with no null check. Those fields therefore cannot be private in MediaSystem, since
   * they are written from this class.
   */
  public static void injectMAloysiusInitializer(MediaSystem instance,
      AloysiusInitializer mAloysiusInitializer) {
    instance.mAloysiusInitializer = mAloysiusInitializer;
  }

  /**
   * Takes a Provider rather than an instance, so no DRM system is obtained here. Any later get()
   * on it is left to MediaSystem.
   */
  public static void injectMBaseDrmSystem(MediaSystem instance,
      Provider<BaseDrmSystem> mBaseDrmSystem) {
    instance.mBaseDrmSystem = mBaseDrmSystem;
  }

  /**
   * Like the DRM setter, stores the Provider itself, so the component set is only assembled when
   * MediaSystem calls get() on it.
   */
  public static void injectMComponentProvider(MediaSystem instance,
      Provider<Set<MediaComponent>> mComponentProvider) {
    instance.mComponentProvider = mComponentProvider;
  }

  public static void injectMEventReporterFactory(MediaSystem instance,
      EventReporterFactory mEventReporterFactory) {
    instance.mEventReporterFactory = mEventReporterFactory;
  }

  public static void injectMFileSystem(MediaSystem instance, FileSystem mFileSystem) {
    instance.mFileSystem = mFileSystem;
  }

  public static void injectMLibraries(MediaSystem instance,
      Set<LoadableNativeLibrary> mLibraries) {
    instance.mLibraries = mLibraries;
  }

  public static void injectMLibrariesLoader(MediaSystem instance,
      PlaybackNativeLibrariesLoader mLibrariesLoader) {
    instance.mLibrariesLoader = mLibrariesLoader;
  }

  public static void injectMPlaybackMediaEventReportersFactory(MediaSystem instance,
      PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory) {
    instance.mPlaybackMediaEventReportersFactory = mPlaybackMediaEventReportersFactory;
  }

  public static void injectMProfiler(MediaSystem instance, MediaProfiler mProfiler) {
    instance.mProfiler = mProfiler;
  }

  public static void injectMRendererSchemeController(MediaSystem instance,
      RendererSchemeController mRendererSchemeController) {
    instance.mRendererSchemeController = mRendererSchemeController;
  }

  @Override
  public void injectMembers(MediaSystem instance) {
    // Passes the provider field itself, not get(), because the target field is typed as a
    // Provider.
    injectMBaseDrmSystem(instance, mBaseDrmSystemProvider);
    injectMEventReporterFactory(instance, mEventReporterFactoryProvider.get());
    injectMLibrariesLoader(instance, mLibrariesLoaderProvider.get());
    injectMFileSystem(instance, mFileSystemProvider.get());
    injectMProfiler(instance, mProfilerProvider.get());
    injectMLibraries(instance, mLibrariesProvider.get());
    injectMRendererSchemeController(instance, mRendererSchemeControllerProvider.get());
    // The reporters factory is resolved once here and stored, so later changes to the binding do
    // not reach this instance.
    injectMPlaybackMediaEventReportersFactory(instance,
        mPlaybackMediaEventReportersFactoryProvider.get());
    injectMAloysiusInitializer(instance, mAloysiusInitializerProvider.get());
    // Handed over unresolved, matching the DRM system. It is the last field written, after all
    // eagerly resolved dependencies are in place.
    injectMComponentProvider(instance, mComponentProvider);
  }
}
