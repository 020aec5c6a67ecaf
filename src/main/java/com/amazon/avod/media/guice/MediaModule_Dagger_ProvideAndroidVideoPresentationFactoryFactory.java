/*
 * Turns the module method that contributes the Android presentation factory to the multibound set
 * into a Dagger Factory. The component calls get whenever it needs the element. That call resolves
 * the provider, runs the module method and rejects a null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory
    implements Factory<VideoPresentationFactory> {
  /**
   * Needed because the module method is an instance method, package-private, callable from this
   * package only.
   */
  private final MediaModule_Dagger module;

  /**
   * Asked on every get; reuse across calls depends on how AndroidVideoPresentationFactory itself
   * is scoped.
   */
  private final Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider;

  public MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(
      MediaModule_Dagger module,
      Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider) {
    this.module = module;
    this.androidVideoPresentationFactoryProvider = androidVideoPresentationFactoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    // A null reaching here can only come from the provider, since the module passes its argument
    // back. It surfaces as NullPointerException with the message shown.
    return Preconditions.checkNotNull(
        module.provideAndroidVideoPresentationFactory(androidVideoPresentationFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Wiring entry point; it holds references only and defers all work to get.
   */
  public static Factory<VideoPresentationFactory> create(
      MediaModule_Dagger module,
      Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider) {
    return new MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(
        module, androidVideoPresentationFactoryProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideAndroidVideoPresentationFactory}. */
  public static VideoPresentationFactory proxyProvideAndroidVideoPresentationFactory(
      MediaModule_Dagger instance,
      AndroidVideoPresentationFactory androidPresentationFactory) {
    // Skips the provider and the null check, for code that already has the Android factory.
    return instance.provideAndroidVideoPresentationFactory(androidPresentationFactory);
  }
}
