/*
 * Builds a DBOpenHelperSupplier by taking a Context from its provider and passing it to the
 * module's provideDBOpenHelperSupplier. get() asks the provider for a Context on every call.
 * create is a static shorthand for the constructor, and the proxy calls the module directly for
 * code that already holds a Context.
 */
package com.amazon.avod.media.events.dagger;

import android.content.Context;

import com.amazon.avod.db.DBOpenHelperSupplier;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideDBOpenHelperSupplier}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory implements Factory<DBOpenHelperSupplier> {
  private final MediaEventModule_Dagger module;

  private final Provider<Context> contextProvider;

  public MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DBOpenHelperSupplier get() {
    // A null from the module throws NullPointerException with this message, so callers of get()
    // never receive null.
    return Preconditions.checkNotNull(
        module.provideDBOpenHelperSupplier(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DBOpenHelperSupplier> create(MediaEventModule_Dagger module, Provider<Context> contextProvider) {
    return new MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory(module, contextProvider);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideDBOpenHelperSupplier}. */
  public static DBOpenHelperSupplier proxyProvideDBOpenHelperSupplier(MediaEventModule_Dagger instance, Context context) {
    // Unlike get(), this makes no null check; the module's result is returned as it is.
    return instance.provideDBOpenHelperSupplier(context);
  }
}
