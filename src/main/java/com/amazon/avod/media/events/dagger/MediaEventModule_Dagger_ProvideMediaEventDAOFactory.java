/*
 * Builds a MediaEventDAO by handing the module a DBOpenHelperSupplier taken from a provider. That
 * is the type the DB open helper factory produces, so the two factories can be chained. get() asks
 * the provider again on each call. create wraps the constructor, and the proxy skips providers for
 * callers that already hold a supplier.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaEventDAO;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Dagger factory for {@link MediaEventModule_Dagger#provideMediaEventDAO}. Each get() calls the module again.
 */
public final class MediaEventModule_Dagger_ProvideMediaEventDAOFactory implements Factory<MediaEventDAO> {
  private final MediaEventModule_Dagger module;

  private final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  public MediaEventModule_Dagger_ProvideMediaEventDAOFactory(MediaEventModule_Dagger module, Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
  }

  @Override
  public MediaEventDAO get() {
    // The supplier is fetched before the module runs; a null DAO from the module throws
    // NullPointerException with this message instead of reaching the caller.
    return Preconditions.checkNotNull(
        module.provideMediaEventDAO(dbOpenHelperSupplierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaEventDAO> create(MediaEventModule_Dagger module, Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventDAOFactory(module, dbOpenHelperSupplierProvider);
  }

  /** Proxies {@link MediaEventModule_Dagger#provideMediaEventDAO}. */
  public static MediaEventDAO proxyProvideMediaEventDAO(MediaEventModule_Dagger instance, DBOpenHelperSupplier dbOpenHelperSupplier) {
    // No null check is made here, unlike get(); whatever the module returns is passed straight
    // back.
    return instance.provideMediaEventDAO(dbOpenHelperSupplier);
  }
}
