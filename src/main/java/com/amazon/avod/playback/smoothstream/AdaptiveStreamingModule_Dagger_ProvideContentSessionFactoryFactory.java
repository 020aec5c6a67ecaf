/*
 * Supplies the ContentSessionFactory binding from two parts: the module and a provider of
 * CompositeContentSessionFactory. On each get() it asks that provider for a composite, passes it
 * to provideContentSessionFactory and rejects a null result with NullPointerException. Any reuse
 * of one instance across calls comes from the provider passed in, not from this class. The static
 * proxy takes an already built composite and calls the module method with no null check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory implements Factory<ContentSessionFactory> {
  private final AdaptiveStreamingModule_Dagger module;
  /**
   * Resolved lazily: nothing is requested from it until get() runs, and it is asked again on every
   * call.
   */
  private final Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider;

  public AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(
      AdaptiveStreamingModule_Dagger module, 
      Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider) {  
    this.module = module;
    this.compositeContentSessionFactoryProvider = compositeContentSessionFactoryProvider;
  }

  @Override
  public ContentSessionFactory get() {  
    // The composite is fetched first and passed to the module; a null return throws
    // NullPointerException with the fixed message.
    return Preconditions.checkNotNull(
        module.provideContentSessionFactory(compositeContentSessionFactoryProvider.get()), 
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentSessionFactory> create(
      AdaptiveStreamingModule_Dagger module, 
      Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider) {  
    return new AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(module, compositeContentSessionFactoryProvider);
  }

  /** Proxies {@link AdaptiveStreamingModule_Dagger#provideContentSessionFactory(CompositeContentSessionFactory)}. */
  public static ContentSessionFactory proxyProvideContentSessionFactory(
      AdaptiveStreamingModule_Dagger instance, CompositeContentSessionFactory compositeContentSessionFactory) {  
    return instance.provideContentSessionFactory(compositeContentSessionFactory);
  }
}
