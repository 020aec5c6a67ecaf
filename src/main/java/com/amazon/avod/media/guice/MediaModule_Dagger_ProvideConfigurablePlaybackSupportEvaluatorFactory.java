/*
 * Exposes the module's configurable playback support evaluator binding as a Dagger Factory. Each
 * get resolves the renderer-scheme controller, hands it to the module, which constructs a new
 * evaluator, and refuses null. Reuse of that evaluator across calls is applied by the component,
 * not here.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory
    implements Factory<ConfigurablePlaybackSupportEvaluator> {
  /**
   * Holds the module whose method builds the evaluator; this class must live in its package to
   * call it.
   */
  private final MediaModule_Dagger module;

  /**
   * Resolved on every get before the evaluator is constructed.
   */
  private final Provider<RendererSchemeController> controllerProvider;

  public MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(
      MediaModule_Dagger module, Provider<RendererSchemeController> controllerProvider) {
    this.module = module;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public ConfigurablePlaybackSupportEvaluator get() {
    // Unlike the pass-through factories, each call here creates a new evaluator. Calling get twice
    // without the component's caching yields two distinct evaluators.
    return Preconditions.checkNotNull(
        module.provideConfigurablePlaybackSupportEvaluator(controllerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Creates the factory only; no controller is requested until get.
   */
  public static Factory<ConfigurablePlaybackSupportEvaluator> create(
      MediaModule_Dagger module, Provider<RendererSchemeController> controllerProvider) {
    return new MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(
        module, controllerProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideConfigurablePlaybackSupportEvaluator}. */
  public static ConfigurablePlaybackSupportEvaluator proxyProvideConfigurablePlaybackSupportEvaluator(
      MediaModule_Dagger instance, RendererSchemeController controller) {
    // Direct construction path that bypasses the provider and the null check.
    return instance.provideConfigurablePlaybackSupportEvaluator(controller);
  }
}
