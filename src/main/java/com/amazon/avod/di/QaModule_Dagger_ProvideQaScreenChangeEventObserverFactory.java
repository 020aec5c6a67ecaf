/*
 * Turns QaModule_Dagger.provideQaScreenChangeEventObserver into a Factory. get() queries the
 * module on every call and throws NullPointerException if it returns null. With the default
 * module, each result is a new LoggingEventObserver. create() just wraps the constructor.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.QaEventObservers;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class QaModule_Dagger_ProvideQaScreenChangeEventObserverFactory
    implements Factory<QaEventObservers.ScreenChangeEventObserver> {
  private final QaModule_Dagger module;

  public QaModule_Dagger_ProvideQaScreenChangeEventObserverFactory(QaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public QaEventObservers.ScreenChangeEventObserver get() {
    return Preconditions.checkNotNull(
        module.provideQaScreenChangeEventObserver(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<QaEventObservers.ScreenChangeEventObserver> create(QaModule_Dagger module) {
    return new QaModule_Dagger_ProvideQaScreenChangeEventObserverFactory(module);
  }
}
