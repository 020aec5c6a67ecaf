/*
 * Dagger factory that builds a new SingleFileContentStore from the provided FileBackedContentStore
 * on each get call.
 */
package com.amazon.avod.content.smoothstream.storage.singlefile;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SingleFileContentStore_Factory implements Factory<SingleFileContentStore> {
  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  public SingleFileContentStore_Factory(Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
  }

  @Override
  public SingleFileContentStore get() {
    // The provider is resolved on each call; whether the store instance is shared is up to the
    // Singleton scope in the component.
    return new SingleFileContentStore(fileBackedContentStoreProvider.get());
  }

  public static Factory<SingleFileContentStore> create(Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    return new SingleFileContentStore_Factory(fileBackedContentStoreProvider);
  }
}
