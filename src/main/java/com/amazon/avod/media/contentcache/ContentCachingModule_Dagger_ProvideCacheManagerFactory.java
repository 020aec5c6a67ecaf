/*
 * Provides a VideoCacheManager for Dagger by taking a PrioritizingVideoCacheManager from its
 * provider and passing it to the module's provideCacheManager method. A new manager is requested
 * from the provider on every get().
 */
package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContentCachingModule_Dagger_ProvideCacheManagerFactory implements Factory<VideoCacheManager> {
  private final ContentCachingModule_Dagger module;

  private final Provider<PrioritizingVideoCacheManager> managerProvider;

  public ContentCachingModule_Dagger_ProvideCacheManagerFactory(
      ContentCachingModule_Dagger module, Provider<PrioritizingVideoCacheManager> managerProvider) {
    this.module = module;
    this.managerProvider = managerProvider;
  }

  @Override
  public VideoCacheManager get() {
    // A null result from provideCacheManager throws NullPointerException with this message instead
    // of being returned.
    return Preconditions.checkNotNull(
        module.provideCacheManager(managerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static shortcut to the constructor.
   */
  public static Factory<VideoCacheManager> create(
      ContentCachingModule_Dagger module, Provider<PrioritizingVideoCacheManager> managerProvider) {
    return new ContentCachingModule_Dagger_ProvideCacheManagerFactory(module, managerProvider);
  }

  /** Proxies {@link ContentCachingModule_Dagger#provideCacheManager(PrioritizingVideoCacheManager)}. */
  public static VideoCacheManager proxyProvideCacheManager(
      ContentCachingModule_Dagger instance, PrioritizingVideoCacheManager manager) {
    // Calls the module method directly, bypassing the provider and the null check that get()
    // applies.
    return instance.provideCacheManager(manager);
  }
}
