/*
 * Turns the AndroidPlatform from its provider into the FileSystem that the module returns. A null
 * from the module fails with a NullPointerException. create wraps the module and provider for the
 * component. The static proxy lets a caller that already holds a platform skip the provider and
 * the null check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.FileSystem;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaModule_Dagger#provideFileSystem}. Each get() calls the module again.
 */
public final class MediaModule_Dagger_ProvideFileSystemFactory implements Factory<FileSystem> {
  private final MediaModule_Dagger module;

  private final Provider<AndroidPlatform> androidPlatformProvider;

  public MediaModule_Dagger_ProvideFileSystemFactory(MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    this.module = module;
    this.androidPlatformProvider = androidPlatformProvider;
  }

  @Override
  public FileSystem get() {
    // The platform provider runs before the module call, so an exception thrown while building the
    // platform comes out of this get() too.
    return Preconditions.checkNotNull(
        module.provideFileSystem(androidPlatformProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<FileSystem> create(MediaModule_Dagger module, Provider<AndroidPlatform> androidPlatformProvider) {
    return new MediaModule_Dagger_ProvideFileSystemFactory(module, androidPlatformProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideFileSystem}. */
  public static FileSystem proxyProvideFileSystem(MediaModule_Dagger instance, AndroidPlatform androidPlatform) {
    return instance.provideFileSystem(androidPlatform);
  }
}
