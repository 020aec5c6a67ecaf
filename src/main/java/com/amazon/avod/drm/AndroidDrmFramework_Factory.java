/*
 * Dagger factory that builds a new AndroidDrmFramework on every get() call, passing it a Context,
 * a MediaProfiler and an ExecutorService taken from the three providers it holds.
 */
package com.amazon.avod.drm;

import android.content.Context;

import com.amazon.avod.media.framework.profiling.MediaProfiler;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class AndroidDrmFramework_Factory implements Factory<AndroidDrmFramework> {
  private final Provider<Context> contextProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  private final Provider<ExecutorService> executorServiceProvider;

  public AndroidDrmFramework_Factory(
      Provider<Context> contextProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<ExecutorService> executorServiceProvider) {
    this.contextProvider = contextProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public AndroidDrmFramework get() {
    // No instance is cached here. Each call asks all three providers again, in
    // constructor-argument order (context, profiler, executor), so whether the dependencies are
    // shared depends only on how those providers are bound.
    return new AndroidDrmFramework(
        contextProvider.get(), mediaProfilerProvider.get(), executorServiceProvider.get());
  }

  public static Factory<AndroidDrmFramework> create(
      Provider<Context> contextProvider,
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<ExecutorService> executorServiceProvider) {
    return new AndroidDrmFramework_Factory(contextProvider, mediaProfilerProvider, executorServiceProvider);
  }
}
