/*
 * Builds CompositeContentSessionFactory objects for the dependency injector from five javax.inject
 * providers: four supply session factories and one supplies the
 * DefaultHeuristicsConfigurationSynchronizer. Each get call asks every provider for a value and
 * passes the five results to the constructor in field order. The class keeps no built instance, so
 * any reuse is up to whoever holds it.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CompositeContentSessionFactory_Factory implements Factory<CompositeContentSessionFactory> {
  /**
   * Providers stay unresolved until get is called, so creating this factory builds none of the
   * session factories.
   */
  private final Provider<DashContentSessionFactory> dashContentSessionFactoryProvider;

  private final Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider;

  private final Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSessionFactoryProvider;

  private final Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider;

  private final Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider;

  /**
   * Parameter order here matches the field order and the order of the get arguments; keep all
   * three in step when adding a dependency.
   */
  public CompositeContentSessionFactory_Factory(
      Provider<DashContentSessionFactory> dashContentSessionFactoryProvider,
      Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider,
      Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSessionFactoryProvider,
      Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider,
      Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider) {
    // Saved as given, with no null check; a null provider fails only when get calls it.
    this.dashContentSessionFactoryProvider = dashContentSessionFactoryProvider;
    this.dashMiyagiContentSessionFactoryProvider = dashMiyagiContentSessionFactoryProvider;
    this.smoothStreamingDashHeuristicsContentSessionFactoryProvider = smoothStreamingDashHeuristicsContentSessionFactoryProvider;
    this.dashDownloadContentSessionFactoryProvider = dashDownloadContentSessionFactoryProvider;
    this.defaultHeuristicsConfigurationSynchronizerProvider = defaultHeuristicsConfigurationSynchronizerProvider;
  }

  @Override
  public CompositeContentSessionFactory get() {
    // Calls each provider every time: two get calls give two CompositeContentSessionFactory
    // objects and two requests to each provider. Arguments follow the constructor's parameter
    // order.
    return new CompositeContentSessionFactory(
        dashContentSessionFactoryProvider.get(),
        dashMiyagiContentSessionFactoryProvider.get(),
        smoothStreamingDashHeuristicsContentSessionFactoryProvider.get(),
        dashDownloadContentSessionFactoryProvider.get(),
        defaultHeuristicsConfigurationSynchronizerProvider.get());
  }

  public static Factory<CompositeContentSessionFactory> create(
      Provider<DashContentSessionFactory> dashContentSessionFactoryProvider,
      Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider,
      Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSessionFactoryProvider,
      Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider,
      Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider) {
    // Gives the same result as the public constructor, but typed as Factory so callers rely only
    // on that interface.
    return new CompositeContentSessionFactory_Factory(
        dashContentSessionFactoryProvider, dashMiyagiContentSessionFactoryProvider, smoothStreamingDashHeuristicsContentSessionFactoryProvider, dashDownloadContentSessionFactoryProvider, defaultHeuristicsConfigurationSynchronizerProvider);
  }
}
