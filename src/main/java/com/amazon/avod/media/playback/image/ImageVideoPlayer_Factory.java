/*
 * Builds ImageVideoPlayer instances from a single dependency, the shared media system context,
 * read from its provider on each get() and not once at creation.
 */
package com.amazon.avod.media.playback.image;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link ImageVideoPlayer}. Each get() builds a new instance from the providers.
 */
public final class ImageVideoPlayer_Factory implements Factory<ImageVideoPlayer> {
  /**
   * create never calls this provider, so the context is first needed when get() runs.
   */
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public ImageVideoPlayer_Factory(Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public ImageVideoPlayer get() {
    return new ImageVideoPlayer(sharedContextProvider.get());
  }

  public static Factory<ImageVideoPlayer> create(Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new ImageVideoPlayer_Factory(sharedContextProvider);
  }
}
