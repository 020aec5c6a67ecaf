package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.amazon.bolthttp.internal.AndroidLogEmitter;
import com.google.common.base.Strings;

import java.net.Proxy;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration for a {@link BoltHttpClient}. Use this to set
 * runtime behavior such as threading model or logging.
 * Note that some parameters are common to all requests executed from the same HTTP client, whereas
 * some are specific to the {@link Request} submitted at each request.
 */
public final class BoltConfig {
    /**
     * An enum to refer to logging "level".
     */
    public enum LoggingLevel {
        /** What it sounds like. */
        SILENT(0),
        /** Log very little. */
        MINIMAL(1),
        /** The default logging level. */
        STANDARD(2),
        /** Log everything. */
        VERBOSE(3);

        /**
         * Numeric value rises with verbosity, from SILENT at 0 to VERBOSE at 3, so a level can be
         * compared by its number.
         */
        public final int level;

        /** To maintain logging level granular guarantees */
        LoggingLevel(int level) {
            this.level = level;
        }
    }

    /**
     * Constructs a {@link BoltConfig.Builder} with defaults for everything except
     * threading model which must be specified.
     *
     * @return Builder
     */
    @Nonnull  public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field is final and copied from the builder once, so a config never changes after
     * build(). The builder can still be changed and built again without affecting configs already
     * built.
     */
    private final ThreadingModel mThreadingModel;
    private final LoggingLevel mLoggingLevel;
    private final String mLogTag;
    /**
     * Connectivity manager, Wi-Fi manager and proxy have no builder default and stay null unless
     * set.
     */
    private final ConnectivityManager mConnectivityManager;
    private final RequestStrategy mRequestStrategy;
    private final NetworkStrategy mNetworkStrategy;
    private final WifiManager mWifiManager;
    private final LogEmitter mLogEmitter;
    private final Proxy mProxy;
    /**
     * Becomes true once either pool setter is called, even with the default value. When false, the
     * idle count and keep-alive still hold their defaults of 5 and 5 minutes.
     */
    private final boolean mUseCustomConnectionPool;
    private final int mMaxIdleConnections;
    private final long mKeepAliveDurationMs;

    /** Constructor. Extracted to configuration from builder. */
    private BoltConfig(Builder builder) {
        this.mThreadingModel = builder.mThreadingModel;
        this.mLoggingLevel = builder.mLoggingLevel;
        this.mLogTag = builder.mLogTag;
        this.mConnectivityManager = builder.mConnectivityManager;
        this.mRequestStrategy = builder.mRequestStrategy;
        this.mNetworkStrategy = builder.mNetworkStrategy;
        this.mWifiManager = builder.mWifiManager;
        this.mLogEmitter = builder.mLogEmitter;
        this.mProxy = builder.mProxy;
        this.mUseCustomConnectionPool = builder.mUseCustomConnectionPool;
        this.mMaxIdleConnections = builder.mMaxIdleConnections;
        this.mKeepAliveDurationMs = builder.mKeepAliveDurationMs;
    }

    @Nullable public ConnectivityManager getConnectivityManager() {
        return mConnectivityManager;
    }

    public long getKeepAliveDurationMillis() {
        return mKeepAliveDurationMs;
    }

    @Nonnull public LogEmitter getLogEmitter() {
        return mLogEmitter;
    }

    @Nonnull public String getLogTag() {
        return mLogTag;
    }

    @Nonnull public LoggingLevel getLoggingLevel() {
        return mLoggingLevel;
    }

    public int getMaxIdleConnections() {
        return mMaxIdleConnections;
    }

    @Nonnull public NetworkStrategy getNetworkStrategy() {
        return mNetworkStrategy;
    }

    @Nullable public Proxy getProxy() {
        return mProxy;
    }

    @Nonnull public RequestStrategy getRequestStrategy() {
        return mRequestStrategy;
    }

    @Nonnull public ThreadingModel getThreadingModel() {
        return mThreadingModel;
    }

    @Nullable public WifiManager getWifiManager() {
        return mWifiManager;
    }

    /**
     * Callers should check this flag before using getMaxIdleConnections() and
     * getKeepAliveDurationMillis().
     */
    public boolean useCustomConnectionPool() {
        return mUseCustomConnectionPool;
    }

    /**
     * Builder for {@link BoltConfig}.
     */
    @SuppressWarnings("unused")
    public static class Builder {
        /**
         * No default threading model. build() rejects a builder where it was never set.
         */
        private ThreadingModel mThreadingModel;
        private LoggingLevel mLoggingLevel = LoggingLevel.STANDARD;
        private String mLogTag = "BoltHttp";
        private ConnectivityManager mConnectivityManager;
        private RequestStrategy mRequestStrategy = RequestStrategy.builder().build();
        private NetworkStrategy mNetworkStrategy = NetworkStrategy.builder().build();
        private WifiManager mWifiManager;
        private LogEmitter mLogEmitter = new AndroidLogEmitter();
        private Proxy mProxy;
        private boolean mUseCustomConnectionPool = false;
        private int mMaxIdleConnections = 5;
        /**
         * Five minutes is 300000 ms.
         */
        private long mKeepAliveDurationMs = TimeUnit.MINUTES.toMillis(5);

        private Builder() { }

        @Nonnull public BoltConfig build() {
            // Throws NullPointerException when setThreadingModel() was never called. No other
            // field needs a check here, because each has a non-null default or may be null.
            checkNotNull(mThreadingModel, "setThreadingModel() never called");

            return new BoltConfig(this);
        }

        public Builder setConnectivityManager(@Nullable ConnectivityManager connectivityManager) {
            this.mConnectivityManager = connectivityManager;
            return this;
        }

        /**
         * Set the amount of time to keep a connection alive in the
         * pool.
         *
         * @param keepAliveDurationMs keepAliveDuration
         * @return builder
         */
        public Builder setKeepAliveDurationMillis(@Nonnegative long keepAliveDurationMs) {
            // Zero is accepted. A negative value throws IllegalStateException and leaves the
            // builder unchanged.
            if (keepAliveDurationMs < 0) {
                throw new IllegalStateException(String.format(Locale.US,
                        "keepAliveDurationMs (%d) < 0", keepAliveDurationMs));
            }
            // Set on any call, so asking for the default 5 minutes still counts as a custom pool.
            this.mUseCustomConnectionPool = true;
            this.mKeepAliveDurationMs = keepAliveDurationMs;
            return this;
        }

        /**
         * Set the {@link LogEmitter} to be used.
         *
         * @param logEmitter logEmitter
         * @return builder
         */
        public Builder setLogEmitter(@Nonnull LogEmitter logEmitter) {
            this.mLogEmitter = checkNotNull(logEmitter, "logEmitter");
            return this;
        }

        /**
         * Set the App's log tag for logging. The default, if not set, will be "BoltHttp".
         *
         * @param logTag string
         * @return builder
         */
        public Builder setLogTag(@Nonnull String logTag) {
            // A null or empty tag throws IllegalArgumentException, and the previous tag is kept.
            checkArgument(!Strings.isNullOrEmpty(logTag), "logTag");
            this.mLogTag = logTag;

            return this;
        }

        /**
         * Set the App's desired logging level.
         *
         * @param loggingLevel enum
         * @return builder
         */
        public Builder setLoggingLevel(@Nonnull LoggingLevel loggingLevel) {
            this.mLoggingLevel = checkNotNull(loggingLevel, "loggingLevel");
            return this;
        }

        /**
         * Set the maximum number of idle connections to keep alive in the
         * pool.
         *
         * @param maxIdleConnections to keep open in the pool
         * @return builder
         */
        public Builder setMaxIdleConnections(@Nonnegative int maxIdleConnections) {
            // Zero is accepted. A negative value throws IllegalStateException before anything is
            // stored.
            if (maxIdleConnections < 0) {
                throw new IllegalStateException(String.format(Locale.US,
                        "maxIdleConnections (%d) < 0", maxIdleConnections));
            }
            // Like the keep-alive setter, this marks the pool as custom even when the count equals
            // the default 5.
            this.mUseCustomConnectionPool = true;
            this.mMaxIdleConnections = maxIdleConnections;
            return this;
        }

        /**
         * Set the default policy object for requests made by this client.
         *
         * @param networkStrategy strategy
         * @return builder
         */
        public Builder setNetworkStrategy(@Nonnull NetworkStrategy networkStrategy) {
            this.mNetworkStrategy = checkNotNull(networkStrategy, "strategy");
            return this;
        }

        public Builder setProxy(@Nullable Proxy proxy) {
            this.mProxy = proxy;
            return this;
        }

        /**
         * Set the default request strategy for requests made by this client.
         *
         * @param requestStrategy strategy
         * @return builder
         */
        public Builder setRequestStrategy(@Nonnull RequestStrategy requestStrategy) {
            this.mRequestStrategy = checkNotNull(requestStrategy, "strategy");
            return this;
        }

        /**
         * Set the {@link ThreadingModel} to use.
         *
         * @param threadingModel to use
         * @return builder
         */
        public Builder setThreadingModel(@Nonnull ThreadingModel threadingModel) {
            this.mThreadingModel = checkNotNull(threadingModel, "threadingModel");
            return this;
        }

        /**
         * Set {@link WifiManager}.
         *
         * @param wifiManager The {@link WifiManager}.
         * @return builder
         */
        public Builder setWifiManager(@Nullable WifiManager wifiManager) {
            this.mWifiManager = wifiManager;
            return this;
        }
    }
}
