/*
 * Supplies the ClientCacheConfig binding from the module it holds. get() calls
 * providePlaybackClientsConfig, which builds a new config on every call, and throws
 * NullPointerException on null. Sharing one instance depends on the component's singleton
 * handling, not on this class.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory implements Factory<ClientCacheConfig> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(AdaptiveStreamingModule_Dagger module) {  
    this.module = module;
  }

  @Override
  public ClientCacheConfig get() {  
    // Calls the module every time, so each get() here yields a freshly built config.
    return Preconditions.checkNotNull(
        module.providePlaybackClientsConfig(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClientCacheConfig> create(AdaptiveStreamingModule_Dagger module) {  
    return new AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(module);
  }

  /** Proxies {@link AdaptiveStreamingModule_Dagger#providePlaybackClientsConfig()}. */
  public static ClientCacheConfig proxyProvidePlaybackClientsConfig(AdaptiveStreamingModule_Dagger instance) {  
    return instance.providePlaybackClientsConfig();
  }
}
