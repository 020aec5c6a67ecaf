/*
 * Supplies an AdPlanFactory by asking the injected provider for an AdManagerBasedAdPlanFactory and
 * passing it to the module's provideAdPlanFactory. The provider is asked again on every get call,
 * so whether instances are shared depends on that provider. The static proxy skips both the
 * provider and the null check and takes the argument as given.
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory implements Factory<AdPlanFactory> {

  private final AdEnabledVideoModule_Dagger module;

  private final Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider;

  public AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(
      AdEnabledVideoModule_Dagger module,
      Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider) {
    
    this.module = module;
    
    this.adPlanFactoryProvider = adPlanFactoryProvider;
  }

  @Override
  public AdPlanFactory get() {  
    // The provider is resolved first, then the module method runs. A null from the module becomes
    // a NullPointerException here.
    return Preconditions.checkNotNull(
        module.provideAdPlanFactory(adPlanFactoryProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AdPlanFactory> create(
      AdEnabledVideoModule_Dagger module,
      Provider<AdManagerBasedAdPlanFactory> adPlanFactoryProvider) {
    return new AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory(
        module, adPlanFactoryProvider);
  }

  /** Proxies {@link AdEnabledVideoModule_Dagger#provideAdPlanFactory(AdManagerBasedAdPlanFactory)}. */
  public static AdPlanFactory proxyProvideAdPlanFactory(
      AdEnabledVideoModule_Dagger instance, AdManagerBasedAdPlanFactory adPlanFactory) {
    return instance.provideAdPlanFactory(adPlanFactory);
  }
}
