/*
 * Dependency-injection factory that creates a NativeMemoryAllocatorJni with the native library
 * loader supplied by its provider.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NativeMemoryAllocatorJni_Factory implements Factory<NativeMemoryAllocatorJni> {
  private final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider;

  public NativeMemoryAllocatorJni_Factory(
      Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    this.nativeLibrariesLoaderProvider = nativeLibrariesLoaderProvider;
  }

  @Override
  public NativeMemoryAllocatorJni get() {
    // A new allocator object is built on each get, and the loader is fetched from the provider
    // each time as well.
    return new NativeMemoryAllocatorJni(nativeLibrariesLoaderProvider.get());
  }

  public static Factory<NativeMemoryAllocatorJni> create(
      Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    return new NativeMemoryAllocatorJni_Factory(nativeLibrariesLoaderProvider);
  }
}
