/*
 * Dagger factory that builds a diagnostics controller from the shared media context its provider
 * supplies.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.framework.MediaSystemSharedContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPlayerDiagnosticsController_Factory implements Factory<AndroidVideoPlayerDiagnosticsController> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public AndroidVideoPlayerDiagnosticsController_Factory(Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public AndroidVideoPlayerDiagnosticsController get() {
    // The provider is resolved on each call, and a new controller is constructed each time, so
    // controllers are never shared between callers.
    return new AndroidVideoPlayerDiagnosticsController(sharedContextProvider.get());
  }

  public static Factory<AndroidVideoPlayerDiagnosticsController> create(Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new AndroidVideoPlayerDiagnosticsController_Factory(sharedContextProvider);
  }
}
