/*
 * Wraps QaModule_Dagger.provideQaPageLoadEventObserver as a Factory. Each get() asks the module
 * again and rejects a null result with NullPointerException, so with the default module every call
 * returns a new LoggingEventObserver. create() only calls the constructor.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.QaEventObservers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class QaModule_Dagger_ProvideQaPageLoadEventObserverFactory
    implements Factory<QaEventObservers.PageLoadEventObserver> {
  private final QaModule_Dagger module;

  public QaModule_Dagger_ProvideQaPageLoadEventObserverFactory(QaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QaEventObservers.PageLoadEventObserver get() {
    return Preconditions.checkNotNull(
        module.provideQaPageLoadEventObserver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<QaEventObservers.PageLoadEventObserver> create(QaModule_Dagger module) {
    return new QaModule_Dagger_ProvideQaPageLoadEventObserverFactory(module);
  }
}
