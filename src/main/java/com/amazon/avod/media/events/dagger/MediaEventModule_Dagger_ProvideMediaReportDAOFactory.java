/*
 * Produces a MediaReportDAO by taking a DBOpenHelperSupplier from its provider and passing it to
 * MediaEventModule_Dagger.provideMediaReportDAO, which wraps it in an SQLiteMediaReportDAO.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.media.events.dao.MediaReportDAO;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaReportDAOFactory implements Factory<MediaReportDAO> {
  private final MediaEventModule_Dagger module;

  private final Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDAOFactory(MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    this.module = module;
    this.dbOpenHelperSupplierProvider = dbOpenHelperSupplierProvider;
  }

  @Override
  public MediaReportDAO get() {
    // The supplier is fetched on each call, and a null DAO from the module fails fast with a
    // NullPointerException carrying this message.
    return Preconditions.checkNotNull(module.provideMediaReportDAO(dbOpenHelperSupplierProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MediaReportDAO> create(MediaEventModule_Dagger module,
      Provider<DBOpenHelperSupplier> dbOpenHelperSupplierProvider) {
    return new MediaEventModule_Dagger_ProvideMediaReportDAOFactory(module, dbOpenHelperSupplierProvider);
  }
}
