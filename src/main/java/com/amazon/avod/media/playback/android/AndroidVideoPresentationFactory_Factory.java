/*
 * Dagger factory for the presentation factory. It keeps providers for the player, reporter,
 * diagnostics controller and context. get resolves only the context and passes the other three
 * providers through unresolved, so the presentation factory draws those objects each time it
 * builds a presentation.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPresentationFactory_Factory implements Factory<AndroidVideoPresentationFactory> {
  /**
   * Despite its name, this provider supplies the player, which becomes the constructor's first
   * argument.
   */
  private final Provider<AndroidVideoPlayer> viewProvider;

  private final Provider<VideoPresentationEventReporter> presentationReporterProvider;

  private final Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider;

  private final Provider<Context> contextProvider;

  public AndroidVideoPresentationFactory_Factory(Provider<AndroidVideoPlayer> viewProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider, Provider<Context> contextProvider) {
    this.viewProvider = viewProvider;
    this.presentationReporterProvider = presentationReporterProvider;
    this.diagControllerProvider = diagControllerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidVideoPresentationFactory get() {
    // Only the context is fetched here, so each call builds a new presentation factory around the
    // same three providers.
    return new AndroidVideoPresentationFactory(viewProvider, presentationReporterProvider, diagControllerProvider, contextProvider.get());
  }

  /**
   * Wraps the four providers without resolving any of them.
   */
  public static Factory<AndroidVideoPresentationFactory> create(Provider<AndroidVideoPlayer> viewProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider, Provider<Context> contextProvider) {
    return new AndroidVideoPresentationFactory_Factory(viewProvider, presentationReporterProvider, diagControllerProvider, contextProvider);
  }
}
