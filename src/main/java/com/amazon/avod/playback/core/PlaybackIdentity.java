/*
 * Supplies a fixed, single-account identity to playback code through the AndroidIdentity
 * interface, guarded by two initialization latches. A caller must first hand in a TokenCache with
 * initializeTokenCache, which completes the token-connection latch. After that, initializeFull
 * checks that latch, loads the app startup config and completes the overall latch.
 * getBearerTokenCache checks only the token latch, while getCustomerName and getHouseholdInfo
 * check the overall one. Household data is built from constants on each call, and the shared
 * instance comes from getInstance.
 */
package com.amazon.avod.playback.core;

import android.content.Context;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.AppStartupConfigCache;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.IdentityChangeBroadcaster;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.identity.Users;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackIdentity implements AndroidIdentity {

    /**
     * Stays null until initializeTokenCache stores the cache; getBearerTokenCache returns it only
     * after checking the token latch.
     */
    private TokenCache mTokenCache;

    /**
     * This latch keeps track whether overall initialization is done.
     */
    private final InitializationLatch mInitializationLatch;

    /*
     * This latch keeps track whether the token connection has been initialized.
     */
    private final InitializationLatch mInitializationTokenConnectionLatch;

    /**
     * This is eagerly loaded by a call to initializeFull.
     */
    private AppStartupConfigCache mAppStartupConfigCache;

    /**
     * Returned as the customer name whatever user is passed in.
     */
    public static final String ROTHO_CUSTOMER = "ROTHKO_USER";
    /**
     * Used both as the account id of the one user and as the only key in the household user map.
     */
    public static final String ROTHKO_ACCOUNTID = "xxaivxx";

    @Nonnull
    private final IdentityChangeBroadcaster mIdentityChangeBroadcaster;

    @VisibleForTesting
    PlaybackIdentity() {
        this(new IdentityChangeBroadcaster());
    }

    @VisibleForTesting
    PlaybackIdentity(@Nonnull final IdentityChangeBroadcaster identityChangeBroadcaster) {
        // The token latch is separate from the overall latch, so the token cache can be set and
        // read before initializeFull runs.
        mInitializationTokenConnectionLatch = new InitializationLatch(this);
        mInitializationLatch = new InitializationLatch(this);
        mTokenCache = null;
        mIdentityChangeBroadcaster = Preconditions.checkNotNull(identityChangeBroadcaster, "identityChangeBroadcaster");
    }

    public enum RefreshSource {
        NETWORK, LOCAL;
    }

    // this class exists to hide the construction from the user and only allow access via PlaybackIdentity.getInstance()
    @VisibleForTesting
    public static class SingletonHolder {
        /**
         * Created when the JVM initializes SingletonHolder, which happens on first access, so
         * construction runs once without explicit locking.
         */
        private static volatile PlaybackIdentity sInstance = new PlaybackIdentity();
    }

    @Nonnull
    public static PlaybackIdentity getInstance() {
        return SingletonHolder.sInstance;
    }

    @Override
    @Nonnull
    public TokenCache getBearerTokenCache()
    {
        // Checks only the token latch, so this works between initializeTokenCache and
        // initializeFull.
        mInitializationTokenConnectionLatch.checkInitialized();
        return mTokenCache;
    }

    /**
     *
     * @return always {@link #ROTHO_CUSTOMER}.
     */
    public String getCustomerName(Optional<User> aUser) {
        // The aUser argument is not read; every caller gets the same constant.
        this.mInitializationLatch.checkInitialized();
        return ROTHO_CUSTOMER;
    }

    @Override
    public HouseholdInfo getHouseholdInfo() {
        this.mInitializationLatch.checkInitialized();
        // One adult user fills all three Users slots and is the single map entry. The map is
        // copied into an ImmutableMap. Profiles are marked unavailable and the region as not
        // retrieved. Each call returns new objects.
        final User user = new User(User.Role.ADULT, ROTHKO_ACCOUNTID, 1);
        final Map<String,User> userMap = new HashMap<String, User>();
        userMap.put(ROTHKO_ACCOUNTID, user);
        final Users users = new Users(user, user, user, ImmutableMap.copyOf(userMap), new Users.MarketplaceInfo(null, null));
        return new HouseholdInfo(users, Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF, VideoRegion.NOT_RETRIEVED);
    }

    @Override
    @Nonnull
    public IdentityChangeBroadcaster getIdentityChangeBroadcaster() {
        return mIdentityChangeBroadcaster;
    }

    public void initializeFull(@Nonnull final Context context, @Nullable final String name) throws com.amazon.avod.core.InitializationException {

        // Requires initializeTokenCache to have completed first, so the two initializers must be
        // called in that order.
        this.mInitializationTokenConnectionLatch.checkInitialized();

        // The overall latch is started with a 120-second timeout before any loading begins.
        this.mInitializationLatch.start(120L, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);

        this.mAppStartupConfigCache = new AppStartupConfigCache(context, name);
        try
        {
            // The config is loaded synchronously at CRITICAL priority, so this call blocks until
            // it loads or fails.
            this.mAppStartupConfigCache.load(null, RequestPriority.CRITICAL);
        }
        catch (DataLoadException e) {
            // A load failure becomes an InitializationException. The latch is not completed on
            // this path, so isInitialized stays false.
            throw new com.amazon.avod.core.InitializationException(com.amazon.avod.core.InitializationErrorCode.INITIALIZATION_ERROR, "Failed to load appStartupConfig");
        }

        // Reached only after the config has loaded, so completing the latch here means the config
        // cache is populated.
        this.mInitializationLatch.complete();
    }

    public void initializeTokenCache(@Nonnull TokenCache cache) throws com.amazon.avod.core.InitializationException {

        // Starts the latch, stores the cache, records one progress step and completes the latch.
        // The cache argument itself is not null-checked here.
        this.mInitializationTokenConnectionLatch.start(120L, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        this.mTokenCache = cache;
        this.mInitializationTokenConnectionLatch.updateProgress("InitTokenCache");
        this.mInitializationTokenConnectionLatch.complete();
    }

    /**
     * Whether overall initialization has completed.
     */
    @Override
    public boolean isInitialized()
    {
      // Reflects only the overall latch. It can be false even after initializeTokenCache has
      // finished.
      return this.mInitializationLatch.isInitialized();
    }

    /**
     * Blocks until Token Connection Initialization is done, ignoring interrupted signals.
     */
    public void waitOnInitTokenConnectionUninterruptibly() {
        this.mInitializationTokenConnectionLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public void waitOnInitializationUninterruptibly() {
        // Waits on the overall latch only; token-connection readiness has its own wait method
        // above.
        this.mInitializationLatch.waitOnInitializationUninterruptibly();
    }
}
