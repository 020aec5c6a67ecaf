/*
 * Adapts the module method that adds the image presentation factory to
 * Set<VideoPresentationFactory> into a Dagger Factory. Each get pulls the image factory from its
 * provider, runs it through the module and checks it is not null before it joins the set.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory
    implements Factory<VideoPresentationFactory> {
  /**
   * Reference to the module whose package-private method this class invokes.
   */
  private final MediaModule_Dagger module;

  /**
   * Queried on every get; how the image factory binding is scoped decides whether the same object
   * returns each time.
   */
  private final Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider;

  public MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(
      MediaModule_Dagger module,
      Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider) {
    this.module = module;
    this.imageVideoPresentationFactoryProvider = imageVideoPresentationFactoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    // Provider resolution comes first. A null result then raises NullPointerException with this
    // message, keeping null out of the multibound set.
    return Preconditions.checkNotNull(
        module.provideImageVideoPresentationFactory(imageVideoPresentationFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static constructor used while wiring the set; it triggers no provider calls.
   */
  public static Factory<VideoPresentationFactory> create(
      MediaModule_Dagger module,
      Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider) {
    return new MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(
        module, imageVideoPresentationFactoryProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideImageVideoPresentationFactory}. */
  public static VideoPresentationFactory proxyProvideImageVideoPresentationFactory(
      MediaModule_Dagger instance, ImageVideoPresentationFactory imageVideoPresentationFactory) {
    // Calls the module directly with a supplied image factory, skipping the provider and the null
    // check.
    return instance.provideImageVideoPresentationFactory(imageVideoPresentationFactory);
  }
}
