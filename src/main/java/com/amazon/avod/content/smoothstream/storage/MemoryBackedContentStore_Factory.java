/*
 * Dependency-injection factory that builds a MemoryBackedContentStore from a memory allocator and
 * a file-backed store, each taken from its own provider.
 */
package com.amazon.avod.content.smoothstream.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MemoryBackedContentStore_Factory
    implements Factory<MemoryBackedContentStore> {
  private final Provider<MemoryAllocator> memoryAllocatorProvider;

  private final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public MemoryBackedContentStore_Factory(
      Provider<MemoryAllocator> memoryAllocatorProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider) {
    this.memoryAllocatorProvider = memoryAllocatorProvider;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
  }

  @Override
  public MemoryBackedContentStore get() {
    // Both providers are queried on every get, so whether stores share an allocator or a file
    // store depends on how those providers are scoped.
    return new MemoryBackedContentStore(
        memoryAllocatorProvider.get(), fileBackedStoreProvider.get());
  }

  public static Factory<MemoryBackedContentStore> create(
      Provider<MemoryAllocator> memoryAllocatorProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider) {
    return new MemoryBackedContentStore_Factory(
        memoryAllocatorProvider, fileBackedStoreProvider);
  }
}
