/*
 * Looks up the marketplace (PFM id) and account pool for a directed ID from the
 * CustomerAttributeStore. initialize must run first: it sets up the store supplier and completes
 * the latch that getRefreshedMarketplace checks. getRefreshedMarketplace chooses one of two paths.
 * The network path force-refreshes the PFM attribute and blocks on its Future; the local path only
 * peeks at cached attributes. Both paths pass their bundles to
 * getMarketplaceAndPfmIdForAccountPoolAndPfmBundle, which builds a MarketplaceInfo or returns a
 * failure sentinel. In demo mode a result without a PFM id is replaced by the US marketplace.
 */
package com.amazon.avod.identity.internal;

import android.content.Context;
import android.os.Bundle;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.Users;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DemoModeStateHolder;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.identity.auth.device.api.Callback;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.EnumSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MarketplaceManagerHelper {

    /**
     * initialize starts this latch with a 30-second value and completes it once the store supplier
     * is set. getRefreshedMarketplace checks it before any lookup.
     */
    private final InitializationLatch mInitializationLatch =
            new InitializationLatch(this);

    /**
     * Stays null until initialize runs. It is memoized, so CustomerAttributeStore.getInstance is
     * called once, on the first get.
     */
    private Supplier<CustomerAttributeStore> mCustomerAttributeStore;

    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Used only in getRefreshedMarketplace as the demo-mode replacement when no PFM id was found.
     */
    private static final String US_MARKETPLACE_ID = "ATVPDKIKX0DER";

    /**
     * The marketplace could not be fetched.
     */
    public static final Users.MarketplaceInfo COULD_NOT_FETCH_MARKETPLACE = new Users.MarketplaceInfo(null, null);

    /**
     * The customer is not logged in, no marketplace could be fetched.
     */
    private static final Users.MarketplaceInfo NOT_LOGGED_IN = new Users.MarketplaceInfo(null, null);

    /**
     * Null sentinel for the account pool. It passes through emptyToNull unchanged, so
     * MarketplaceInfo ends up with a null account pool.
     */
    private static final String ACCOUNT_POOL_MISSING = null;

    public MarketplaceManagerHelper(final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = networkConnectionManager;
    }

    /**
     * A null or empty directed ID skips the store entirely. Otherwise both attributes are read
     * with peekAttribute, which uses only locally held values.
     */
    private Users.MarketplaceInfo fetchMarketplaceFromMAPUsingLocalCache(final String directedId) {
        final Users.MarketplaceInfo marketplaceInfo;
        if (Strings.isNullOrEmpty(directedId)) {
            DLog.warnf("Account not found, returning unknown marketplace.");
            marketplaceInfo = NOT_LOGGED_IN;
        } else {
            DLog.devf("Fetching marketplace from MAP, we will use peekAttribute() for fetching.");

            marketplaceInfo = getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(
                    mCustomerAttributeStore.get().peekAttribute(directedId, "com.amazon.dcp.sso.token.device.accountpool"),
                    mCustomerAttributeStore.get().peekAttribute(directedId, "PFM"));
        }
        return marketplaceInfo;
    }

    /**
     * Only the PFM attribute is fetched with ForceRefresh. A null or empty directed ID returns
     * NOT_LOGGED_IN without touching the store.
     */
    private Users.MarketplaceInfo fetchMarketplaceFromMAPUsingNetwork(final String directedId) {
        DLog.devf("Fetching marketplace from MAP, we will use getAttribute() for fetching.");

        Users.MarketplaceInfo marketplaceInfo;
        if (Strings.isNullOrEmpty(directedId)) {
            DLog.warnf("Account not found, returning unknown marketplace.");
            marketplaceInfo = NOT_LOGGED_IN;
        } else {
            try {
                final Future<Bundle> futurePfmBundle = mCustomerAttributeStore.get().getAttribute(directedId,
                        "PFM", (Callback) null,
                        EnumSet.of(CustomerAttributeStore.GetAttributeOptions.ForceRefresh));

                // Blocks the calling thread with no timeout until the refresh finishes or fails.
                final Bundle pfmBundle = futurePfmBundle.get();

                // The account pool is still peeked from the local cache; only the PFM bundle comes
                // from the refresh.
                marketplaceInfo = getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(
                        mCustomerAttributeStore.get().peekAttribute(directedId, "com.amazon.dcp.sso.token.device.accountpool"),
                        pfmBundle);
            } catch (@Nonnull final Exception e) {
                // Catching Exception clears the interrupt status of an InterruptedException, so it
                // is set again for code further up the call stack.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                DLog.warnf("Error while fetching the marketplace from MAP: %s", e);
                // Any failure, from the store call or from the Future, ends in the same sentinel.
                marketplaceInfo = COULD_NOT_FETCH_MARKETPLACE;
            }
        }

        return marketplaceInfo;
    }

    /**
     * The checks run in this order: a null PFM bundle, then an empty PFM id, then an
     * error_code_key entry in the PFM bundle. Any of these returns COULD_NOT_FETCH_MARKETPLACE. A
     * missing account pool never causes failure; it only yields a null account pool. Example: PFM
     * value "P" with a null account-pool bundle gives MarketplaceInfo("P", null).
     */
    private static Users.MarketplaceInfo getMarketplaceAndPfmIdForAccountPoolAndPfmBundle(final Bundle accountPoolBundle,
                                                                                       final Bundle pfmBundle) {
        final Users.MarketplaceInfo marketplaceInfo;
        if (pfmBundle == null) {
            DLog.warnf("Customer attributes not found, returning unknown marketplace.");
            marketplaceInfo = COULD_NOT_FETCH_MARKETPLACE;
        } else {
            final String pfmId = retrievePfmIdFromBundle(pfmBundle);
            final String accountPool = retrieveAccountPoolFromBundle(accountPoolBundle);

            if (Strings.isNullOrEmpty(pfmId)) {
                DLog.warnf("null or empty PfmId returned from pfmBundle");
                marketplaceInfo = COULD_NOT_FETCH_MARKETPLACE;
            } else if (pfmBundle.containsKey("error_code_key")) {
                DLog.warnf("Error while fetching the customer attributes %s, returning unknown marketplace.",
                        pfmBundle.getString("error_message_key"));
                marketplaceInfo = COULD_NOT_FETCH_MARKETPLACE;
            } else {
                // pfmId is non-empty here. emptyToNull matters for the account pool, where ""
                // becomes null.
                marketplaceInfo = new Users.MarketplaceInfo(Strings.emptyToNull(pfmId), Strings.emptyToNull(accountPool));
            }
        }

        return marketplaceInfo;
    }

    @Nullable
    private static String retrieveAccountPoolFromBundle(final Bundle bundle) {
        final String accountPool;
        if (bundle == null) {
            DLog.warnf("Customer attributes not found, account pool missing.");
            accountPool = ACCOUNT_POOL_MISSING;
        } else if (bundle.containsKey("error_code_key")) {
            DLog.warnf("Error while fetching UNSUPPORTED_MARKETPLACE_DUE_TO_ACCOUNT_POOL_PFM_ID_MISMATCH"
                    + "the account pool %s",
                    bundle.getString("error_message_key"));
            accountPool = ACCOUNT_POOL_MISSING;
        } else {
            DLog.warnf("Retrieving account pool from bundle : " + bundle.toString());
            accountPool = CustomerAttributeStore.getValueOrAttributeDefault(bundle);
        }

        return accountPool;
    }

    /**
     * Uses value_key when it is non-empty, otherwise the second key. The result can still be null
     * or empty, which the caller treats as a failure.
     */
    private static String retrievePfmIdFromBundle(@Nonnull final Bundle bundle) {
        final String pfmId;
        final String value = bundle.getString("value_key");

        if (Strings.isNullOrEmpty(value)) {
            pfmId = bundle.getString("defaut_value_key");
        } else {
            pfmId = value;
        }

        return pfmId;
    }

    /**
     * Marketplace information is not persisted and is always fetched from the
     * Map library. Unless isNetworkConnectivityAvailable is true and a data connection
     * exists, marketplace info is fetched from Map's local persistence and hence is
     * not guaranteed to be the latest. In demo mode a missing marketplace falls back to the US marketplace.
     *
     * @return marketplace and AccountPool
     */
    @Nonnull
    public Users.MarketplaceInfo getRefreshedMarketplace(final boolean isNetworkConnectivityAvailable,
                                                        final String directedId) {
        mInitializationLatch.checkInitialized();

        // The network is used only when the caller allows it and the connection manager reports a
        // data connection. Otherwise the cached values are read.
        final boolean shouldUseNetwork = isNetworkConnectivityAvailable && mNetworkConnectionManager.hasDataConnection();

        final Users.MarketplaceInfo marketplaceInfo =
                shouldUseNetwork ? fetchMarketplaceFromMAPUsingNetwork(directedId) : fetchMarketplaceFromMAPUsingLocalCache(directedId);
        // Example: in demo mode, a cache read with no PFM bundle yields
        // COULD_NOT_FETCH_MARKETPLACE, whose mPfmId is null, so the method returns
        // MarketplaceInfo(US_MARKETPLACE_ID, null). Outside demo mode the null result is returned
        // as is.
        return DemoModeStateHolder.getInstance().isDemo() && marketplaceInfo.mPfmId == null
                ? new Users.MarketplaceInfo(US_MARKETPLACE_ID, null)
                : marketplaceInfo;
    }

    public void initialize(@Nonnull final Context context) {
        // Started before the supplier is assigned, so the latch stays incomplete until the store
        // is available.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        // The context is captured by the supplier; getInstance is deferred until the first lookup
        // needs the store.
        mCustomerAttributeStore = Suppliers.memoize(new Supplier<CustomerAttributeStore>() {
            @Override
            public CustomerAttributeStore get() {
                return CustomerAttributeStore.getInstance(context);
            }
        });
        mInitializationLatch.complete();
    }
}
