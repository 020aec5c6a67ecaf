/*
 * Builds the household's registered users for the signed-in account by correlating H2 household
 * data with account-manager IDs and a refreshed marketplace. fetchRegisteredUsers wraps a
 * FetchHouseholdCallable in a retry callable, and each attempt returns Users.UNREGISTERED when
 * there is no current or device-primary account. Otherwise the attempt blocks on an H2 getUsers
 * request, fetches the marketplace, and builds a directed-ID map of non-pending members, rejecting
 * duplicates. It then checks that the current, package-level and device users belong to that map.
 * setupBeforeInitialize must run before any fetch, because it creates the household manager that
 * each attempt dereferences.
 */
package com.amazon.avod.identity;

import android.content.Context;

import com.amazon.alta.h2contracts.api.H2HouseholdManager;
import com.amazon.alta.h2shared.aidl.getusers.GetUsersResponse;
import com.amazon.alta.h2shared.models.AmazonUser;
import com.amazon.alta.h2shared.models.HouseholdRole;
import com.amazon.alta.h2shared.models.IH2Callback;
import com.amazon.alta.h2shared.models.UserState;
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
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UserManager implementation for use when multiple adults can register and switch between
 * users on the device. This class fetches registered users on the device from H2HouseholdManager
 * (the marketplace is still fetched through the MarketplaceManagerHelper), and correlates the
 * information from both sources.
 */
class MultipleAdultsManager extends UserManager {

    /**
     * The time that we'll wait between retry attempts for fetching data from the H2 services.
     */
    private static final long RETRY_INTERVAL_SECONDS = 5L;

    /**
     * Only ADULT and CHILD have entries; ImmutableMap.get returns null for any other role, and
     * createHouseholdUsersMap drops PENDING_ADULT members before this lookup is reached.
     */
    private static final ImmutableMap<HouseholdRole, User.Role> ROLES =
            ImmutableMap.of(HouseholdRole.ADULT, User.Role.ADULT, HouseholdRole.CHILD, User.Role.CHILD);

    /**
     * Stays null until setupBeforeInitialize supplies a Context, and is read by every fetch
     * attempt through getUsersResponse.
     */
    private H2HouseholdManager mHouseholdManager;

    /**
     * Takes every collaborator explicitly and hands them all to UserManager, so a caller can
     * inject the marketplace helper and executor.
     */
    @VisibleForTesting
    MultipleAdultsManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
            @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final ExecutorService executorService) {
        super(accountManager, marketplaceManagerHelper, appStartupConfigSupplier,
              profilesCacheSupplier, networkConnectionManager, executorService);
    }

    /**
     * Constructor using the shared {@link NetworkConnectionManager} instance.
     *
     * @param accountManager the account manager
     */
    public MultipleAdultsManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
            @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier) {
        // Delegates using the process-wide NetworkConnectionManager singleton.
        this(accountManager, appStartupConfigSupplier, profilesCacheSupplier,
             NetworkConnectionManager.getInstance());
    }

    /**
     * Constructor creating its own marketplace helper and fetch executor.
     */
    public MultipleAdultsManager(
            @Nonnull final AccountManager accountManager,
            @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigSupplier,
            @Nonnull final Supplier<ProfilesCache> profilesCacheSupplier,
            @Nonnull final NetworkConnectionManager networkConnectionManager) {
        // Builds a marketplace helper on the same network manager, plus a two-thread pool whose
        // core threads may expire after one idle minute.
        this(accountManager, new MarketplaceManagerHelper(networkConnectionManager),
             appStartupConfigSupplier, profilesCacheSupplier, networkConnectionManager,
             ExecutorBuilder
                     .newBuilderFor(MultipleAdultsManager.class, "FetchIdentityData")
                     .withFixedThreadPoolSize(2)
                     .allowCoreThreadExpiry(1L, TimeUnit.MINUTES).build());
    }

    /**
     * Returns true when the user is absent (null) or equal to one of the map's values, so a
     * missing user passes and only a non-null stranger fails. For example, a user absent from the
     * map's values returns false.
     */
    private boolean checkUser(@Nullable User user, @Nonnull ImmutableMap<String, User> existingUsersMap) {
        if (user == null || existingUsersMap.values().contains(user)) {
            return true;
        }

        return false;
    }

    /**
     * Each failing check overwrites error, so only the last mismatch is reported; if both the
     * current and device users are strangers, the message names the device primary user.
     */
    private void validateHH2andMAPData(
            @Nullable User currentUser,
            @Nullable User packageLevelUser,
            @Nullable User deviceUser,
            @Nullable ImmutableMap<String, User> allRegisteredUsersMap) throws InitializationException {

        String error = null;

        // A null map is a mismatch regardless of the users passed.
        if (allRegisteredUsersMap == null) {
            error = "allRegisteredUsersMap shouldn't be null";
        } else if (allRegisteredUsersMap.isEmpty()) {
            if (currentUser != null) {
                error = "currentUser is non-null when allRegisteredUsers is empty";
            }
            if (packageLevelUser != null) {
                error = "packageLevelUser is non-null when allRegisteredUsers is empty";
            }
            if (deviceUser != null) {
                error = "devicePrimaryUser is non-null when allRegisteredUsers is empty";
            }
        } else {
            // With registered users present, each non-null user must appear among the map's
            // values.
            if (!checkUser(currentUser, allRegisteredUsersMap)) {
                error = "current user doesn't exist in all registered users set";
            }
            if (!checkUser(packageLevelUser, allRegisteredUsersMap)) {
                error = "package level user doesn't exist in all registered users set";
            }
            if (!checkUser(deviceUser, allRegisteredUsersMap)) {
                error = "device primary user doesn't exist in all registered users set";
            }
        }

        // All mismatch cases surface as one InitializationException carrying
        // MAP_HOUSEHOLD_DATA_MISMATCH.
        if (error != null) {
            throw new InitializationException(
                    InitializationErrorCode.MAP_HOUSEHOLD_DATA_MISMATCH,
                    error);
        }
    }

    /**
     * Each attempt runs the full household fetch, and a failed attempt waits a constant
     * RETRY_INTERVAL_SECONDS before the next one. The number of tries comes from
     * REFRESH_MAX_RETRY_ATTEMPTS, keyed by the refresh source.
     */
    @Override
    @Nonnull
    protected Users fetchRegisteredUsers(
            @Nonnull final Identity.RefreshSource refreshSource,
            @Nullable final String currentAccountId)
                    throws InitializationException {
        final Callable<Users> fetchIdentitiesCallable =
                SimpleRetryCallable.<Users>builder(new FetchHouseholdCallable(refreshSource,
                                                                              currentAccountId))
                .withConstantBackoff(RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
                .withNumTries(REFRESH_MAX_RETRY_ATTEMPTS.get(refreshSource))
                .build();

        try {
            // call() is invoked directly, so the caller blocks until a Users result is returned or
            // an exception ends the retries.
            return fetchIdentitiesCallable.call();
        } catch (final Exception e) {
            rethrowException(e);

            // rethrowException should always throw for us, this should
            // never be thrown. Extra precaution, we throw a new RuntimeException.
            throw new IllegalStateException("Unreachable line");
        }
    }

    @Override
    protected void setupBeforeInitialize(final Context context) {
        // Must precede any fetchRegisteredUsers call, since getUsersResponse calls getUsers on
        // this field.
        mHouseholdManager = new H2HouseholdManager(context);
    }

    /**
     * Fetches data and returns the correlated Users object.
     */
    private class FetchHouseholdCallable implements Callable<Users> {

        /**
         * Decides whether the marketplace helper may go to the network.
         */
        private final Identity.RefreshSource mRefreshSource;
        /**
         * May be null, in which case call returns UNREGISTERED without contacting H2.
         */
        private final String mCurrentAccountId;

        /**
         * Constructor.
         *
         * @param refreshSource source of the refresh that needs to be performed
         * @param currentAccountId account ID of the currently signed-in user on the device
         */
        private FetchHouseholdCallable(
                @Nullable final Identity.RefreshSource refreshSource,
                final String currentAccountId) {

            // A null refresh source fails here at construction instead of inside call.
            mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
            mCurrentAccountId = currentAccountId;
        }

        /**
         * Extracts the user data from the {@link GetUsersResponse} and maps it to the
         * set of details that the Identity services traffic in.
         *
         * @param householdMembers household member collection to process
         * @return extracted user state
         * @throws InitializationException if a duplicate directed ID or android ID is detected
         */
        private ImmutableMap<String, User> createHouseholdUsersMap(List<AmazonUser> householdMembers)
                throws InitializationException {
            // The two sets exist only to detect repeats; the builder receives each accepted member
            // once.
            final ImmutableMap.Builder<String, User> mapBuilder = ImmutableMap.builder();
            final Set<String> directedIds = Sets.newHashSet();
            final Set<Integer> androidIds = Sets.newHashSet();

            for (final AmazonUser amazonUser : householdMembers) {
                // A missing or empty directed ID throws NullPointerException or
                // IllegalArgumentException rather than InitializationException.
                final String directedId = Preconditions.checkNotNull(amazonUser.getDirectedId(), "directedId");
                Preconditions.checkArgument(!Strings.isNullOrEmpty(directedId), "empty directedId");
                // checkNotNull runs before the value is unboxed to int, so a null android ID fails
                // with the named message instead of a bare unboxing error.
                final int androidId = Preconditions.checkNotNull(amazonUser.getAndroidId(), "androidId");
                final HouseholdRole role = Preconditions.checkNotNull(amazonUser.getRole(), "role");
                DLog.logf("%s detected with android ID: %s", role.name(), androidId);

                // skip pending adult profile
                if (!role.equals(HouseholdRole.PENDING_ADULT)) {
                    // Set.add returns false on a repeat, so the second member with an already-seen
                    // directed ID aborts the whole attempt; the ID is masked in the message.
                    if (!directedIds.add(directedId)) {
                        throw new InitializationException(
                                InitializationErrorCode.DUPLICATE_USER,
                                String.format("Duplicate directed ID %s detected in household",
                                        DLog.maskString(directedId)));
                    }
                    // Two members with different directed IDs but the same android ID, say 10,
                    // fail here. Pending adults never enter either set, so they cannot trigger a
                    // duplicate.
                    if (!androidIds.add(androidId)) {
                        throw new InitializationException(
                                InitializationErrorCode.DUPLICATE_USER_FOR_ANDROID_ID,
                                String.format("Duplicate android ID %s detected in household",
                                        androidId));
                    }
                    // Because duplicate directed IDs were rejected above, build() will not hit the
                    // builder's duplicate-key failure.
                    mapBuilder.put(directedId, new User(ROLES.get(amazonUser.getRole()), directedId, amazonUser.getAndroidId()));
                }
            }

            // The resulting map keeps the members' arrival order.
            return mapBuilder.build();
        }

        private ImmutableMap<String, User> extractAndValidateRegisteredUsers(
                @Nonnull GetUsersResponse response) throws InitializationException {

            // Passes the household member list from the response straight into the map builder.
            return createHouseholdUsersMap(response.getHouseholdMembers());
        }

        @Nonnull
        private Users.MarketplaceInfo getMarketplaceInfo(Identity.RefreshSource refreshSource, String currentAccountId) {
            // Only a NETWORK refresh lets the helper make a network call; other sources use
            // whatever the helper can supply without one.
            final boolean shouldMakeNetworkCall = (refreshSource == Identity.RefreshSource.NETWORK);
            return mMarketplaceManagerHelper.getRefreshedMarketplace(shouldMakeNetworkCall, currentAccountId);
        }

        @Nonnull
        private GetUsersResponse getUsersResponse() {
            // A new callback per request is needed because its latch can only be counted down
            // once.
            GetUsersCallbackSync mHouseholdCallback = new GetUsersCallbackSync();
            // Requests only REGISTERED users; the result arrives asynchronously through the
            // callback.
            mHouseholdManager.getUsers(UserState.REGISTERED, null, mHouseholdCallback);

            // Blocks until onResult has fired; a null response fails this attempt with the given
            // message.
            return Preconditions.checkNotNull(mHouseholdCallback.getUsersResponse(),
                                              "Couldn't get the household members!");
        }

        @Override
        public Users call() throws Exception {
            final Users result;

            // A null account ID skips both the H2 call and the marketplace fetch.
            if (mCurrentAccountId == null) {
                DLog.logf("No current user; returning %s", Users.UNREGISTERED);
                result = Users.UNREGISTERED;
            } else {
                // Without a device-primary account there is no household to resolve, so
                // UNREGISTERED is returned.
                final String deviceUserId = mAccountManager.getDevicePrimaryAccountId();

                if (deviceUserId == null) {
                    DLog.logf("No user registered to the device; returning %s", Users.UNREGISTERED);
                    result = Users.UNREGISTERED;
                } else {
                    // time to get our users straight
                    final GetUsersResponse getUsersResponse = getUsersResponse();
                    // The H2 response is checked before the marketplace fetch, so a failed
                    // response costs no marketplace call.
                    if (!getUsersResponse.succeeded()) {
                        throw new InitializationException(
                                InitializationErrorCode.COULD_NOT_FETCH_HOUSEHOLD_DATA,
                                "Failed to get users response from GetUsersResponse");
                    }

                    final Users.MarketplaceInfo marketplaceInfo = getMarketplaceInfo(mRefreshSource, mCurrentAccountId);
                    // Compared by reference with the helper's sentinel, which marks a failed
                    // fetch.
                    if (marketplaceInfo == MarketplaceManagerHelper.COULD_NOT_FETCH_MARKETPLACE) {
                        throw new InitializationException(
                                InitializationErrorCode.COULD_NOT_FETCH_MARKETPLACE_FOR_ACCOUNT,
                                "Failed to fetch marketplace");
                    }

                    // Lookups on an ImmutableMap return null for absent keys, so each of the three
                    // users below may be null.
                    final ImmutableMap<String, User> allRegisteredUsersMap = extractAndValidateRegisteredUsers(getUsersResponse);
                    final User currentUser = allRegisteredUsersMap.get(mCurrentAccountId);
                    final User deviceUser = allRegisteredUsersMap.get(deviceUserId);
                    final User packageLevelUser = allRegisteredUsersMap.get(mAccountManager.getPackagePrimaryAccountId());
                    // Runs after all lookups so that any mismatch stops the attempt before a Users
                    // object is built.
                    validateHH2andMAPData(currentUser, packageLevelUser, deviceUser, allRegisteredUsersMap);

                    // At this point, all the information we need is available so create the Users instance
                    // to be queried by the Identity layer
                    result = new Users(currentUser,
                                       packageLevelUser,
                                       deviceUser,
                                       allRegisteredUsersMap,
                                       marketplaceInfo);

                    // The state has passed validation, and the result is logged before it is
                    // returned.
                    DLog.logf("Returning %s", result);
                }
            }

            return result;
        }
    }

    /**
     * Turns the asynchronous H2 callback into a blocking call: one waiter, one result.
     */
    private static class GetUsersCallbackSync implements IH2Callback.IGetUsersCallback {
        /**
         * Count of one, released by the single onResult call.
         */
        private final CountDownLatch mWaitForGetUsersResponse;
        /**
         * Holds the response delivered on the callback's thread for the waiting thread to read.
         */
        private final AtomicReference<GetUsersResponse> mGetUsersResponseRef;

        public GetUsersCallbackSync() {
            // Initialised to one so the first onResult releases any waiter.
            mWaitForGetUsersResponse = new CountDownLatch(1);
            // Starts empty; the waiting thread reads it only after the latch has been released.
            mGetUsersResponseRef = new AtomicReference<>();
        }

        public GetUsersResponse getUsersResponse() {
            // Waits with no timeout and keeps waiting through interrupts; Guava restores the
            // thread's interrupt flag afterwards.
            Uninterruptibles.awaitUninterruptibly(mWaitForGetUsersResponse);

            return mGetUsersResponseRef.get();
        }

        @Override
        public void onResult(GetUsersResponse response) {
            // The response is stored before the latch is released, so the waiter never reads an
            // empty reference.
            mGetUsersResponseRef.set(response);
            mWaitForGetUsersResponse.countDown();
        }
    }
}
