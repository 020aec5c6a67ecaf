/*
 * Dagger factory for QosEventReporterFactory: it keeps a provider for each of the three
 * constructor dependencies and asks every provider for a value on each get(), so each get() builds
 * a new QosEventReporterFactory. The static create method wraps the same three providers in a new
 * factory.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.playback.capability.BatteryInfoProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QosEventReporterFactory_Factory implements Factory<QosEventReporterFactory> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<ExternalDevices> externalDevicesProvider;

  private final Provider<BatteryInfoProvider> batteryInfoProvider;

  public QosEventReporterFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<ExternalDevices> externalDevicesProvider,
      Provider<BatteryInfoProvider> batteryInfoProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.externalDevicesProvider = externalDevicesProvider;
    this.batteryInfoProvider = batteryInfoProvider;
  }

  @Override
  public QosEventReporterFactory get() {
    // Arguments are passed in constructor order: shared context, external devices, then battery
    // info provider.
    return new QosEventReporterFactory(
        sharedContextProvider.get(),
        externalDevicesProvider.get(),
        batteryInfoProvider.get());
  }

  public static Factory<QosEventReporterFactory> create(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<ExternalDevices> externalDevicesProvider,
      Provider<BatteryInfoProvider> batteryInfoProvider) {
    return new QosEventReporterFactory_Factory(sharedContextProvider, externalDevicesProvider, batteryInfoProvider);
  }
}
