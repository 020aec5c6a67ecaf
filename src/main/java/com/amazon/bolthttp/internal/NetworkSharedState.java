/*
 * Builds the network commander's shared state: one OkHttpClient configured from the settings, plus
 * a connectivity checker and a Wi-Fi lock holder, alongside the base dispatcher, config and
 * logger. Callers get clients through newOkHttpClientBuilder, which derives from this single
 * configured client.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.internal.net.ConnectivityChecker;
import com.amazon.bolthttp.internal.net.WifiLockHolder;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Contains state specific to the Network {@link Commander}, including instances of
 * {@link OkHttpClient}, {@link ConnectivityChecker}, and {@link WifiLockHolder}.
 */
@ThreadSafe
public final class NetworkSharedState extends BaseSharedState<Affinity.NetworkAffinity> {
  private final OkHttpClient mOkHttpClient;
  private final ConnectivityChecker mConnectivityChecker;
  private final WifiLockHolder mWifiLockHolder;

  NetworkSharedState(@Nonnull Dispatcher dispatcher,
                     @Nonnull BoltConfig config) {
    super(dispatcher, config);

    // Starts from OkHttp's defaults; the connection pool and proxy are overridden only when the
    // config asks for them.
    OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();

    if (config.useCustomConnectionPool()) {
      clientBuilder.connectionPool(new ConnectionPool(config.getMaxIdleConnections(),
              config.getKeepAliveDurationMillis(),
              TimeUnit.MILLISECONDS));
    }

    if (config.getProxy() != null) {
      clientBuilder.proxy(config.getProxy());
    }

    mOkHttpClient = clientBuilder.build();

    // getLogger and getConfig are usable here because the base constructor has already stored
    // their values.
    mConnectivityChecker = new ConnectivityChecker(config, getLogger());
    mWifiLockHolder = new WifiLockHolder(getConfig());
  }

  @Nonnull
  public ConnectivityChecker getConnectivityChecker() {
    return mConnectivityChecker;
  }

  @Nonnull
  public WifiLockHolder getWifiLockHolder() {
    return mWifiLockHolder;
  }

  @Nonnull
  public OkHttpClient.Builder newOkHttpClientBuilder() {
    // A builder from OkHttp's newBuilder shares the original client's connection pool and
    // dispatcher, so clients built from it reuse the same connections.
    return mOkHttpClient.newBuilder();
  }
}
