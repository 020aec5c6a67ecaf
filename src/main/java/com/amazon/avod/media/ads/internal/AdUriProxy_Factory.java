/*
 * Builds AdUriProxy instances for dependency injection: the constructor or create stores four
 * providers, and each get asks every provider for a value and passes them, in constructor
 * parameter order, to a new AdUriProxy. Nothing is cached here, so each get builds a separate
 * proxy with its own session and persistent caches.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class AdUriProxy_Factory implements Factory<AdUriProxy> {
  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ExecutorService> executorServiceProvider;

  /**
   * Must yield a non-null service, since the AdUriProxy constructor rejects null through
   * checkNotNull.
   */
  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public AdUriProxy_Factory(
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.executorServiceProvider = executorServiceProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public AdUriProxy get() {
    // Provider values are read at call time, not when the factory is built.
    return new AdUriProxy(
        downloadServiceProvider.get(),
        fileSystemProvider.get(),
        executorServiceProvider.get(),
        qosCommunicationServiceProvider.get());
  }

  /**
   * Same as calling the constructor, typed as the Factory interface.
   */
  public static Factory<AdUriProxy> create(
      Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    return new AdUriProxy_Factory(
        downloadServiceProvider,
        fileSystemProvider,
        executorServiceProvider,
        qosCommunicationServiceProvider);
  }
}
