/*
 * Supplies an AdEnabledVideoPlayer by calling the module's provideAdEnabledVideoPlayer on each
 * get. The create method wraps a module in a new factory. The static proxy calls the same module
 * method directly, without the null check that get applies.
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory implements Factory<AdEnabledVideoPlayer> {

  private final AdEnabledVideoModule_Dagger module;

  public AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(AdEnabledVideoModule_Dagger module) {
    
    this.module = module;
  }

  @Override
  public AdEnabledVideoPlayer get() {  
    // A null result from the module is turned into a NullPointerException carrying this message,
    // rather than being handed to the caller.
    return Preconditions.checkNotNull(
        module.provideAdEnabledVideoPlayer(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AdEnabledVideoPlayer> create(AdEnabledVideoModule_Dagger module) {
    return new AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(module);
  }

  /** Proxies {@link AdEnabledVideoModule_Dagger#provideAdEnabledVideoPlayer()}. */
  public static AdEnabledVideoPlayer proxyProvideAdEnabledVideoPlayer(AdEnabledVideoModule_Dagger instance) {
    return instance.provideAdEnabledVideoPlayer();
  }
}
