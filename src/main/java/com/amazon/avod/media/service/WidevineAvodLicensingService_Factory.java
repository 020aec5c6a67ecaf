/*
 * Supplies WidevineAvodLicensingService instances for Dagger. Each get call asks the provider for
 * a PlaybackSupportEvaluator at that moment and passes it to the injectable constructor, so every
 * call returns a new service with its own client.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WidevineAvodLicensingService_Factory implements Factory<WidevineAvodLicensingService> {
  private final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;

  public WidevineAvodLicensingService_Factory(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    this.supportEvaluatorProvider = supportEvaluatorProvider;
  }

  @Override
  public WidevineAvodLicensingService get() {
    return new WidevineAvodLicensingService(supportEvaluatorProvider.get());
  }

  public static Factory<WidevineAvodLicensingService> create(Provider<PlaybackSupportEvaluator> supportEvaluatorProvider) {
    return new WidevineAvodLicensingService_Factory(supportEvaluatorProvider);
  }
}
