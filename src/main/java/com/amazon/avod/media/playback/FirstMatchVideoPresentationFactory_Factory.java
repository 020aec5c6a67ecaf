/*
 * Builds a FirstMatchVideoPresentationFactory from a Sye presentation factory and a set of
 * presentation factories, both read from providers only when get() runs. What the providers return
 * goes to the constructor unchecked.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger factory for {@link FirstMatchVideoPresentationFactory}. Each get() builds a new instance from the providers.
 */
public final class FirstMatchVideoPresentationFactory_Factory implements Factory<FirstMatchVideoPresentationFactory> {
  private final Provider<SyeVideoPresentationFactory> syeProvider;

  private final Provider<Set<VideoPresentationFactory>> factoriesProvider;

  public FirstMatchVideoPresentationFactory_Factory(Provider<SyeVideoPresentationFactory> syeProvider, Provider<Set<VideoPresentationFactory>> factoriesProvider) {
    this.syeProvider = syeProvider;
    this.factoriesProvider = factoriesProvider;
  }

  @Override
  public FirstMatchVideoPresentationFactory get() {
    // Both providers are asked on every call, so two get() calls receive the same set or different
    // ones depending on the provider's scope.
    return new FirstMatchVideoPresentationFactory(syeProvider.get(), factoriesProvider.get());
  }

  public static Factory<FirstMatchVideoPresentationFactory> create(Provider<SyeVideoPresentationFactory> syeProvider, Provider<Set<VideoPresentationFactory>> factoriesProvider) {
    return new FirstMatchVideoPresentationFactory_Factory(syeProvider, factoriesProvider);
  }
}
