/*
 * Adapts QaModule_Dagger.provideHttpInterceptorWrapper to the Factory interface. get() calls the
 * module on every use and throws NullPointerException if the module returns null, and create() is
 * a static shortcut for the constructor. With the default module, each get() returns a new
 * pass-through wrapper.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.HttpInterceptorWrapper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class QaModule_Dagger_ProvideHttpInterceptorWrapperFactory
    implements Factory<HttpInterceptorWrapper> {
  private final QaModule_Dagger module;

  public QaModule_Dagger_ProvideHttpInterceptorWrapperFactory(QaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public HttpInterceptorWrapper get() {
    return Preconditions.checkNotNull(
        module.provideHttpInterceptorWrapper(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<HttpInterceptorWrapper> create(QaModule_Dagger module) {
    return new QaModule_Dagger_ProvideHttpInterceptorWrapperFactory(module);
  }
}
