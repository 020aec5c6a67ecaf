/*
 * Dependency-injection factory that builds a fresh DynamicManifestContentStore on each get call,
 * with one shared factory instance returned by create.
 */
package com.amazon.avod.content.smoothstream.storage;

import dagger.internal.Factory;

public final class DynamicManifestContentStore_Factory implements Factory<DynamicManifestContentStore> {
  private static final DynamicManifestContentStore_Factory INSTANCE =
      new DynamicManifestContentStore_Factory();

  @Override
  public DynamicManifestContentStore get() {
    return new DynamicManifestContentStore();
  }

  public static Factory<DynamicManifestContentStore> create() {
    return INSTANCE;
  }
}
