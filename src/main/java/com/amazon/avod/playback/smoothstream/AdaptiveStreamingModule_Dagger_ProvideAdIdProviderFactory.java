/*
 * Supplies the advertising ID collector binding by calling provideAdIdProvider on the module it
 * holds. get() turns a null result into a NullPointerException with a fixed message. The static
 * proxy calls the module method directly and skips that check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.ads.AdvertisingIdCollector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory implements Factory<AdvertisingIdCollector> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(AdaptiveStreamingModule_Dagger module) {  
    this.module = module;
  }

  @Override
  public AdvertisingIdCollector get() {  
    // Throws NullPointerException with the fixed message if the module returns null.
    return Preconditions.checkNotNull(
        module.provideAdIdProvider(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AdvertisingIdCollector> create(AdaptiveStreamingModule_Dagger module) {  
    return new AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(module);
  }

  /** Proxies {@link AdaptiveStreamingModule_Dagger#provideAdIdProvider()}. */
  public static AdvertisingIdCollector proxyProvideAdIdProvider(AdaptiveStreamingModule_Dagger instance) {  
    return instance.provideAdIdProvider();
  }
}
