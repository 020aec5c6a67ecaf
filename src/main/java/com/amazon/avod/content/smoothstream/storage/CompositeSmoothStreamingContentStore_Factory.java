/*
 * Builds CompositeSmoothStreamingContentStore instances for dependency injection from three
 * providers: one each for the memory-backed, file-backed and dynamic-manifest stores. Each get
 * call asks all three providers again, so whether stores are shared between composites depends on
 * how those providers are scoped. The static create method builds the same factory as the
 * constructor.
 */
package com.amazon.avod.content.smoothstream.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CompositeSmoothStreamingContentStore_Factory implements Factory<CompositeSmoothStreamingContentStore> {
  private final Provider<MemoryBackedContentStore> memoryBackedContentStoreProvider;

  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  private final Provider<DynamicManifestContentStore> dynamicManifestContentStoreProvider;

  public CompositeSmoothStreamingContentStore_Factory(
      Provider<MemoryBackedContentStore> memoryBackedContentStoreProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider,
      Provider<DynamicManifestContentStore> dynamicManifestContentStoreProvider) {
    this.memoryBackedContentStoreProvider = memoryBackedContentStoreProvider;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    this.dynamicManifestContentStoreProvider = dynamicManifestContentStoreProvider;
  }

  @Override
  public CompositeSmoothStreamingContentStore get() {
    // The arguments are passed in the constructor's parameter order (memory-backed, file-backed,
    // dynamic-manifest). Swapping two providers of compatible types would wire the wrong store.
    return new CompositeSmoothStreamingContentStore(
        memoryBackedContentStoreProvider.get(),
        fileBackedContentStoreProvider.get(),
        dynamicManifestContentStoreProvider.get());
  }

  public static Factory<CompositeSmoothStreamingContentStore> create(
      Provider<MemoryBackedContentStore> memoryBackedContentStoreProvider,
      Provider<FileBackedContentStore> fileBackedContentStoreProvider,
      Provider<DynamicManifestContentStore> dynamicManifestContentStoreProvider) {
    return new CompositeSmoothStreamingContentStore_Factory(
        memoryBackedContentStoreProvider, fileBackedContentStoreProvider, dynamicManifestContentStoreProvider);
  }
}
