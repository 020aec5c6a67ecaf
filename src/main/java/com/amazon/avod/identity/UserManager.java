/*
 * Builds and keeps the household snapshot (registered users, profiles and video region) that
 * identity callers read. initialize walks a fallback chain: first the household last stored in
 * configuration, then a LOCAL refresh, then a NETWORK refresh, and only the last failure escapes.
 * A LOCAL or NETWORK refresh starts the video region and profile lookups first, then asks the
 * subclass's fetchRegisteredUsers for users. It joins all three into one HouseholdInfo, stores
 * that in configuration and then publishes it in an AtomicReference. The initialization latch must
 * complete before refreshData, getHouseholdInfo or changeProfile will run, and the two mutators
 * hold the instance lock.
 */
package com.amazon.avod.identity;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.util.Base64;

import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.identity.Identity.RefreshSource;
import com.amazon.avod.identity.VideoRegion.VideoRegionInfo;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.MarketplaceManagerHelper;
import com.amazon.avod.metrics.DcmConfiguration;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.ProfileConfig;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.SimpleRetryCallable;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.serialization.SerializationException;
import com.amazon.avod.util.serialization.SerializationUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * User manager base class.  It handles the flows and logic to get data from the endpoint.
 * The endpoint varies between subclasses, and is specified by calls to the {@link #fetchRegisteredUsers}
 * method.
 */
abstract class UserManager
{
    protected static final int THREAD_POOL_SIZE = 2;
    /**
     * Attempt budget per refresh source: NETWORK 5, LOCAL 3, APP 1. The map is checked against the
     * RefreshSource enum class when this class loads.
     */
    protected static final ImmutableMap<Identity.RefreshSource, Integer> REFRESH_MAX_RETRY_ATTEMPTS = Preconditions2.checkFullKeyMapping(
            Identity.RefreshSource.class, ImmutableMap.of(
                    Identity.RefreshSource.NETWORK, 5,
                    Identity.RefreshSource.LOCAL, 3,
                    Identity.RefreshSource.APP, 1));
    /**
     * Watchdog for initialize. It is started there with a 120 second limit and completed only
     * after a household has been loaded; refreshData, getHouseholdInfo and changeProfile each call
     * checkInitialized on it first.
     */
    protected final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Current household snapshot. It stays null until the first successful refresh and is only
     * ever replaced whole, so readers that skip the lock still get a complete HouseholdInfo.
     */
    protected final AtomicReference<HouseholdInfo> mHouseholdInfo = new AtomicReference<>();
    /**
     * Shared singleton that persists the serialized household and the chosen profile id between
     * runs. The APP refresh reads it, and every successful refresh or profile change writes it.
     */
    private final UserManagerConfig mUserManagerConfig = UserManagerConfig.getInstance();
    
    protected final AccountManager mAccountManager;
    protected final MarketplaceManagerHelper mMarketplaceManagerHelper;
    /**
     * The caches are looked up through get() at each use rather than held directly.
     */
    private final Supplier<AppStartupConfigCache> mAppStartupConfigCache;
    private final Supplier<ProfilesCache> mProfilesCache;
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Runs the retrying video region and profile fetches; a refresh with a data connection submits
     * at most two tasks.
     */
    private final ExecutorService mExecutor;

    /**
     * Construct a new UserManager instance with the given parameters
     * @param accountManager account manager instance
     * @param marketplaceManagerHelper marketplace manager helper instance
     * @param appStartupConfigCache App Startup Config Cache access
     * @param profilesCache Access to the cached profiles
     * @param networkConnectionManager Access to network connection manager
     * @param executor executor service
     */
    public UserManager(@Nonnull final AccountManager accountManager,
                       @Nonnull final MarketplaceManagerHelper marketplaceManagerHelper,
                       @Nonnull final Supplier<AppStartupConfigCache> appStartupConfigCache,
                       @Nonnull final Supplier<ProfilesCache> profilesCache,
                       @Nonnull final NetworkConnectionManager networkConnectionManager,
                       @Nonnull final ExecutorService executor)
    {
        // Every dependency is required, and a null fails fast with a NullPointerException naming
        // the parameter.
        mAccountManager = Preconditions.checkNotNull(accountManager, "accountManager");
        mMarketplaceManagerHelper = Preconditions.checkNotNull(marketplaceManagerHelper, "marketplaceManagerHelper");
        mAppStartupConfigCache = Preconditions.checkNotNull(appStartupConfigCache, "appStartupConfigCache");
        mProfilesCache = Preconditions.checkNotNull(profilesCache, "profilesCache");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    /**
     * Helper to update PivotsConfig based on values from the {@link AppStartupConfigResponse}.
     * 
     * @param response AppStartupConfigResponse.
     */
    private void initializeAppStartupConfigPivots(@Nullable final AppStartupConfigResponse response) {
        // A null response, as from an empty cache, leaves the metrics pivot unchanged.
        if (response != null) {
            AppStartupConfigResponse appStartupConfigResponse = response;
            DcmConfiguration.getInstance().setVcrPivot(appStartupConfigResponse.videoCountryOfRecordPivot);
        }
    }

    private void refreshHouseholdInfo(@Nonnull final RefreshSource refreshSource) throws InitializationException
    {
        // APP only reuses what an earlier refresh persisted and touches neither MAP nor the
        // network. A missing or undeserializable stored value throws, so initialize falls through
        // to LOCAL.
        if (refreshSource == RefreshSource.APP) {
            /*
             * If IdentityLib was initialized at app level, use it as the initial data, until this layer
             * can perform retrieval successfully. Data stored at app level may be stale, so clients should
             * do a full refresh at first opportunity and update accordingly.
             */
            final Optional<HouseholdInfo> possibleHouseholdInfo = mUserManagerConfig.getLastSeenHouseholdInfo();
            if (!possibleHouseholdInfo.isPresent()) {
                // Case should not happen, because app-level call is guarded by presence of identity cache file
                throw new InitializationException(InitializationErrorCode.IDENTITY_UNKNOWN, "Identity cache file not present at app level: should never propagate outside Identity");
            } else {
                final HouseholdInfo seenHouseholdInfo = possibleHouseholdInfo.get();
                DLog.logf("Identity successfully de-serialized household info from app cache: %s",
                        seenHouseholdInfo);
                
                // Save initial data from app-level initialization
                mHouseholdInfo.set(seenHouseholdInfo);
            }
        } else {            
            // Initialize MAP so we can make client-based calls
            AVODMAPInit.getInstance().initializeAndWaitUninterruptibly();
    
            // May be null when no account is registered. Both retrieval helpers accept that, and
            // startProfilesRetrieval then answers UNAVAILABLE_NOT_REGISTERED without a fetch.
            final String currentAccountId = mAccountManager.getAccountID();
            
            // Kick off network requests for VideoRegion and profiles while we retrieve our users
            // This should speed up initialization
            final Future<VideoRegionInfo> videoRegionInfoFuture = startVideoRegionRetrieval(currentAccountId);
            // Both futures start before fetchRegisteredUsers, so the two lookups overlap with the
            // subclass's user fetch; they are joined only afterwards.
            final Future<Profiles> profilesFuture = startProfilesRetrieval(currentAccountId);
            final Users registeredUsersInfo = fetchRegisteredUsers(refreshSource, currentAccountId);
            
            // Update metrics DCMs
            final User currentUser = registeredUsersInfo.getCurrentUser().orNull();
            // The role pivot is the enum name lower-cased in Locale.US, so ADULT becomes adult,
            // and a missing current user gives unauthenticated. Locale.US keeps the result
            // independent of the device locale.
            if (currentUser == null) {
                DcmConfiguration.getInstance().setRolePivot("unauthenticated");
            } else {
                DcmConfiguration.getInstance().setRolePivot(currentUser.getRole().name().toLowerCase(Locale.US));
            }
            
            // Default for every failure below: a timeout, an interrupt or an ExecutionException
            // from a failed future all leave this value in place.
            VideoRegionInfo videoRegionInfo = VideoRegion.NOT_RETRIEVED;
            try {
                // Block here for a response
                videoRegionInfo = videoRegionInfoFuture.get(VideoRegionConfig.WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Cancelling with interruption means a fetch still running after the 90 second
                // wait is interrupted rather than left to continue in the background.
                videoRegionInfoFuture.cancel(true);
                // MAP/Identity shall proceed with VideoRegion.NOT_RETRIEVED as default value for downstream clients
                DLog.exceptionf(e, "Unable to retrieve VideoRegion");
            }
            
            // A cached reason is consulted only when the fetch produced nothing. If one was
            // recorded, its VideoRegionInfo replaces NOT_RETRIEVED so callers can see why no
            // region is available.
            if (videoRegionInfo == VideoRegion.NOT_RETRIEVED) {
                // If nothing was retrieved, check if client side caching for that error created a reason code to go with it
                final Optional<VideoRegionNotRetrievedErrorHolder.ErrorType> maybeError = mAppStartupConfigCache.get()
                        .getVideoRegionNotRetrievedErrorHolder().getLastNotRetrievedErrorType();
                if (maybeError.isPresent()) {
                    videoRegionInfo = maybeError.get().getVideoRegionInfo();
                }
            }
            
            Profiles profiles;
            try {
                // Unlike the video region wait, this get has no timeout, so the refresh waits for
                // the profile retry loop to finish.
                profiles = profilesFuture.get();
            } catch (Exception e) {
                DLog.exceptionf(e, "Unable to retrieve Profiles");
                // A profile failure does not fail the refresh. The household is built with a
                // failed-to-load Profiles that carries the cause.
                profiles = new Profiles.Factory().unavailableFailedToLoad(e);
            }
    
            // Validate Marketplace/pool information before updating household info
            Marketplace.checkJpAccountPoolPfmMatch(registeredUsersInfo.getMarketplaceInfo());
    
            // Update/serialize household info
            final HouseholdInfo householdInfo = new HouseholdInfo(registeredUsersInfo, profiles, videoRegionInfo);
            // Persisted before it is published, so the stored copy that a later APP refresh reads
            // matches what readers get.
            mUserManagerConfig.setLastSeenHouseholdInfo(householdInfo);
            DLog.logf("Identity successfully updated household to %s", householdInfo);
            mHouseholdInfo.set(householdInfo);
        }
    }

    @Nonnull
    private Future<Profiles> startProfilesRetrieval(@Nullable String currentAccountId)
    {
        Future<Profiles> profilesFuture;
        // Four outcomes, checked in order: no account, feature off, offline using the profiles
        // cache, or online with a retrying fetch. Only the last runs on the executor; the others
        // return already completed futures.
        if (currentAccountId == null) {
            // No registered account, so profiles are unavailable
            profilesFuture = Futures.immediateFuture(Profiles.Factory.UNAVAILABLE_NOT_REGISTERED);
        } else if (!ProfileConfig.getInstance().isProfileFeatureEnabled()) {
            profilesFuture = Futures.immediateFuture(Profiles.Factory.UNAVAILABLE_FEATURE_TURNED_OFF);
        } else if (!mNetworkConnectionManager.hasDataConnection()) {
            final GetProfilesResponse serviceResponse = mProfilesCache.get().getFromCacheIfPossible(currentAccountId);
            Profiles profiles;
            // Offline with nothing cached yields a failed-to-load Profiles with a null cause.
            if (serviceResponse == null) {
                profiles = new Profiles.Factory().unavailableFailedToLoad(null);
            } else {
                profiles = new Profiles.Factory().fromServiceResponse(serviceResponse);
            }
            profilesFuture = Futures.immediateFuture(profiles);
        } else {
            // Reuses the video region retry settings: a 5 second initial backoff, a 30 second cap,
            // a growth factor of 1.5 and 5 tries.
            final SimpleRetryCallable<Profiles> retryCallable = SimpleRetryCallable
                    .builder(new FetchProfilesCallable(currentAccountId))
                    .withExponentialBackoff(VideoRegionConfig.INITIAL_BACKOFF_SECONDS,
                                            VideoRegionConfig.MAX_BACKOFF_SECONDS,
                                            TimeUnit.SECONDS,
                                            VideoRegionConfig.GROWTH_FACTOR)
                    .withNumTries(VideoRegionConfig.MAX_RETRIES)
                    .build();
            
            profilesFuture = mExecutor.submit(retryCallable);
        }
        return profilesFuture;
    }

    @Nonnull
    private Future<VideoRegionInfo> startVideoRegionRetrieval(@Nullable final String currentAccountId)
    {
        Future<VideoRegionInfo> videoRegionFuture;

        // Offline, the region comes only from the cached app startup config. The cached response
        // also feeds the metrics pivot, so the pivot is set even without a network.
        if (!mNetworkConnectionManager.hasDataConnection()) {
            try {
                final AppStartupConfigResponse response = mAppStartupConfigCache.get().getCachedResponse(currentAccountId, RequestPriority.CRITICAL);
                initializeAppStartupConfigPivots(response);
                // Stays NOT_CACHED_AND_OFFLINE when the cache holds no response for this account.
                VideoRegionInfo videoRegion = new VideoRegionInfo(VideoRegionError.NOT_CACHED_AND_OFFLINE);
                if (response != null) {
                    videoRegion = VideoRegion.create(response);
                }
                videoRegionFuture = Futures.immediateFuture(videoRegion);
            } catch (DataLoadException e) {
                // A load failure travels in the future instead of being thrown.
                // refreshHouseholdInfo then meets it at get() like a failed network fetch and
                // keeps NOT_RETRIEVED.
                videoRegionFuture = Futures.immediateFailedFuture(e);
            }
        } else {
            // Online path: each try runs FetchVideoRegionCallable, which calls getResponse on the
            // cache instead of getCachedResponse.
            final SimpleRetryCallable<VideoRegionInfo> retryCallable = SimpleRetryCallable
                    .builder(new FetchVideoRegionCallable(currentAccountId))
                    .withExponentialBackoff(VideoRegionConfig.INITIAL_BACKOFF_SECONDS,
                                            VideoRegionConfig.MAX_BACKOFF_SECONDS,
                                            TimeUnit.SECONDS,
                                            VideoRegionConfig.GROWTH_FACTOR)
                    .withNumTries(VideoRegionConfig.MAX_RETRIES)
                    .build();
            videoRegionFuture = mExecutor.submit(retryCallable);
        }
        return videoRegionFuture;
    }

    /**
     * Default implementation is to wrap exceptions in an InitializationException and rethrow them.
     */
    protected void rethrowException(final Exception e) throws InitializationException {
        // Mapping: an InitializationException is rethrown as is, an InterruptedException becomes
        // IDENTITY_RETRIEVAL_INTERRUPTED, and anything else becomes IDENTITY_UNKNOWN, each keeping
        // the original as the cause. Subclasses may override this.
        if (e instanceof InitializationException) {
            throw (InitializationException) e;
        } else if (e instanceof InterruptedException) {
            throw new InitializationException(InitializationErrorCode.IDENTITY_RETRIEVAL_INTERRUPTED, "Retrieval interrupted", e);
        } else {
            throw new InitializationException(InitializationErrorCode.IDENTITY_UNKNOWN, "Unknown failure", e);
        }
    }
    /**
     * Callable to retrieve the VideoRegion information. Just a thin wrapper around the
     * {@link AppStartupConfigCache}
     *
     * @throws Exception when the VideoRegion cannot be fetched.
     */
    protected class FetchVideoRegionCallable implements Callable<VideoRegionInfo>
    {
        private final String mCurrentAccountId;

        FetchVideoRegionCallable(final String currentAccountId) {
            mCurrentAccountId = currentAccountId;
        }

        @Override
        public VideoRegionInfo call() throws Exception {
            // Runs on an executor thread, so the pivot update below happens there too. An
            // exception thrown from here is what the retry wrapper receives for a failed try.
            final AppStartupConfigResponse appStartupConfigResponse = mAppStartupConfigCache.get().getResponse(mCurrentAccountId, RequestPriority.CRITICAL);
            initializeAppStartupConfigPivots(appStartupConfigResponse);
            return VideoRegion.create(appStartupConfigResponse);
        }
    }

    /**
     * Callable to retrieve the profiles information for the current device and user. Just a
     * thin wrapper around the {@link ProfilesCache}
     *
     * @throws Exception when the Profiles cannot be determined.
     */
    protected class FetchProfilesCallable implements Callable<Profiles>
    {
        private final String mCurrentAccountId;

        FetchProfilesCallable(final String currentAccountId) {
            // Null is rejected here; startProfilesRetrieval only builds this callable after ruling
            // out a null account id.
            mCurrentAccountId = Preconditions.checkNotNull(currentAccountId, "currentAccountId");
        }

        @Override
        public Profiles call() throws Exception {
            final Profiles.Factory profilesFactory = new Profiles.Factory();
            final GetProfilesResponse getProfiles = mProfilesCache.get().get(mCurrentAccountId);
            Profiles profiles = profilesFactory.fromServiceResponse(getProfiles);
            
            // A current profile is picked only for an AVAILABLE result; other statuses are
            // returned as the factory built them.
            if (profiles.getStatus() == Profiles.Status.AVAILABLE) {
                Preconditions.checkState(profiles.getDefaultProfile().isPresent(), "must be present since getStatus() == AVAILABLE");
                
                // Load the preferred profile if possible, otherwise the default one
                final String currentProfileId = mUserManagerConfig.getCurrentProfileId();
                // A stored id that still exists wins over the default. Example: the stored id is
                // p2 but the household now lists only p1 (the default) and p3, so p2 is absent and
                // p1 becomes current.
                if ((currentProfileId != null) && profiles.getProfile(currentProfileId).isPresent()) {
                    profiles = profilesFactory.changeCurrentProfile(profiles, currentProfileId);
                } else {
                    profiles = profilesFactory.changeCurrentProfile(
                            profiles, profiles.getDefaultProfile().get().getProfileId());
                }
            }
            return profiles;
        }
    }

    /**
     * Configuration for VideoRegion retrieval including data validation and interaction with server
     */
    private static class VideoRegionConfig {
        
        /**
         * Upper bound on the blocking wait for the video region future in refreshHouseholdInfo; it
         * sits inside the 120 second initialization watchdog.
         */
        private static final long WAIT_SECONDS = 90L;
        private static final long INITIAL_BACKOFF_SECONDS = 5L;
        private static final long MAX_BACKOFF_SECONDS = 30L;
        private static final float GROWTH_FACTOR = 1.5f;
        /**
         * Try count shared by both the video region and the profiles retry loops.
         */
        private static final int MAX_RETRIES = 5;
    }

    /**
     * Name-spaced UserManager configuration variables
     */
    private static class UserManagerConfig extends ConfigBase
    {
        private static class SingletonHolder
        {
            /**
             * Lazy holder: the JVM builds the instance on the first getInstance call, and class
             * initialization ensures it is built once even when first calls happen concurrently.
             */
            static final UserManagerConfig INSTANCE = new UserManagerConfig();
        }
        
        private ConfigurationValue<String> mHouseholdInfo;
        private ConfigurationValue<String> mCurrentProfileId;

        protected UserManagerConfig()
        {
            // Both values live under this namespace, are INTERNAL and default to null, which reads
            // as nothing stored.
            super("aiv.UserManagerConfig");
            mHouseholdInfo = newStringConfigValue("householdInfo",
                    null, ConfigType.INTERNAL);
            mCurrentProfileId = newStringConfigValue("currentProfileId",
                    null, ConfigType.INTERNAL);
        }

        @Nonnull
        public static UserManagerConfig getInstance() {
            return SingletonHolder.INSTANCE;
        }

        @Nullable
        public String getCurrentProfileId() {
            return mCurrentProfileId.getValue();
        }

        @Nonnull
        public Optional<HouseholdInfo> getLastSeenHouseholdInfo()
        {
            // The stored form is Base64 without line wrapping of the serialized HouseholdInfo, as
            // written by setLastSeenHouseholdInfo.
            final String storedValue = mHouseholdInfo.getValue();
            if (storedValue == null) {
                return Optional.absent();
            } else {
                try {
                    final Object deserializedObject = SerializationUtils.deserialize(
                            Base64.decode(storedValue, Base64.NO_WRAP));
                    // fromNullable turns a null cast result into absent. A SerializationException
                    // also yields absent, so a corrupt value reads the same as none.
                    return Optional.fromNullable(CastUtils.castTo(
                            deserializedObject, HouseholdInfo.class));
                } catch (final SerializationException e) {
                    return Optional.absent();
                }
            }
        }

        public void setCurrentProfileId(@Nullable final String currentProfileId) {
            mCurrentProfileId.updateValue(currentProfileId);
        }

        public void setLastSeenHouseholdInfo(@Nonnull final HouseholdInfo householdInfo)
        {
            try {
                final byte[] serializedHouseholdInfo = SerializationUtils.serialize(householdInfo);
                // NO_WRAP keeps the encoded text on one line and matches the flag used when
                // decoding in getLastSeenHouseholdInfo.
                mHouseholdInfo.updateValue(Base64.encodeToString(
                        serializedHouseholdInfo, Base64.NO_WRAP));
            } catch (final SerializationException e) {
                // If this call returns, the stored value is cleared, so later reads get absent
                // instead of an older household.
                Throwables2.propagateIfWeakMode(
                        String.format("Could not serialize household info to disk: %s", householdInfo), e);
                mHouseholdInfo.updateValue(null);
            }
        }
    }
    
    /**
     * Identity initialization implementation.
     */
    public final void initialize(@Nonnull final Context context) throws InitializationException 
    {
        // Start up a watchdog timer
        mInitializationLatch.start(120L, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        
        // Perform actions before Marketplace/MAPInit are initialized
        setupBeforeInitialize(context);
        
        // Initialize Marketplace before anything else
        mMarketplaceManagerHelper.initialize(context);
        
        // Attempt full refresh from previously-stored data
        try {
            // APP goes first because it needs no MAP setup or network, and each failure drops to
            // the next source.
            DLog.logf("Refreshing HouseholdInfo from app cache...");
            refreshHouseholdInfo(RefreshSource.APP);
        } catch (final InitializationException e) {
            try {
                // Frontloading strategy: only make network calls when necessary
                DLog.logf("Failed to refresh from app cache, refreshing HouseholdInfo from local cache...");
                refreshHouseholdInfo(RefreshSource.LOCAL);
            } catch (final InitializationException e1) {
                DLog.warnf("Failed to refresh HouseholdInfo from local cache during initialization!");
                DLog.logf("Falling back to network refresh...");
                // Last resort: an InitializationException from the network refresh is not caught
                // here. initialize then exits before complete() and the latch stays uncompleted.
                refreshHouseholdInfo(RefreshSource.NETWORK);
            }
        }
        
        // Reached only after one of the three refreshes has set mHouseholdInfo.
        mInitializationLatch.complete();
    }
    
    /**
     * Do any work before Identity's other dependencies are initialized
     */
    protected void setupBeforeInitialize(@Nonnull final Context context)
    {
        // Empty
    }

    public void refreshData(@Nonnull final RefreshSource refreshSource)
    {
        // Locks the instance, so a refresh and changeProfile never interleave their read, persist
        // and publish steps.
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            
            try {
                refreshHouseholdInfo(refreshSource);
            } catch (InitializationException e) {
                // If this returns, the old household stays in place, because mHouseholdInfo is set
                // only after a refresh succeeds.
                Throwables2.propagateIfWeakMode(e);
            }
        }
    }

    /**
     * Subclass hook that supplies the users for a LOCAL or NETWORK refresh, and currentAccountId
     * may be null. An InitializationException thrown from here moves initialize on to the next
     * source.
     */
    @Nonnull
    protected abstract Users fetchRegisteredUsers(final RefreshSource refreshSource,
                                                  final String currentAccountId) throws InitializationException;

    public HouseholdInfo getHouseholdInfo()
    {
        // Not synchronized: it returns whichever snapshot was last published, which may be while a
        // refresh is running.
        mInitializationLatch.checkInitialized();
        return mHouseholdInfo.get();
    }

    public boolean changeProfile(@Nonnull final String profileId) {
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            final HouseholdInfo householdInfo = mHouseholdInfo.get();
            
            boolean profileChanged = false;
            final Profiles.Factory factory = new Profiles.Factory();
            // Returns false and changes nothing when the id is not among the current household's
            // profiles.
            if (!householdInfo.getProfiles().getProfile(profileId).isPresent()) {
                DLog.warnf("Identity unable to change profile selection to %s", DLog.maskString(profileId));
            } else {
                final Profiles profiles = factory.changeCurrentProfile(householdInfo.getProfiles(), profileId);
                
                // Only the profile selection changes; users and video region are carried over from
                // the current snapshot.
                final HouseholdInfo updatedHouseholdInfo = new HouseholdInfo(householdInfo.getUsers(), profiles, householdInfo.getVideoRegionInfo());
                mUserManagerConfig.setLastSeenHouseholdInfo(updatedHouseholdInfo);
                // FetchProfilesCallable prefers this stored id on the next network fetch, so the
                // choice survives refreshes for as long as that profile exists.
                mUserManagerConfig.setCurrentProfileId(profileId);
                mHouseholdInfo.set(updatedHouseholdInfo);
                
                profileChanged = true;
                DLog.logf("Identity updated selected profile to %s", DLog.maskString(profileId));
            }
            
            return profileChanged;
        }
    }

}
