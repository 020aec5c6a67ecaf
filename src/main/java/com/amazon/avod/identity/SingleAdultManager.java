package com.amazon.avod.identity;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.MarketplaceManagerHelper;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.SimpleRetryCallable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UserManager implementation for use when a single adult is registered on the device. If the device
 * is a Fire TV, this can support multiple household members (children), but there can only be
 * a single adult.
 */
class SingleAdultManager extends UserManager {

    /**
     * The time that we'll wait between retry attempts for fetching the marketplace.
     */
    private static final long RETRY_INTERVAL_SECONDS = 3L;
    /**
     * Decides whether accounts other than the device primary become children.
     */
    private final DeviceProperties mDeviceProperties;

    /**
     * The android ID that is set on all user objects that we instantiate.
     */
    private static final int ANDROID_ID = 0;

    @VisibleForTesting
    SingleAdultManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
            @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DeviceProperties deviceProperties,
            @Nonnull final ExecutorService executorService) {

        super(accountManager, marketplaceManagerHelper, appStartupConfigSupplier,
              profilesCacheSupplier, networkConnectionManager, executorService);
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
    }

    /**
     * Constructor using the shared {@link NetworkConnectionManager} and {@link DeviceProperties} instances.
     *
     * @param accountManager the account manager
     */
    public SingleAdultManager(@Nonnull final AccountManager accountManager,
                              @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
                              @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier) {
        this(accountManager, appStartupConfigSupplier, profilesCacheSupplier, NetworkConnectionManager.getInstance(),
                DeviceProperties.getInstance());
    }

    private SingleAdultManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
            @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DeviceProperties deviceProperties) {
        this(accountManager, new MarketplaceManagerHelper(networkConnectionManager), appStartupConfigSupplier,
                profilesCacheSupplier, networkConnectionManager, deviceProperties,
                ExecutorBuilder
                        .newBuilderFor(SingleAdultManager.class, "FetchIdentityData")
                        .withFixedThreadPoolSize(2)
                        .allowCoreThreadExpiry(1L, TimeUnit.MINUTES).build());
    }

    /**
     * Fetches the marketplace information, retrying on failure.
     *
     * @param refreshSource source of the refresh that needs to be performed
     * @param currentAccountId account ID of the currently signed-in user on the device
     * @throws InitializationException if the fetch does not complete before reaching the max retries allowed, or if
     *     there are any failures in fetching the marketplace information.
     * @return a {@link Users.MarketplaceInfo} object that represents the requested marketplace.
     */
    private Users.MarketplaceInfo fetchMarketplaceInfo(@Nonnull final Identity.RefreshSource refreshSource,
                                                       @Nonnull final String currentAccountId)
        throws InitializationException {
        // Only the marketplace fetch is retried here. Tries are three seconds apart, and their
        // count is set by the refresh source.
        final Callable<Users.MarketplaceInfo> callable =
            SimpleRetryCallable.<Users.MarketplaceInfo>builder(new FetchMarketplaceCallable(refreshSource, currentAccountId))
                               .withConstantBackoff(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
                               .withNumTries(REFRESH_MAX_RETRY_ATTEMPTS.get(refreshSource))
                               .build();
        try {
            return callable.call();
        } catch (final Exception e) {
            rethrowException(e);

            // Java needs a return or throw here because it cannot tell that rethrowException
            // always throws.
            throw new IllegalStateException("Unreachable line");
        }
    }

    /**
     * Builds the registered users from the account manager's registered account IDs, together with the refreshed
     * marketplace. In this strategy, only a single adult is registered, so only the {@link User.Role#ADULT} and
     * {@link User.Role#CHILD} roles are used.
     *
     * @param refreshSource source of the refresh that needs to be performed
     * @param currentAccountId account ID of the currently signed-in user on the device
     * @return the registered users and their marketplace
     * @throws InitializationException if the marketplace could not be fetched
     */
    @Override
    @Nonnull
    protected Users fetchRegisteredUsers(@Nonnull final Identity.RefreshSource refreshSource,
                                         @Nullable final String currentAccountId)
        throws InitializationException {
        final Users result;
        if (currentAccountId == null) {
            // If no user is signed in, return the unregistered users
            DLog.logf("No current user; returning %s", Users.UNREGISTERED);
            result = Users.UNREGISTERED;
        } else {
            // Get the account ID of the user that has registered on the device
            final String deviceUserId = mAccountManager.getDevicePrimaryAccountId();

            if (deviceUserId == null) {
                // If no user is registered, return the unregistered users
                DLog.logf("No user registered to the device; returning %s", Users.UNREGISTERED);
                result = Users.UNREGISTERED;
            } else {
                // Refresh the markets and obtain the current one
                final Users.MarketplaceInfo marketplaceInfo = fetchMarketplaceInfo(refreshSource, currentAccountId);

                // We iterate through accounts and create User objects for each account ID in the map
                final ImmutableMap.Builder<String, User> usersMapBuilder = ImmutableMap.builder();
                // The marketplace is fetched before any user is built, so a marketplace failure
                // ends with no Users at all. IDs come from the account manager, and build() throws
                // IllegalArgumentException if an ID appears twice.
                for (final String accountId : mAccountManager.getAllRegisteredAccountIds()) {
                    // On Fire TV, every account other than the device primary one is treated as a child
                    User.Role role;

                    // On devices other than Fire TV, every registered account becomes an adult.
                    if (!accountId.equals(deviceUserId) && mDeviceProperties.isFireTv()) {
                        role = User.Role.CHILD;
                    } else {
                        role = User.Role.ADULT;
                    }
                    // Every user gets ANDROID_ID 0, so android IDs never tell users apart in this
                    // manager.
                    usersMapBuilder.put(accountId,
                            new User(role, accountId, ANDROID_ID));
                }
                final ImmutableMap<String, User> allRegisteredUsersMap = usersMapBuilder.build();
                // This is null when the current account is not among the registered IDs. The
                // device and package users follow the same rule.
                final User currentUser = allRegisteredUsersMap.get(currentAccountId);
                final User deviceUser = allRegisteredUsersMap.get(deviceUserId);

                result = new Users(currentUser,
                                   allRegisteredUsersMap.get(mAccountManager.getPackagePrimaryAccountId()),
                                   deviceUser, allRegisteredUsersMap, marketplaceInfo);
                DLog.logf("Returning %s", result);
            }
        }

        return result;
    }

    /**
     * Fetches the Marketplace information using a {@link MarketplaceManagerHelper}.
     */
    private class FetchMarketplaceCallable implements Callable<Users.MarketplaceInfo> {

        private final Identity.RefreshSource mRefreshSource;
        private final String mCurrentAccountId;

        /**
         * Constructor for the callable class.
         *
         * @param refreshSource source of the refresh that needs to be performed
         * @param currentAccountId account ID of the currently signed-in user on the device
         */
        private FetchMarketplaceCallable(@Nonnull final Identity.RefreshSource refreshSource,
                                         @Nonnull final String currentAccountId) {
            mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
            // The caller returns early for a null account ID before building this, so this check
            // does not fire on that path.
            mCurrentAccountId = Preconditions.checkNotNull(currentAccountId, "currentAccountId");
        }

        @Override
        public Users.MarketplaceInfo call() throws Exception {
            // Only a NETWORK refresh allows a network call.
            final Users.MarketplaceInfo marketplaceInfo =
                    mMarketplaceManagerHelper.getRefreshedMarketplace((mRefreshSource == Identity.RefreshSource.NETWORK),
                                                                      mCurrentAccountId);

            // Compared by identity with the helper's sentinel. Throwing hands the failure to the
            // retry wrapper instead of returning the sentinel.
            if (marketplaceInfo == MarketplaceManagerHelper.COULD_NOT_FETCH_MARKETPLACE) {
                throw new InitializationException(
                        InitializationErrorCode.COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
                        "Failed to fetch marketplace");
            }

            return marketplaceInfo;
        }
    }
}
