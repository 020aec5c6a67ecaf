/*
 * Holds two providers, one for the QoS reporter factory and one for the media system's shared
 * context, and reads both only inside get, passing the values to a new reporter. Construction and
 * create just store the providers, so neither dependency has to exist before the first get.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get builds a new SmoothStreamingVideoPresentationEventReporter, with its own listeners.
 */
public final class SmoothStreamingVideoPresentationEventReporter_Factory
    implements Factory<SmoothStreamingVideoPresentationEventReporter> {
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  /**
   * Shared media system context that each new reporter receives along with the reporter factory.
   */
  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  public SmoothStreamingVideoPresentationEventReporter_Factory(
      Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
  }

  @Override
  public SmoothStreamingVideoPresentationEventReporter get() {
    // Arguments are evaluated left to right, so the reporter factory provider is asked first, then
    // the context provider; if either throws, no reporter is built.
    return new SmoothStreamingVideoPresentationEventReporter(
        reporterFactoryProvider.get(), mediaSystemSharedContextProvider.get());
  }

  /**
   * Equal to the constructor; both providers are stored here, not called.
   */
  public static Factory<SmoothStreamingVideoPresentationEventReporter> create(
      Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return new SmoothStreamingVideoPresentationEventReporter_Factory(
        reporterFactoryProvider, mediaSystemSharedContextProvider);
  }
}
