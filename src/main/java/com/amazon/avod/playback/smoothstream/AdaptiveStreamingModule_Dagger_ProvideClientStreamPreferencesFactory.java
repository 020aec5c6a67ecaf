/*
 * Supplies the ClientStreamPreferences binding from the module it holds. get() calls
 * provideClientStreamPreferences on every request and throws NullPointerException if the result is
 * null. create() builds a factory for a module, and the static proxy calls the module method
 * without the null check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.config.ClientStreamPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory implements Factory<ClientStreamPreferences> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory(AdaptiveStreamingModule_Dagger module) {  
    this.module = module;
  }

  @Override
  public ClientStreamPreferences get() {  
    // No caching happens here; each get() reaches ClientStreamPreferences.getInstance() through
    // the module.
    return Preconditions.checkNotNull(
        module.provideClientStreamPreferences(), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClientStreamPreferences> create(AdaptiveStreamingModule_Dagger module) {  
    return new AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory(module);
  }

  /** Proxies {@link AdaptiveStreamingModule_Dagger#provideClientStreamPreferences()}. */
  public static ClientStreamPreferences proxyProvideClientStreamPreferences(AdaptiveStreamingModule_Dagger instance) {  
    return instance.provideClientStreamPreferences();
  }
}
