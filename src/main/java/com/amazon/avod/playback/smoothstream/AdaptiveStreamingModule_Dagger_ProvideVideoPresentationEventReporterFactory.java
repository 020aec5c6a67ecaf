/*
 * Supplies the VideoPresentationEventReporter binding from the module and a provider of
 * SimpleVideoPresentationEventReporter. On each get() it fetches a simple reporter from that
 * provider, passes it through the module and rejects a null result with NullPointerException.
 * Whether calls share one reporter depends entirely on the provider given to create(). The static
 * proxy takes a reporter directly and skips the null check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory implements Factory<VideoPresentationEventReporter> {
  private final AdaptiveStreamingModule_Dagger module;
  /**
   * Asked once on every get(); this factory keeps no reporter of its own.
   */
  private final Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider;

  public AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(
      AdaptiveStreamingModule_Dagger module, 
      Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider) {  
    this.module = module;
    this.videoPresentationEventReporterProvider = videoPresentationEventReporterProvider;
  }

  @Override
  public VideoPresentationEventReporter get() {  
    // The module returns its argument unchanged, so the result is whatever the provider supplied,
    // checked for null.
    return Preconditions.checkNotNull(
        module.provideVideoPresentationEventReporter(videoPresentationEventReporterProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VideoPresentationEventReporter> create(
      AdaptiveStreamingModule_Dagger module, 
      Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider) {  
    return new AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(module, videoPresentationEventReporterProvider);
  }

  /** Proxies {@link AdaptiveStreamingModule_Dagger#provideVideoPresentationEventReporter(SimpleVideoPresentationEventReporter)}. */
  public static VideoPresentationEventReporter proxyProvideVideoPresentationEventReporter(
      AdaptiveStreamingModule_Dagger instance, SimpleVideoPresentationEventReporter videoPresentationEventReporter) {  
    return instance.provideVideoPresentationEventReporter(videoPresentationEventReporter);
  }
}
