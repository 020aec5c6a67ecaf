package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.os.SystemClock;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.AivUnknownHostException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Counts unknown-host errors for the hosts currently in use. Once enough arrive within the
 * configured window, it flips TerritoryConfig to its other host and refreshes the startup config
 * and identity.
 */
public class UnknownHostErrorHandler {
    private static class SingletonHolder {
        private static final UnknownHostErrorHandler INSTANCE = new UnknownHostErrorHandler();
    }

    private static class UnknownHostError {
        private final String mHost;
        /**
         * Milliseconds from SystemClock.elapsedRealtime(); only compared with other values from
         * the same clock.
         */
        private final long mTimeOccurred;

        public UnknownHostError(final @Nonnull String host,
                                final long timeOccurred) {
            mHost = Preconditions.checkNotNull(host, "host");
            mTimeOccurred = timeOccurred;
        }

        @Nonnull
        public String getHost() {
            return mHost;
        }

        public long getTimeOccurred() {
            return mTimeOccurred;
        }
    }

    /**
     * Configuration of the retry policy used by {@link com.amazon.avod.config.UnknownHostErrorHandler}.
     */
    private static class UnknownHostRetryPolicyConfig extends ConfigBase {
        /**
         * Default 3: the third matching error inside the window triggers a rotation.
         */
        private final ConfigurationValue<Integer> mUnknownHostRetryLimit =
                newIntConfigValue("unknownHostRetryLimit", 3, ConfigType.SERVER);

        /**
         * The stored value is in milliseconds despite the key name; the default of 300 seconds is
         * 300000 ms.
         */
        private final ConfigurationValue<Long> mUnknownHostRetryTimeSpanMillis =
                newLongConfigValue("unknownHostRetryTimePeriodSeconds", TimeUnit.SECONDS.toMillis(300), ConfigType.SERVER);

        private final ConfigurationValue<Boolean> mEnableHostFallback =
                newBooleanConfigValue("shouldEnableHostFallback", true, ConfigType.SERVER);

        private final ConfigurationValue<Boolean> mShouldLogDnsInfo =
                newBooleanConfigValue("shouldLogDnsInfo", true, ConfigType.SERVER);

        /**
         * Instantiate the configuration for {@link com.amazon.avod.config.UnknownHostErrorHandler}
         */
        protected UnknownHostRetryPolicyConfig() {
            super("aiv.UnknownHostRetryPolicy");
        }

        /**
         * Accessor to know whether host fallback is enabled or not
         * @return whether host fallback is enabled
         */
        public boolean getHostFallbackEnabled() {
            return mEnableHostFallback.getValue();
        }

        /**
         * Accessor to fetch the threshold for the number of unknown host errors
         * @return unknown host error threshold
         */
        public int getUnknownHostRetryLimit() {
            return mUnknownHostRetryLimit.getValue();
        }

        /**
         * Fetches the time period which, when combined with {@link #getUnknownHostRetryLimit}, will
         * guide if we need to switch the host or not.
         * @return the time period in milliseconds
         */
        public long getUnknownHostRetryTimePeriodMillis() {
            return mUnknownHostRetryTimeSpanMillis.getValue();
        }

        /**
         * If we detect an unknown host error, should we log the dns server information from android
         * @return should we log dns info
         */
        public boolean shouldLogDnsInfo() {
            return mShouldLogDnsInfo.getValue();
        }
    }

    private final TerritoryConfig mTerritoryConfig;
    private final HttpClientConfig mHttpClientConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final Identity mIdentity;
    private final CacheComponent mCacheComponent;
    private final UnknownHostRetryPolicyConfig mUnknownHostRetryPolicyConfig;

    /**
     * Guarded by synchronizing on the list itself. Entries leave only when a rotation clears the
     * whole list, so the time window check filters out old ones.
     */
    private final List<UnknownHostError> mUnknownHostErrors;

    private UnknownHostErrorHandler() {
        this(TerritoryConfig.getInstance(),
                HttpClientConfig.getInstance(),
                NetworkConnectionManager.getInstance(),
                Identity.getInstance(),
                CacheComponent.getInstance(),
                new UnknownHostRetryPolicyConfig());
    }

    /**
     * Allows collaborators and the retry policy to be injected; production code uses the private
     * constructor and the singletons.
     */
    @VisibleForTesting
    UnknownHostErrorHandler(final @Nonnull TerritoryConfig territoryConfig,
                            final @Nonnull HttpClientConfig httpClientConfig,
                            final @Nonnull NetworkConnectionManager networkConnectionManager,
                            final @Nonnull Identity identity,
                            final @Nonnull CacheComponent cacheComponent,
                            final @Nonnull UnknownHostRetryPolicyConfig unknownHostRetryPolicyConfig) {
        mTerritoryConfig = Preconditions.checkNotNull(territoryConfig, "territoryConfig");
        mHttpClientConfig = Preconditions.checkNotNull(httpClientConfig, "httpClientConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mCacheComponent = Preconditions.checkNotNull(cacheComponent, "cacheComponent");
        mUnknownHostRetryPolicyConfig = Preconditions.checkNotNull(unknownHostRetryPolicyConfig, "unknownHostRetryPolicyConfig");

        // Keep track of the host and timeDetected for the most recent exceptions
        mUnknownHostErrors = new ArrayList<UnknownHostError>();
    }

    /**
     * Gets an instance of the {@link UnknownHostErrorHandler} singleton.
     *
     * @return an instance of the {@link UnknownHostErrorHandler} singleton.
     */
    public static UnknownHostErrorHandler getInstance() {
        return UnknownHostErrorHandler.SingletonHolder.INSTANCE;
    }

    /**
     * Must be called while holding the mUnknownHostErrors lock, because it reads and clears the
     * list.
     */
    private void rotateDomainIfNecessary(final String unknownHost) {
        // Get the current time and count the recent unknown host errors for this host.
        // SystemClock.elapsedRealtime is monotonic and keeps counting during sleep.
        long now = SystemClock.elapsedRealtime();
        long recentUnknownHostThreshold = mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis();

        int unknownHostCount = 0;
        for (final UnknownHostError unknownHostError : mUnknownHostErrors) {
            // Strictly greater, so an error exactly at the window edge is not counted. For
            // example, with now = 1000000 and a window of 300000, only errors after 700000 count.
            if (unknownHostError.getTimeOccurred() > now - recentUnknownHostThreshold) {
                if (unknownHostError.getHost().equals(unknownHost)) {
                    unknownHostCount++;
                }
            }
        }

        // The count already includes the error just added by the caller.
        if (unknownHostCount >= mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit()) {
            DLog.errorf("We received at least %d UnknownHostExceptions in the %d second time window. Attempting to fallback to another host",
                mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit(), TimeUnit.MILLISECONDS.toSeconds(mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis()));

            // Clear the unknown host error collection so we don't perform multiple changes to the host
            mUnknownHostErrors.clear();

            // Switch to the other host, then refresh the startup config and identity
            mTerritoryConfig.rotateHost();

            // Issued after rotateHost(), so the flag has already flipped when these refreshes
            // start.
            mCacheComponent.getRefreshTriggerer().trigger(TriggerableExpiryEvent.REFRESH_APP_STARTUP_CONFIG);
            mIdentity.refreshIdentityAsync(Identity.RefreshSource.NETWORK);

            if (mUnknownHostRetryPolicyConfig.shouldLogDnsInfo()) {
                mNetworkConnectionManager.logDnsServerInfo();
            }
        } else {
            DLog.warnf("We received %d UnknownHostExceptions in the %d second time window. Will not switch hosts until we received %d exceptions",
                unknownHostCount, TimeUnit.MILLISECONDS.toSeconds(mUnknownHostRetryPolicyConfig.getUnknownHostRetryTimePeriodMillis()), mUnknownHostRetryPolicyConfig.getUnknownHostRetryLimit());
        }
    }

    /**
     * Use this to report an instance of {@link AivUnknownHostException}. This will log the error
     * and potentially trigger a reload of identity to pick up a different host.
     *
     * @param exception the {@link AivUnknownHostException} to report
     */
    public void reportUnknownHostException(final @Nonnull AivUnknownHostException exception) {
        Preconditions.checkNotNull(exception, "exception");

        // When fallback is disabled, nothing is recorded and no rotation can happen.
        if (mUnknownHostRetryPolicyConfig.getHostFallbackEnabled()) {

            // Holding the lock across check, add, count and rotate means one burst of concurrent
            // reports causes at most one rotation: later reports see the cleared list and the
            // flipped hosts.
            synchronized (mUnknownHostErrors) {

                // The host list is read inside the lock, so it reflects any rotation made by an
                // earlier report.
                final String currentHost = mHttpClientConfig.getServiceCallHost();
                final String reportedExceptionHost = exception.getUrl().getHost();

                // Only errors for the current service call host or one of the current global hosts
                // (affinity, edge cache compliant, or their Cloudfront variants) are counted;
                // errors for any other host are ignored.
                if (!reportedExceptionHost.equals(currentHost) &&
                        !reportedExceptionHost.equals(mTerritoryConfig.getGlobalAffinityUrlWithFallback().getHost()) &&
                        !reportedExceptionHost.equals(mTerritoryConfig.getGlobalCloudfrontAffinityUrlWithFallback().getHost()) &&
                        !reportedExceptionHost.equals(mTerritoryConfig.getGlobalEdgeCacheCompliantUrlWithFallback().getHost()) &&
                        !reportedExceptionHost.equals(mTerritoryConfig.getGlobalCloudfrontEdgeCacheCompliantUrlWithFallback().getHost())) {
                    // No-op if the host was already rotated
                    DLog.logf("An AivUnknownHostException was reported, but we are already using a new host for network requests and will ignore this exception. Unknown host is %s, current host is %s",
                            reportedExceptionHost, currentHost);
                } else {
                    DLog.warnf("An AivUnknownHostException was reported, unknown host is %s", reportedExceptionHost);
                    // Timestamped with the same monotonic clock that rotateDomainIfNecessary
                    // compares against.
                    mUnknownHostErrors.add(new UnknownHostError(reportedExceptionHost, SystemClock.elapsedRealtime()));
                    rotateDomainIfNecessary(reportedExceptionHost);
                }
            }
        }
    }
}
