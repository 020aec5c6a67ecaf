/*
 * Holds a process-wide HTTP client behind a replaceable singleton and forwards every execute and
 * executeSync overload unchanged to a BoltHttpClient. initialize installs a memoized supplier, so
 * the client is built on the first request rather than during initialization; the initialization
 * latch is started before that installation and completed after it. Any execute method called
 * before initialize finds mHttpClient null and throws NullPointerException. When debug
 * configuration is enabled and the Wi-Fi SSID is "ilaw", the client gets an HTTP proxy; otherwise
 * no proxy is set.
 */
package com.amazon.avod.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.core.Framework;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.BoltHttpClient;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ServiceClient implements ServiceClientInterface {

    /**
     * Tracks whether initialize has run; isInitialized reads its state.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Null until initialize runs, then a Guava memoizing supplier that builds the client once, on
     * the first get().
     */
    private Supplier<BoltHttpClient> mHttpClient;

    /**
     * Package-private so tests can build instances; all other callers go through getInstance.
     */
    @VisibleForTesting
    ServiceClient() {
    }

    @Nonnull
    private Proxy createILAWHttpProxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("ilaw-proxy.corp.example", 3128));
    }

    public static ServiceClient getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Returns false outside debug configuration without touching Wi-Fi, and also when there is no
     * connection info.
     */
    private static boolean isConnectedToIlawNetwork(@Nonnull final WifiManager wifiManager) {
        boolean ilawNetwork = false;
        if (Framework.isDebugConfigurationEnabled()) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                // Android reports UTF-8 SSIDs wrapped in double quotes, so the quotes are part of
                // the compared literal; case is ignored.
                ilawNetwork = wifiInfo.getSSID().equalsIgnoreCase("\"ilaw\"");
            }
        }
        return ilawNetwork;
    }

    @OnlyForTesting
    public static void resetInstance() {
        // The fresh instance has no client, so tests must call initialize on it again before
        // executing requests.
        SingletonHolder.sInstance = new ServiceClient();
    }

    /**
     * Use ONLY as a means to provide a mock ServiceClient for unit testing.
     */
    @OnlyForTesting
    public static void setInstance(@Nonnull final ServiceClient mockServiceClient) {
        SingletonHolder.sInstance = Preconditions.checkNotNull(mockServiceClient, "serviceClient");
    }

    /**
     * Every execute overload only delegates; callbacks, handlers and executors go to the Bolt
     * client as given, including nulls.
     */
    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> request) {
        mHttpClient.get().execute(request);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> request, @Nullable final Response.Callback<T> callback) {
        mHttpClient.get().execute(request, callback);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> request, @Nullable final Response.Callback<T> callback,
                            @Nullable final Handler handler) {
        mHttpClient.get().execute(request, callback, handler);
    }

    @Override
    public <T> void execute(@Nonnull final Request.AsyncBuilder<T> request, @Nullable final Response.Callback<T> callback,
                            @Nullable final Executor executor) {
        mHttpClient.get().execute(request, callback, executor);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request) {
        mHttpClient.get().execute(request);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback) {
        mHttpClient.get().execute(request, callback);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
                            @Nullable final Handler handler) {
        mHttpClient.get().execute(request, callback, handler);
    }

    @Override
    public <T> void execute(@Nonnull final Request<T> request, @Nullable final Response.Callback<T> callback,
                            @Nullable final Executor executor) {
        mHttpClient.get().execute(request, callback, executor);
    }

    /**
     * Blocks the calling thread until the Bolt client returns the response.
     */
    @Override
    public <T> Response<T> executeSync(final Request.AsyncBuilder<T> request) {
        return mHttpClient.get().executeSync(request);
    }

    @Override
    public <T> Response<T> executeSync(final Request<T> request) {
        return mHttpClient.get().executeSync(request);
    }

    @Override
    public void initialize(@Nonnull final Context applicationContext) {
        // Checked eagerly because the context is used later, inside the supplier, when the first
        // request arrives.
        Preconditions.checkNotNull(applicationContext, "context");

        mInitializationLatch.start(120, TimeUnit.SECONDS);

        // The client itself is created lazily on first use
        mHttpClient = Suppliers.memoize(() -> {
            // The trace covers only client construction and runs on whichever thread first calls
            // get(); Suppliers.memoize builds the client once even when first calls race.
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "CreateBoltHttpClient");


            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

            // The SSID is checked once, when the client is built; later Wi-Fi changes do not
            // change the proxy.
            final boolean ilawNetwork = isConnectedToIlawNetwork(wifiManager);

            final BoltConfig.Builder configBuilder = BoltConfig.builder()
                    .setThreadingModel(new ProfiledThreadingModel())
                    .setLoggingLevel(BoltConfig.LoggingLevel.STANDARD)
                    .setLogTag("AmazonVideo.http")
                    .setConnectivityManager(connectivityManager)
                    .setWifiManager(wifiManager);

            final Proxy proxy;
            if (ilawNetwork) {
                proxy = createILAWHttpProxy();
            } else {
                proxy = null;
            }

            // A null proxy is passed when not on the ilaw network.
            final BoltConfig boltConfig = configBuilder.setProxy(proxy).build();

            final BoltHttpClient boltClient = new BoltHttpClient(boltConfig);

            Profiler.endTrace(traceKey);

            return boltClient;
        });

        // Completed right after the supplier is installed, so isInitialized reports true before
        // any client exists.
        mInitializationLatch.complete();
    }

    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, and volatile makes
         * replacements from setInstance or resetInstance visible to other threads.
         */
        private static volatile ServiceClient sInstance = new ServiceClient();
    }
}
