/*
 * Dagger factory that builds an ImageVideoPlayerDiagnosticsController from the Context that its
 * provider supplies.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ImageVideoPlayerDiagnosticsController_Factory implements Factory<ImageVideoPlayerDiagnosticsController> {
  private final Provider<Context> contextProvider;

  public ImageVideoPlayerDiagnosticsController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageVideoPlayerDiagnosticsController get() {
    // Each call asks the provider for a context and builds a new controller; nothing is cached.
    return new ImageVideoPlayerDiagnosticsController(contextProvider.get());
  }

  /**
   * Static helper that wraps a context provider in a new factory.
   */
  public static Factory<ImageVideoPlayerDiagnosticsController> create(
      Provider<Context> contextProvider) {
    return new ImageVideoPlayerDiagnosticsController_Factory(contextProvider);
  }
}
