/*
 * Supplies a VideoPresentationFactory to the dependency graph. Each get() takes a
 * FirstMatchVideoPresentationFactory from the injected provider, passes it to the module's
 * provideVideoPresentationFactory, and turns a null result into a NullPointerException. The static
 * create method builds this factory. The proxy method calls the module method directly with the
 * caller's argument and skips the null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.VideoPresentationFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideVideoPresentationFactoryFactory
    implements Factory<VideoPresentationFactory> {
  private final MediaModule_Dagger module;

  private final Provider<FirstMatchVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideVideoPresentationFactoryFactory(
      MediaModule_Dagger module, Provider<FirstMatchVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    // The provider is asked on every call, so instance sharing comes from that provider's scope,
    // not from this class.
    return Preconditions.checkNotNull(
        module.provideVideoPresentationFactory(factoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VideoPresentationFactory> create(
      MediaModule_Dagger module, Provider<FirstMatchVideoPresentationFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvideVideoPresentationFactoryFactory(module, factoryProvider);
  }

  public static VideoPresentationFactory proxyProvideVideoPresentationFactory(
      MediaModule_Dagger instance, FirstMatchVideoPresentationFactory factory) {
    return instance.provideVideoPresentationFactory(factory);
  }
}
