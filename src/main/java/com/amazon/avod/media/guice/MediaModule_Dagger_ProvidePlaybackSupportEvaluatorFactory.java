/*
 * Exposes the module's dependency-free playback support evaluator binding as a Dagger Factory.
 * Each get calls the module, which returns the caching evaluator's static instance, and rejects
 * null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory
    implements Factory<PlaybackSupportEvaluator> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlaybackSupportEvaluator get() {
    // Invokes the module on every call; the component adds the Singleton caching, and the static
    // accessor behind it controls how many evaluators exist overall.
    return Preconditions.checkNotNull(
        module.providePlaybackSupportEvaluator(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * No provider is required, because the module method takes no arguments.
   */
  public static Factory<PlaybackSupportEvaluator> create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(module);
  }

  /** Proxies {@link MediaModule_Dagger#providePlaybackSupportEvaluator}. */
  public static PlaybackSupportEvaluator proxyProvidePlaybackSupportEvaluator(
      MediaModule_Dagger instance) {
    return instance.providePlaybackSupportEvaluator();
  }
}
