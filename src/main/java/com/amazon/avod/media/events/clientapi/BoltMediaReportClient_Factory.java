/*
 * Supplies BoltMediaReportClient instances to Dagger. The constructor only stores the four
 * Providers; each get() asks every Provider for its dependency and passes them to the client's
 * constructor in the same order, so each call builds a new client, while whether the dependencies
 * themselves are shared depends on the Providers.
 */
package com.amazon.avod.media.events.clientapi;

import com.amazon.avod.http.ServiceClient;
import com.fasterxml.jackson.core.JsonFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BoltMediaReportClient_Factory implements Factory<BoltMediaReportClient> {
  private final Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> requestFactoryProvider;

  private final Provider<JsonFactory> jsonFactoryProvider;

  private final Provider<ServiceClient> serviceClientProvider;

  private final Provider<BoltMediaReportClient.MediaReportClientConfig> clientConfigProvider;

  public BoltMediaReportClient_Factory(
      Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> requestFactoryProvider,
      Provider<JsonFactory> jsonFactoryProvider,
      Provider<ServiceClient> serviceClientProvider,
      Provider<BoltMediaReportClient.MediaReportClientConfig> clientConfigProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.jsonFactoryProvider = jsonFactoryProvider;
    this.serviceClientProvider = serviceClientProvider;
    this.clientConfigProvider = clientConfigProvider;
  }

  @Override
  public BoltMediaReportClient get() {
    // No caching here: repeated get() calls return distinct clients, and a null from any Provider
    // makes the client constructor throw NullPointerException.
    return new BoltMediaReportClient(
        requestFactoryProvider.get(),
        jsonFactoryProvider.get(),
        serviceClientProvider.get(),
        clientConfigProvider.get());
  }

  /**
   * Static entry point equivalent to calling the constructor with the same four Providers.
   */
  public static Factory<BoltMediaReportClient> create(
      Provider<BoltMediaReportClient.BoltATVRequestBuilderFactory> requestFactoryProvider,
      Provider<JsonFactory> jsonFactoryProvider,
      Provider<ServiceClient> serviceClientProvider,
      Provider<BoltMediaReportClient.MediaReportClientConfig> clientConfigProvider) {
    return new BoltMediaReportClient_Factory(requestFactoryProvider, jsonFactoryProvider, serviceClientProvider, clientConfigProvider);
  }
}
