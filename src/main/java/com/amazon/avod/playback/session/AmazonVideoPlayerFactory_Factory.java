/*
 * Lets Dagger create the singleton AmazonVideoPlayerFactory from providers of the shared media
 * context and the power lock factory, resolving both only when get is called.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AmazonVideoPlayerFactory_Factory implements Factory<AmazonVideoPlayerFactory> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<PowerManagementLockFactory> lockFactoryProvider;

  public AmazonVideoPlayerFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<PowerManagementLockFactory> lockFactoryProvider) {  
    this.sharedContextProvider = sharedContextProvider;
    this.lockFactoryProvider = lockFactoryProvider;
  }

  @Override
  public AmazonVideoPlayerFactory get() {  
    // Goes through the injected constructor, so each call builds a new
    // DiagnosticsControllerProvider from the shared context.
    return new AmazonVideoPlayerFactory(
        sharedContextProvider.get(), 
        lockFactoryProvider.get());
  }

  public static Factory<AmazonVideoPlayerFactory> create(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<PowerManagementLockFactory> lockFactoryProvider) {  
    return new AmazonVideoPlayerFactory_Factory(sharedContextProvider, lockFactoryProvider);
  }

  /**
   * Builds the factory directly from ready instances, bypassing the providers while using the same
   * constructor as get.
   */
  public static AmazonVideoPlayerFactory newAmazonVideoPlayerFactory(
      MediaSystemSharedContext sharedContext,
      PowerManagementLockFactory lockFactory) {  
    return new AmazonVideoPlayerFactory(
        sharedContext,
        lockFactory);
  }
}
