/*
 * Dependency-injection factory for FileBackedContentStore that holds providers for the Android
 * context, the file system and the executor service.
 */
package com.amazon.avod.content.smoothstream.storage;

import android.content.Context;

import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class FileBackedContentStore_Factory implements Factory<FileBackedContentStore> {
  private final Provider<Context> contextProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ExecutorService> executorServiceProvider;

  public FileBackedContentStore_Factory(
      Provider<Context> contextProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider) {
    this.contextProvider = contextProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.executorServiceProvider = executorServiceProvider;
  }

  @Override
  public FileBackedContentStore get() {
    // Each call asks all three providers again and builds a new store, passing their values in
    // constructor order: context, file system, executor.
    return new FileBackedContentStore(
        contextProvider.get(), fileSystemProvider.get(), executorServiceProvider.get());
  }

  public static Factory<FileBackedContentStore> create(
      Provider<Context> contextProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider) {
    // A new factory is created per call because each one holds the providers it was given.
    return new FileBackedContentStore_Factory(
        contextProvider, fileSystemProvider, executorServiceProvider);
  }
}
