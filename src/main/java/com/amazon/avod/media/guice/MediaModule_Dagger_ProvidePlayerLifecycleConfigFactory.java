/*
 * Turns the module's dependency-free lifecycle config binding into a Dagger Factory. Each get asks
 * the module, which returns the config class's static instance, and fails if that is null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory
    implements Factory<PlayerLifecycleConfig> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlayerLifecycleConfig get() {
    // Calls the module every time; a null from the static accessor throws NullPointerException
    // with this message.
    return Preconditions.checkNotNull(
        module.providePlayerLifecycleConfig(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Factory creation only; the config is not fetched until get runs.
   */
  public static Factory<PlayerLifecycleConfig> create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory(module);
  }

  /** Proxies {@link MediaModule_Dagger#providePlayerLifecycleConfig}. */
  public static PlayerLifecycleConfig proxyProvidePlayerLifecycleConfig(
      MediaModule_Dagger instance) {
    return instance.providePlayerLifecycleConfig();
  }
}
