/*
 * Builds an ImageVideoPresentationFactory, passing three of its dependencies on as providers and
 * resolving only the Context. The presentation factory therefore fetches the player, the event
 * reporter and the diagnostics controller itself when it calls get() on them. The Context is fixed
 * when this get() runs.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for {@link ImageVideoPresentationFactory}. Each get() builds a new instance from the providers.
 */
public final class ImageVideoPresentationFactory_Factory implements Factory<ImageVideoPresentationFactory> {
  private final Provider<ImageVideoPlayer> playerProvider;

  private final Provider<VideoPresentationEventReporter> presentationReporterProvider;

  private final Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider;

  private final Provider<Context> contextProvider;

  public ImageVideoPresentationFactory_Factory(Provider<ImageVideoPlayer> playerProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider, Provider<Context> contextProvider) {
    this.playerProvider = playerProvider;
    this.presentationReporterProvider = presentationReporterProvider;
    this.diagControllerProvider = diagControllerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageVideoPresentationFactory get() {
    // Only contextProvider.get() is called here; the other three providers pass through unchanged,
    // so no player, reporter or diagnostics controller is made until the presentation factory asks
    // for one.
    return new ImageVideoPresentationFactory(playerProvider, presentationReporterProvider, diagControllerProvider, contextProvider.get());
  }

  public static Factory<ImageVideoPresentationFactory> create(Provider<ImageVideoPlayer> playerProvider, Provider<VideoPresentationEventReporter> presentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagControllerProvider, Provider<Context> contextProvider) {
    return new ImageVideoPresentationFactory_Factory(playerProvider, presentationReporterProvider, diagControllerProvider, contextProvider);
  }
}
