package com.amazon.avod.identity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.http.internal.BearerToken;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.IdentityChangeEvent;
import com.amazon.avod.identity.internal.IdentityChangeTrigger;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.identity.auth.device.api.Callback;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link AndroidIdentity} entry point implementation.
 */
public class Identity implements AndroidIdentity {

    public enum RefreshSource {
        /**
         * Get Identity information from the network.
         */
        NETWORK,
        /**
         * Get Identity information from the local cache.
         */
        LOCAL,
        /**
         * Get Identity information based on the latest app-provided data.
         */
        APP
    }

    /**
     * Holds the shared {@link Identity} instance.
     */
    @SuppressLint("StaticFieldLeak")
    @VisibleForTesting
    public static class SingletonHolder {
        /**
         * volatile makes replacements by setInstance and resetInstance visible to other threads
         * that call getInstance.
         */
        private static volatile Identity sInstance = new Identity();
    }

    private final InitializationLatch mInitializationMapConnectionLatch =
            new InitializationLatch("Identity:MAPConnection");
    /**
     * This latch completes in initializeFull. The MAP connection latch completes earlier, in
     * initializeMap, and is all getBearerTokenCache needs.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    final IdentityChangeBroadcaster mIdentityChangeBroadcaster;
    /**
     * Serializes refreshIdentitySync, so two refreshes never compare, broadcast and persist
     * concurrently.
     */
    private final Object mRefreshLock = new Object();
    private final ExecutorService mExecutor;
    private final PersistenceStore mPersistenceStore;
    private Context mContext;
    private UserManager mUserManager;
    /**
     * Being a set, the same Runnable object added twice before initialization runs only once.
     * Access is guarded by synchronizing on this set.
     */
    private final Set<Runnable> mPostInitializationTasks = Sets.newHashSet();
    private BearerTokenCache mTokenCache = null;
    private AccountManager mAccountManager;
    private Supplier<AppStartupConfigCache> mAppStartupConfigCache;
    private Supplier<ProfilesCache> mProfilesCache;

    /**
     * Default constructor for Identity.
     */
    @VisibleForTesting
    Identity() {
        this(new IdentityChangeBroadcaster(),
             new PersistenceStore());
    }

    /**
     * Internal constructor for Identity with supplied parameters.
     *
     * @param identityChangeBroadcaster non-null value to inject a custom broadcaster.
     * @param persistenceStore          non-null value to inject a custom persistence store.
     */
    @VisibleForTesting
    Identity(@Nonnull final IdentityChangeBroadcaster identityChangeBroadcaster,
             @Nonnull final PersistenceStore persistenceStore) {

        mIdentityChangeBroadcaster =
                Preconditions.checkNotNull(identityChangeBroadcaster, "identityChangeBroadcaster");
        mPersistenceStore = Preconditions.checkNotNull(persistenceStore, "persistenceStore");
        // Runs on a single thread, so async refreshes and recovery verification execute one at a
        // time in submission order. The thread ends after one idle minute.
        mExecutor = ExecutorBuilder.newBuilderFor(this, "Refresh")
                                   .withFixedThreadPoolSize(1)
                                   .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                                   .build();
    }

    /**
     * @return the shared {@link Identity} instance.
     */
    @Nonnull
    public static Identity getInstance() {
        return SingletonHolder.sInstance;
    }

    private void refreshIdentityComponentsAndNotifyIfNecessary(@Nonnull final RefreshSource refreshSource) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(refreshSource, "refreshSource");

        try {
            // A failed refresh is logged and swallowed. The comparison below still runs on
            // whatever household data the user manager holds.
            mUserManager.refreshData(refreshSource);
        } catch (Exception e) {
            DLog.warnf("Failed to refresh users information");
        }

        //compare latest identity state to latest persisted state, notify events if necessary
        final IdentityChangeTrigger resolvedTrigger = resolveCurrentAgainstPersistence();
        // Events are broadcast before persistence is updated. If the save fails, the persisted
        // data stays old, so a later refresh compares against it again and can broadcast the same
        // events again.
        final ImmutableList<IdentityChangeEvent> eventsToBroadcast = resolvedTrigger.getEventsToBroadcastOnTrigger();
        for (final IdentityChangeEvent eventToBroadcast : eventsToBroadcast) {
            DLog.logf("Processing MAP notification based on refresh: %s", eventToBroadcast.name());
            this.mIdentityChangeBroadcaster
                    .notifyIdentityChange(eventToBroadcast,
                                          resolvedTrigger.getCurrentHousehold(),
                                          resolvedTrigger.getPersistedData());
        }
        // The restart goes ahead when there were no events or the save succeeded. It is skipped
        // only when events were broadcast but could not be persisted.
        boolean shouldRestartApp = true;
        // update persistence only if the household has changed
        if (!eventsToBroadcast.isEmpty() && !updatePersistenceStore(resolvedTrigger)) {
            // if we fail to persist the update, don't restart the app
            shouldRestartApp = false;
        }
        // Flags the case where the broadcast events could not be persisted.
        Preconditions2.checkStateWeakly(shouldRestartApp,
            "Persistence update failed after %s",
            eventsToBroadcast);

        if (shouldRestartApp) {
            restartApplicationAfterIdentityChangeIfNeeded(eventsToBroadcast);
        }

        // The token for the current user is warmed on its own thread, so the refresh caller does
        // not wait for it.
        final User currentUser = resolvedTrigger.getCurrentHousehold().getCurrentUser().orNull();
        if (currentUser != null) {
            // seed the cache for the current user
            ProfiledThread.startFor(() -> mTokenCache.getBearerToken(TokenKey.forAccount(currentUser)),
                "BearerTokenCache:Warm");
        }

    }

    @OnlyForTesting
    public static void resetInstance() {
        // The new instance has incomplete latches and no context, so it must be initialized again
        // before use.
        SingletonHolder.sInstance = new Identity();
    }

    /**
     * Compare the current household against the persisted identity data and return the resulting change trigger.
     */
    @Nonnull
    private IdentityChangeTrigger resolveCurrentAgainstPersistence() {
        final Optional<PersistenceStore.IdentityPersistenceData> persistedData =
                mPersistenceStore.loadLastKnownIdentityData();
        // initializeFull persists at least once before the full latch completes, so callers that
        // passed checkInitialized always find data here.
        Preconditions.checkState(persistedData.isPresent(),
                "Identity initialization should have persisted data at least once by now.");

        final IdentityChangeTrigger result =
            IdentityChangeTrigger.resolveChangeTrigger(mUserManager.getHouseholdInfo(),
                                                     persistedData.get());
        DLog.logf("%s", result);
        return result;
    }

    /**
     * Terminates the application when a new user was acquired on a {@link Device#ThirdParty_GroverPreInstall} device.
     * If the application is in the foreground, a relaunch is scheduled before terminating.
     *
     * @param identityChangeEvents must be non-null
     */
    @SuppressFBWarnings(value = "DM_EXIT", justification = "We really need the app dead here.")
    final void restartApplicationAfterIdentityChangeIfNeeded(@Nonnull final ImmutableList<IdentityChangeEvent> identityChangeEvents) {
        // Check for acquiring a new user to react
        if (identityChangeEvents.contains(IdentityChangeEvent.NEW_USER_ACQUIRED)) {
            // Blocks the calling thread until device properties are initialized, because the
            // device type is needed next.
            DeviceProperties.getInstance().waitOnInitialized();
            final Device device = DeviceProperties.getInstance().getDevice();
            if (Device.ThirdParty_GroverPreInstall == device) {
                if (ApplicationVisibilityTracker.getInstance().getApplicationVisibility().isAppInForeground()) {
                    DLog.logf("Identity change on %s while application is in the foreground: the application will now terminate and automatically relaunch", device);
                    final Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                    // FLAG_CANCEL_CURRENT replaces any pending relaunch intent with request code 0
                    // rather than adding a second one.
                    final PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    final AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    // The relaunch is scheduled 100 ms after now on the elapsed-realtime clock,
                    // which also wakes the device. It must be set before the System.exit below,
                    // because the process is gone after that.
                    mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pIntent);
                } else {
                    DLog.logf("Identity change on %s while application is in the background: the application will now terminate without an automatic restart", device);
                }
                // On this device the process always exits after a new user is acquired; only the
                // relaunch depends on foreground state.
                System.exit(0);
            }
        }
    }

    @OnlyForTesting
    public static void setInstance(@Nonnull final Identity i) {
        Preconditions.checkNotNull(i, "identity");
        SingletonHolder.sInstance = i;
    }

    /**
     * Save the identity data of the given household to the persistence store; absent values are stored as null.
     *
     * @param householdInfo household to persist
     * @return true if the data was saved
     */
    private boolean updatePersistenceStore(@Nonnull final HouseholdInfo householdInfo) {
        // Absent optionals become nulls in the persisted record.
        final Optional<User> packageLevelUser = householdInfo.getUsers().getPackageLevelUser();
        final Optional<ProfileModel> currentProfile = householdInfo.getCurrentProfile();
        final PersistenceStore.IdentityPersistenceData persistedNotificationType =
                new PersistenceStore.IdentityPersistenceData(
                        householdInfo.getAvMarketplace().orNull(),
                        packageLevelUser.isPresent() ?
                            packageLevelUser.get().getAccountId() :
                            null,
                        currentProfile.isPresent() ?
                            currentProfile.get().getProfileId() :
                            null,
                        householdInfo.getCurrentCountryString().orNull(),
                        householdInfo.getVideoCountryOfRecordString().orNull());

        return mPersistenceStore.saveIdentityData(persistedNotificationType);
    }

    /**
     * Update the local persistence with the new identity data. Clear the cache if identity change invalidated the old user
     *
     * @param irs Generate persistence data from this object
     */
    private boolean updatePersistenceStore(@Nonnull final IdentityChangeTrigger irs) {
        final HouseholdInfo householdInfo = irs.getCurrentHousehold();
        // Caches are cleared before the new state is persisted, and only when the old user was
        // invalidated. Data of all registered users is kept.
        if (irs.getEventsToBroadcastOnTrigger().contains(IdentityChangeEvent.OLD_USER_INVALIDATED)) {
            clearUserCaches(householdInfo);
        }
        return updatePersistenceStore(householdInfo);
    }

    /**
     * Add a task to be executed when the Identity module has been initialized. If already initialized, the task is run immediately on the calling thread.
     * The same runnable will be run no more than once, internally the Runnable objects are stored in a set
     * @param runnable Action to execute immediately or after initialization on initializing thread
     */
    @SafeBeforeInitialization
    public void addPostInitializationTask(@Nonnull final Runnable runnable) {
        Preconditions.checkNotNull(runnable, "runnable");
        // Holding the set's lock across both the initialization check and the add means a task
        // can't be lost or run twice: initializeFull completes the latch before taking this lock,
        // so a caller either sees it initialized and runs the task here, or adds it before the
        // drain. The task runs on the caller's thread while holding the lock, so a slow task
        // blocks other callers and the drain.
        synchronized(mPostInitializationTasks) {
            if (this.mInitializationLatch.isInitialized()) {
                runnable.run();
            } else {
                mPostInitializationTasks.add(runnable);
            }
        }
    }

    /**
     * Switch the currently selected profile. The identity change detection mechanism will update the current state.
     *
     * @param newProfileId Id of the profile to switch to
     * @return true if the switch was successful, false otherwise
     */
    public boolean changeProfileSync(@Nonnull final String newProfileId) {
        mInitializationLatch.checkInitialized();
        return mUserManager.changeProfile(newProfileId);
    }

    /**
     * Clear all cached data except that of the known users.
     *
     * @param householdInfo Latest household info, its users are the known list of cached users.
     */
    public void clearUserCaches(@Nonnull final HouseholdInfo householdInfo) {
        // These get() calls create the memoized caches if they were not used before.
        mAppStartupConfigCache.get().clearAllExcept(householdInfo.getUsers().getAllRegisteredUsers());
        mProfilesCache.get().clearAllExcept(householdInfo.getUsers().getAllRegisteredUsers());
    }

    public void confirmCredentialsWithUI(@Nonnull final Activity activity,
            @Nullable final IdentityCallbacks.AuthenticatedCallback externalCallback) {
        mInitializationLatch.checkInitialized();
        final Optional<User> currentUser = getHouseholdInfo().getCurrentUser();
        // With no current user, confirming credentials reports an error, while deregistering is a
        // no-op reported as success.
        if (!currentUser.isPresent()) {
            final String msg = "Application not registered to any user! Can't confirm credentials";
            DLog.warnf(msg);
            if (externalCallback != null) {
                externalCallback.onError(IdentityCallbacks.createErrorResult("ConfirmCalled-NotRegistered"));
            }
        } else {
            final String directedId = currentUser.get().getAccountId();
            final Callback mapCallback =
                    IdentityCallbacks.wrapReenterCredentialsCallback(directedId,
                                                                     externalCallback);
            mAccountManager.confirmCredentialsWithUI(directedId, activity, mapCallback);
        }
    }

    public void deregisterCurrentAccount(@Nullable final IdentityCallbacks.UnauthenticatedCallback externalCallback) {
        mInitializationLatch.checkInitialized();
        final Optional<User> currentUser = getHouseholdInfo().getCurrentUser();
        // No current user means nothing to deregister, so the callback gets success.
        if (!currentUser.isPresent()) {
            final String msg = "Application not registered to any user! No-op the deregister attempt";
            DLog.warnf(msg);
            if (externalCallback != null) {
                externalCallback.onSuccess();
            }
        } else {
            final String directedId = currentUser.get().getAccountId();
            mAccountManager
                .deregisterAccountForID(directedId,
                                        IdentityCallbacks.wrapDeregisterCallback(externalCallback));
        }
    }

    public void generatePreAuthorizedLinkCode(@Nonnull final IdentityCallbacks.LinkCodeCallback externalCallback) {
        mAccountManager
            .generatePreAuthorizedLinkCode(IdentityCallbacks.wrapLinkCodeCallback(externalCallback));
    }

    /** {@inheritDoc}*/
    @Nonnull
    @Override
    public TokenCache getBearerTokenCache() {
        // The token cache is usable once initializeMap completes, before full initialization.
        mInitializationMapConnectionLatch.checkInitialized();
        return mTokenCache;
    }

    public String getCustomerName(final Optional<User> user) {
        mInitializationLatch.checkInitialized();
        // Returns null when no user is given.
        return user.isPresent()? mAccountManager.getCustomerName(user.get().getAccountId()) : null;
    }

    /** {@inheritDoc}*/
    @Override
    public HouseholdInfo getHouseholdInfo() {
        mInitializationLatch.checkInitialized();
        return mUserManager.getHouseholdInfo();
    }

    /** {@inheritDoc}*/
    @Nonnull
    @Override
    public IdentityChangeBroadcaster getIdentityChangeBroadcaster() {
        return mIdentityChangeBroadcaster;
    }

    /**
     * Initialize the persistence store and the user manager, persist the identity state on first run and
     * broadcast any identity changes since the last persisted state. Requires {@link #initializeMap(Context)} to have completed.
     *
     * @param context Application Context
     * @throws InitializationException if the identity data could not be persisted on first run
     */
    public void initializeFull(@Nonnull final Context context) throws InitializationException {
        // Requires initializeMap to have completed, because it sets mUserManager and the caches.
        mInitializationMapConnectionLatch.checkInitialized();
        // The full latch allows 120 seconds for initialization.
        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);

        mInitializationLatch.updateProgress("IdentityInnerComponents");
        // The store and user manager must be initialized before persistIdentityIfFirstRun and
        // resolveCurrentAgainstPersistence read from them.
        mPersistenceStore.initialize(context);
        mUserManager.initialize(context);

        // Populate the previously persisted Identity state and also persist the latest state once at this
        // initialization if this is the first time
        mInitializationLatch.updateProgress("CheckForIdentityChange");
        // A first run with nothing stored seeds the store from the current household. If that save
        // fails, initialization fails, because resolveCurrentAgainstPersistence requires stored
        // data.
        if (!persistIdentityIfFirstRun()) {
            throw new InitializationException(InitializationErrorCode.IDENTITY_PERSISTENCE_UPDATE_FAILED,
                                              "Failed to persist identity data on first run");
        }
        final IdentityChangeTrigger resolvedTrigger = resolveCurrentAgainstPersistence();

        final ImmutableList<IdentityChangeEvent> eventsToBroadcastOnTrigger = resolvedTrigger.getEventsToBroadcastOnTrigger();
        if (!eventsToBroadcastOnTrigger.isEmpty()) {
            // Broadcasting, persisting and any restart run on a separate thread, so initializeFull
            // does not wait for listeners. The app may therefore be terminated after
            // initialization has already completed.
            ProfiledThread.startFor(new Runnable() {
                @Override
                public void run() {
                    synchronized (mRefreshLock) {
                    // Resolved again under the lock, since a refresh may have persisted in between.
                    final IdentityChangeTrigger currentTrigger = resolveCurrentAgainstPersistence();
                    final ImmutableList<IdentityChangeEvent> currentEvents = currentTrigger.getEventsToBroadcastOnTrigger();
                    for (final IdentityChangeEvent eventToBroadcast : currentEvents) {
                        DLog.logf("Processing MAP notification based on initialize: %s", eventToBroadcast.name());
                        mIdentityChangeBroadcaster
                            .notifyIdentityChange(eventToBroadcast,
                                                  currentTrigger.getCurrentHousehold(),
                                                  currentTrigger.getPersistedData());
                    }

                    boolean shouldRestartApp = true;

                    // don't update the store if new value is same as old
                    if (!currentEvents.isEmpty() && !updatePersistenceStore(currentTrigger)) {
                        // if store was not successfully updated, then do not restart the app
                        shouldRestartApp = false;
                    }
                    Preconditions2.checkStateWeakly(shouldRestartApp,
                        "Persistence update failed after %s",
                        currentEvents);

                    if (shouldRestartApp) {
                        restartApplicationAfterIdentityChangeIfNeeded(currentEvents);
                    }
                    }
                }
            }, "Identity:ChangeNotifier");
        }

        // The latch completes before the queued tasks run, so tasks may call methods that check
        // initialization. They run on this thread, and the change notifier started above may still
        // be running.
        mInitializationLatch.complete();

        synchronized (mPostInitializationTasks) {
            for (final Runnable runnable : mPostInitializationTasks) {
                runnable.run();
            }
            mPostInitializationTasks.clear();
        }
    }

    /**
     * Creates the MAP components and caches, and the user manager matching the isH2ContractsSupported configuration.
     *
     * @param context Application Context
     * @throws InitializationException MAP initialization failure
     */
    public void initializeMap(@Nonnull final Context context) throws InitializationException {
        Preconditions.checkNotNull(context, "context");

        mInitializationMapConnectionLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        // mContext is kept for the restart path, which builds its launch intent and alarm from it.
        mContext = context;

        mInitializationMapConnectionLatch.updateProgress("CreateComponents");
        mTokenCache = new BearerTokenCache(mContext);
        mAccountManager = new AccountManager();
        // Memoized suppliers create each cache once, on first get(), not during initializeMap.
        mAppStartupConfigCache = Suppliers.memoize(() -> new AppStartupConfigCache(context));
        mProfilesCache = Suppliers.memoize(() -> new ProfilesCache(context));
        mInitializationMapConnectionLatch.updateProgress("AdultsManager");
        final Resources resources = context.getResources();
        // The flag is looked up by name at runtime. An identifier of 0 means the bool resource is
        // not defined, and initialization fails with the state check below.
        final int h2csSupportId = resources.getIdentifier("isH2ContractsSupported", "bool", context.getPackageName());
        Preconditions.checkState(h2csSupportId != 0, "Required config: %s is not defined", "R.bool.isH2CSSupported");
        // The flag chooses between the multiple-adult and single-adult user managers. Both share
        // the same account manager and caches.
        if (resources.getBoolean(h2csSupportId)) {
            mUserManager = new MultipleAdultsManager(mAccountManager, mAppStartupConfigCache, mProfilesCache);
        } else {
            mUserManager = new SingleAdultManager(mAccountManager, mAppStartupConfigCache, mProfilesCache);
        }
        mInitializationMapConnectionLatch.updateProgress("AccountManager");
        // The account manager is initialized only after the user managers are built around it. The
        // MAP connection latch completes last, so waiters see every field set.
        mAccountManager.initialize(mContext);
        mInitializationMapConnectionLatch.complete();
    }

    public boolean isAccountRecoveryNeeded(@Nonnull final String directedId) {
        mInitializationLatch.checkInitialized();
        final BearerToken tokenResp =
                mTokenCache.getCachedBearerTokenResponse(TokenKey.forAccount(directedId));
        // Only the cached token response is consulted. Recovery is needed when it exists and
        // carries a recovery context.
        return tokenResp != null && tokenResp.getRecoveryContext() != null;
    }

    @Override
    public boolean isInitialized() {
        return this.mInitializationLatch.isInitialized();
    }

    public void recoverAccountWithUI(@Nonnull final String directedId,
                                    @Nonnull final Activity activity,
                                    @Nullable final IdentityCallbacks.AuthenticatedCallback externalCallback) {
        mInitializationLatch.checkInitialized();

        final BearerToken tokenResp = mTokenCache.getCachedBearerTokenResponse(TokenKey.forAccount(directedId));
        // No cached token, or one without a recovery context, is reported as success with
        // "NoRecoveryNeeded" and no UI.
        if (tokenResp == null || tokenResp.getRecoveryContext() == null) {
            if (externalCallback != null) {
                externalCallback.onSuccess(IdentityCallbacks.createSuccessResult(directedId,
                                                                        "NoRecoveryNeeded"));
            }
            return;
        }

        // wrap the external callback so that a reported success is verified against a refreshed token first
        final Callback mapCallback =
                IdentityCallbacks.wrapReenterCredentialsCallback(directedId,
                                                                 externalCallback != null
                                                                         ? new ConfirmRecoveryCallback(directedId, externalCallback)
                                                                         : null);

        mAccountManager
                .recoverAccountWithUI(tokenResp.getRecoveryContext(), activity, mapCallback);
    }

    /**
     * Refresh the identity data on the background executor, after initialization has completed.
     */
    public void refreshIdentityAsync(final RefreshSource refreshSource) {
        // The task waits for full initialization on the executor thread, so this may be called
        // before initialization. Because there is one thread, a waiting task also holds back every
        // later task.
        mExecutor.execute(new ProfiledRunnable(new RefreshIdentityCacheRunnable(refreshSource),
                                               Profiler.TraceLevel.CRITICAL, "Identity:refreshIdentity"));
    }

    public void refreshIdentitySync(final RefreshSource refreshSource) {
        synchronized (mRefreshLock) {
            refreshIdentityComponentsAndNotifyIfNecessary(refreshSource);
        }
    }

    /**
     * @deprecated Use {@link #registerAccountWithUI(Activity, IdentityCallbacks.AuthenticatedCallback)} instead.
     */
    @Deprecated
    public void registerAccountWithUI(final Activity activity) {
        mInitializationLatch.checkInitialized();
        registerAccountWithUI(activity, null);
    }

    public void registerAccountWithUI(@Nonnull final Activity activity,
                               @Nullable final IdentityCallbacks.AuthenticatedCallback externalCallback) {
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();
        mAccountManager
                .registerAccountWithUI(activity,
                                       DeviceProperties.getInstance().isThirdParty(),
                                       IdentityCallbacks.wrapRegisterCallback(externalCallback));
    }

    /**
     * Map the application package to the given account.
     *
     * @param directedId account id
     * @return true if the switch was successful
     */
    public boolean switchAccountForPackageWithID(@Nonnull final String directedId) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(directedId, "directedID");
        // Returns the result of setAccountMappings for the given id.
        return mAccountManager.setAccountMappings(directedId);
    }

    public void waitOnInitMapConnectionUninterruptibly() {
        mInitializationMapConnectionLatch.waitOnInitializationUninterruptibly();
    }

    /** {@inheritDoc}*/
    @Override
    public void waitOnInitializationUninterruptibly() {
        this.mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * If nothing has been persisted yet, seed the persistence store with the current identity state.
     */
    private boolean persistIdentityIfFirstRun() {
        if (!mPersistenceStore.loadLastKnownIdentityData().isPresent()) {
            final HouseholdInfo householdInfo = mUserManager.getHouseholdInfo();
            DLog.logf("No user data in persistence store");
            return updatePersistenceStore(householdInfo);
        }
        return true;
    }

    private static class RefreshIdentityCacheRunnable implements Runnable {

        private final Identity mIdentity;
        private final RefreshSource mRefreshSource;

        RefreshIdentityCacheRunnable(@Nonnull final RefreshSource refreshSource) {
            // The one-argument constructor binds to the shared instance as it stands when the
            // runnable is built.
            this(Identity.getInstance(), refreshSource);
        }

        RefreshIdentityCacheRunnable(@Nonnull final Identity identity,
                                     final RefreshSource refreshSource) {
            mIdentity = Preconditions.checkNotNull(identity, "identity");
            mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
        }

        @Override
        public void run() {
            mIdentity.waitOnInitializationUninterruptibly();
            mIdentity.refreshIdentitySync(mRefreshSource);
        }
    }

    private class ConfirmRecoveryCallback implements IdentityCallbacks.AuthenticatedCallback {

        private final String mDirectedId;
        
        private final IdentityCallbacks.AuthenticatedCallback mExternalCallback;

        final private Runnable mVerifyRecoveryRunnable = new Runnable() {

            @Override
            public void run() {
                DLog.logf("BearerToken:Recovery: refreshing");
                // Unlike the check in recoverAccountWithUI, this uses getBearerTokenResponse
                // rather than the cached lookup. A recovery context that is still present is
                // reported as an error.
                final BearerToken tokenResp = mTokenCache.getBearerTokenResponse(TokenKey.forAccount(mDirectedId));
                if (tokenResp != null && tokenResp.getRecoveryContext() != null) {
                    mExternalCallback
                            .onError(IdentityCallbacks.createErrorResult("RecoveryStillNeeded"));
                } else {
                    // Before success is reported, a network refresh fills in a missing video
                    // region. It takes mRefreshLock on this executor thread.
                    if (!getHouseholdInfo().hasValidVideoRegion()) {
                        DLog.logf("BearerToken:Recovery: missing video region - fetching");
                        refreshIdentitySync(RefreshSource.NETWORK);
                    }
                    mExternalCallback.onSuccess(IdentityCallbacks
                                                        .createSuccessResult(mDirectedId,
                                                                             "TokenVerified"));
                }
            }
        };

        private ConfirmRecoveryCallback(@Nonnull final String directedId,
                final IdentityCallbacks.AuthenticatedCallback externalCallback) {
            // A non-null external callback is required; recoverAccountWithUI creates this wrapper
            // only when one exists.
            mDirectedId = Preconditions.checkNotNull(directedId, "directedId");
            mExternalCallback = Preconditions.checkNotNull(externalCallback, "externalCallback");
        }

        @Override
        public void onCancel() {
            mExternalCallback.onCancel();
        }

        @Override
        public void onError(@Nonnull final IdentityCallbacks.ErrorResult errorResult) {
            mExternalCallback.onError(errorResult);
        }

        @Override
        public void onSuccess(@Nonnull final IdentityCallbacks.AuthenticatedSuccessResult successResult) {
            DLog.logf("BearerToken:Recovery: got success response, attempting to refresh");
            // Verification runs on the refresh executor, not the callback's thread, so it queues
            // behind any pending refreshes.
            mExecutor.execute(new ProfiledRunnable(mVerifyRecoveryRunnable,
                                                   Profiler.TraceLevel.CRITICAL,
                                                   "Identity:verifyRecoveryRunnable"));
        }
    }

}
