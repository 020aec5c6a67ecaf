/*
 * Adapts the module method that adds the ad-enabled presentation factory to
 * Set<VideoPresentationFactory> into a Dagger Factory. Each get pulls a fresh value from the
 * provider, forwards it through the module and checks that the result is not null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory
    implements Factory<VideoPresentationFactory> {
  /**
   * Package-private module methods are only reachable from this package, hence the shared
   * location.
   */
  private final MediaModule_Dagger module;

  /**
   * Resolved on each get, so the scope of the ad-enabled factory binding, not this class, decides
   * instance reuse.
   */
  private final Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider;

  public MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(
      MediaModule_Dagger module,
      Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider) {
    this.module = module;
    this.adEnabledVideoPresentationFactoryProvider = adEnabledVideoPresentationFactoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    // The module only passes its argument back, so this fails only if the provider yields null.
    // The check then throws NullPointerException with this message.
    return Preconditions.checkNotNull(
        module.provideAdEnabledVideoPresentationFactory(
            adEnabledVideoPresentationFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Used when wiring the set contribution; construction alone triggers no provider calls.
   */
  public static Factory<VideoPresentationFactory> create(
      MediaModule_Dagger module,
      Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider) {
    return new MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(
        module, adEnabledVideoPresentationFactoryProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideAdEnabledVideoPresentationFactory}. */
  public static VideoPresentationFactory proxyProvideAdEnabledVideoPresentationFactory(
      MediaModule_Dagger instance,
      AdEnabledVideoPresentationFactory adEnabledVideoPresentationFactory) {
    // Direct call for callers that already hold the dependency; no null check here.
    return instance.provideAdEnabledVideoPresentationFactory(adEnabledVideoPresentationFactory);
  }
}
