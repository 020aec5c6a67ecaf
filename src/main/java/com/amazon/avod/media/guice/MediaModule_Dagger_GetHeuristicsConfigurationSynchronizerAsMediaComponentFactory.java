/*
 * Wraps the module's MediaComponent contribution for the heuristics configuration synchronizer as
 * a Dagger Factory. The component keeps one of these, holding the module and a synchronizer
 * provider. Each get resolves the provider, passes the result through the module method and
 * refuses null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory
    implements Factory<MediaComponent> {
  /**
   * Module whose package-private method produces the value, which is why this class must share the
   * module's package.
   */
  private final MediaModule_Dagger module;

  /**
   * Consulted on every get, so it decides whether the synchronizer is new or reused.
   */
  private final Provider<DefaultHeuristicsConfigurationSynchronizer>
      defaultHeuristicsConfigurationSynchronizerProvider;

  public MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(
      MediaModule_Dagger module,
      Provider<DefaultHeuristicsConfigurationSynchronizer>
          defaultHeuristicsConfigurationSynchronizerProvider) {
    this.module = module;
    this.defaultHeuristicsConfigurationSynchronizerProvider =
        defaultHeuristicsConfigurationSynchronizerProvider;
  }

  @Override
  public MediaComponent get() {
    // The provider resolves first, so any failure building the synchronizer surfaces before the
    // module method runs. A null from the module throws NullPointerException carrying the message
    // below.
    return Preconditions.checkNotNull(
        module.getHeuristicsConfigurationSynchronizerAsMediaComponent(
            defaultHeuristicsConfigurationSynchronizerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static hook the component uses for wiring; it only constructs the factory, and nothing is
   * built until get runs.
   */
  public static Factory<MediaComponent> create(
      MediaModule_Dagger module,
      Provider<DefaultHeuristicsConfigurationSynchronizer>
          defaultHeuristicsConfigurationSynchronizerProvider) {
    return new MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(
        module, defaultHeuristicsConfigurationSynchronizerProvider);
  }

  /** Proxies {@link MediaModule_Dagger#getHeuristicsConfigurationSynchronizerAsMediaComponent}. */
  public static MediaComponent proxyGetHeuristicsConfigurationSynchronizerAsMediaComponent(
      MediaModule_Dagger instance,
      DefaultHeuristicsConfigurationSynchronizer configurationSynchronizer) {
    // Calls the module method directly with an instance already in hand, skipping both the
    // provider and the null check.
    return instance.getHeuristicsConfigurationSynchronizerAsMediaComponent(
        configurationSynchronizer);
  }
}
