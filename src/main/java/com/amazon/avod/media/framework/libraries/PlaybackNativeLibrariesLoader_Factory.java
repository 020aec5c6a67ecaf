/*
 * Builds a new PlaybackNativeLibrariesLoader on each get(), from the MediaSystemSharedContext the
 * provider returns at that moment.
 */
package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link PlaybackNativeLibrariesLoader}. Each get() builds a new instance from the providers.
 */
public final class PlaybackNativeLibrariesLoader_Factory implements Factory<PlaybackNativeLibrariesLoader> {
  private final Provider<MediaSystemSharedContext> contextProvider;

  public PlaybackNativeLibrariesLoader_Factory(Provider<MediaSystemSharedContext> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PlaybackNativeLibrariesLoader get() {
    // The context is fetched at each call, not in the constructor, so each loader gets whatever
    // instance the provider hands out then.
    return new PlaybackNativeLibrariesLoader(contextProvider.get());
  }

  public static Factory<PlaybackNativeLibrariesLoader> create(Provider<MediaSystemSharedContext> contextProvider) {
    return new PlaybackNativeLibrariesLoader_Factory(contextProvider);
  }
}
