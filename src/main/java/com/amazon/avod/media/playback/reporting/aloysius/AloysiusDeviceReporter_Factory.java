/*
 * Creates an AloysiusDeviceReporter from four providers, fetching a fresh value from each provider
 * every time a reporter is built.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.playback.capability.DeviceIdentity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AloysiusDeviceReporter_Factory implements Factory<AloysiusDeviceReporter> {
  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<DeviceIdentity> deviceIdentityProvider;

  private final Provider<String> playerNameProvider;

  private final Provider<Context> contextProvider;

  public AloysiusDeviceReporter_Factory(Provider<MediaEventQueue> mediaEventQueueProvider, Provider<DeviceIdentity> deviceIdentityProvider, Provider<String> playerNameProvider, Provider<Context> contextProvider) {  
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.deviceIdentityProvider = deviceIdentityProvider;
    this.playerNameProvider = playerNameProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Builds a new reporter on every call; nothing is cached here, so any reuse depends on the
   * caller.
   */
  @Override
  public AloysiusDeviceReporter get() {  
    return new AloysiusDeviceReporter(mediaEventQueueProvider.get(), deviceIdentityProvider.get(), playerNameProvider.get(), contextProvider.get());
  }

  /**
   * Wraps the providers without calling them, so their values are resolved only when get runs.
   */
  public static Factory<AloysiusDeviceReporter> create(Provider<MediaEventQueue> mediaEventQueueProvider, Provider<DeviceIdentity> deviceIdentityProvider, Provider<String> playerNameProvider, Provider<Context> contextProvider) {  
    return new AloysiusDeviceReporter_Factory(mediaEventQueueProvider, deviceIdentityProvider, playerNameProvider, contextProvider);
  }
}
