/*
 * Builds a MediaCodecRenderer on every get call, from the context and DRM framework that its two
 * providers supply. The providers are only stored at construction and are asked for values on each
 * get.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.support.DrmFramework;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MediaCodecRenderer_Factory implements Factory<MediaCodecRenderer> {
  private final Provider<MediaSystemSharedContext> mediaSystemContextProvider;

  private final Provider<DrmFramework> drmFrameworkProvider;

  public MediaCodecRenderer_Factory(
      Provider<MediaSystemSharedContext> mediaSystemContextProvider,
      Provider<DrmFramework> drmFrameworkProvider) {
    this.mediaSystemContextProvider = mediaSystemContextProvider;
    this.drmFrameworkProvider = drmFrameworkProvider;
  }

  @Override
  public MediaCodecRenderer get() {
    // No renderer is cached, so each call gives a separate instance. Whether the arguments are
    // shared depends on the providers.
    return new MediaCodecRenderer(
        mediaSystemContextProvider.get(), drmFrameworkProvider.get());
  }

  public static Factory<MediaCodecRenderer> create(
      Provider<MediaSystemSharedContext> mediaSystemContextProvider,
      Provider<DrmFramework> drmFrameworkProvider) {
    return new MediaCodecRenderer_Factory(mediaSystemContextProvider, drmFrameworkProvider);
  }
}
