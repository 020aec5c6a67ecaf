/*
 * Exposes QaModule_Dagger.provideQaPlaybackUserInputReadyEventSignaler through the Factory
 * interface. Nothing is cached: each get() calls the module, and a null result throws
 * NullPointerException with a fixed message. With the default module, every call yields a new
 * LoggingEventObserver. create() is a static shortcut for the constructor.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.QaEventObservers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class QaModule_Dagger_ProvideQaPlaybackUserInputReadyEventSignalerFactory
    implements Factory<QaEventObservers.PlaybackUserInputReadyEventSignaler> {
  private final QaModule_Dagger module;

  public QaModule_Dagger_ProvideQaPlaybackUserInputReadyEventSignalerFactory(
      QaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QaEventObservers.PlaybackUserInputReadyEventSignaler get() {
    return Preconditions.checkNotNull(
        module.provideQaPlaybackUserInputReadyEventSignaler(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<QaEventObservers.PlaybackUserInputReadyEventSignaler> create(QaModule_Dagger module) {
    return new QaModule_Dagger_ProvideQaPlaybackUserInputReadyEventSignalerFactory(module);
  }
}
