/*
 * Supplies UserDownloadPlayreadyManager instances to the Dagger graph through the manager's public
 * injected constructor, taking both dependencies from providers.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * This class is generated and should not be manually edited.
 */
public final class UserDownloadPlayreadyManager_Factory implements Factory<UserDownloadPlayreadyManager> {
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<QosEventReporterFactory> eventReporterFactoryProvider;

  public UserDownloadPlayreadyManager_Factory(Provider<BaseDrmSystem> drmSystemProvider, Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public UserDownloadPlayreadyManager get() {
    // Both providers are resolved on every call and a new manager is built each time, so each
    // result has its own newly named event reporter.
    return new UserDownloadPlayreadyManager(drmSystemProvider.get(), eventReporterFactoryProvider.get());
  }

  /**
   * Static entry point that wraps the two providers; nothing is resolved until get is called.
   */
  public static Factory<UserDownloadPlayreadyManager> create(Provider<BaseDrmSystem> drmSystemProvider, Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    return new UserDownloadPlayreadyManager_Factory(drmSystemProvider, eventReporterFactoryProvider);
  }
}
