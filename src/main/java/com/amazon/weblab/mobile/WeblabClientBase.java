package com.amazon.weblab.mobile;

import android.content.Context;
import android.util.Log;

import com.amazon.weblab.mobile.cache.CachePolicyFactory;
import com.amazon.weblab.mobile.cache.ICachePolicy;
import com.amazon.weblab.mobile.cache.ICacheRefresher;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;
import com.amazon.weblab.mobile.metrics.ApplicationContextHolder;
import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;
import com.amazon.weblab.mobile.model.CustomerInfo;
import com.amazon.weblab.mobile.model.MobileWeblabException;
import com.amazon.weblab.mobile.model.SessionInfo;
import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.repository.IRepository;
import com.amazon.weblab.mobile.repository.RepositoryFactory;
import com.amazon.weblab.mobile.repository.RepositoryType;
import com.amazon.weblab.mobile.service.IServiceProxy;
import com.amazon.weblab.mobile.service.ITriggerRequestListener;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse;
import com.amazon.weblab.mobile.service.MobileWeblabGetTreatmentAssignmentResponse.DeactivatedTreatmentAssignmentBuilder;
import com.amazon.weblab.mobile.service.ServiceProxyFactory;
import com.amazon.weblab.mobile.settings.IMobileWeblabClientAttributes;
import com.amazon.weblab.mobile.settings.IMobileWeblabRuntimeConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Client Base class for Weblabs.
 */
class WeblabClientBase implements IMobileWeblabClient {

    /** Class name for logging. */
    private static final String TAG = WeblabClientBase.class.getSimpleName();

    /** Listener pushing mismatched allocations into the repository. */
    private class ServiceListener implements ITriggerRequestListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void notifyMismatchAllocation(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
                final Map<String, TreatmentAssignment> treatmentAssignements) {
            // Allocations for a session that has since flipped are dropped by pushAll. Exceptions
            // are swallowed so the proxy's caller is never interrupted.
            try {
                pushAll(sessionInfo, customerInfo, treatmentAssignements);
            } catch (final MobileWeblabException mobileWeblabException) {
                // Do not throw this exception to the main thread of execution.
            }
        }
    }

    /**
     * Every refresh callback, whatever treatments it names, triggers a full update through
     * updateAsync.
     */
    private class CacheListener implements ICacheRefresher {
        private void recordRefresh() {
            MobileWeblabMetricTask.logMetric("WeblabClientBaseCacheListenerRefreshOnCacheMiss",
                                              mClientAttributes.getIdentifier());
        }

        /**
         * Called when the cache policy considers it is time to refresh all the entries of the model.
         * Starts an asynchronous update and records the refresh.
         */
        @Override
        public void refresh() {
            updateAsync();
            recordRefresh();
        }

        /**
         * Called when the cache policy considers it is time to refresh a specific treatment.
         * Starts an asynchronous update and records the refresh.
         *
         * @param treatmentWeblabName The treatment to refresh.
         */
        @Override
        public void refreshTreatment(final TreatmentAssignment treatmentWeblabName) {
            updateAsync();
            recordRefresh();
        }

        /**
         * Called when the cache policy considers it is time to refresh several treatments.
         * Starts an asynchronous update and records the refresh.
         *
         * @param listOfTreatmentWeblabName the treatments to refresh.
         */
        @Override
        public void refreshTreatment(final Collection<TreatmentAssignment> listOfTreatmentWeblabName) {
            updateAsync();
            recordRefresh();
        }
    }

    /** Client Attributes information. */
    private IMobileWeblabClientAttributes mClientAttributes;

    /** Information about User. */
    private CustomerInfo mCustomerInfo;

    /** Executor to execute tasks. */
    protected ExecutorService mExecutor;

    /** Locked treatments. Set on {@link #lockWeblab(String, String)} and removed on {@link #unlockWeblab(String)}. */
    private ConcurrentHashMap<String, TreatmentAssignment> mLockedTreatments;

    /** Configuration Information. */
    private IMobileWeblabRuntimeConfiguration mConfiguration;

    /** The metric manager. Used to report default weblab application metrics.*/
    private final WeblabClientDefaultMetricPublisher mDefaultMetricPublisher;

    /** Service Proxy in charge of interfacing with Service. */
    private IServiceProxy mProxy;

    /**
     * Lock used to ensure there is a memory visibility and prevent
     * {@link #mSessionInfo} to be modified between {@link #refreshRepository(boolean, boolean)}
     * and {@link IRepository#pushAll(Map, CustomerInfo)}.(Otherwise update is partial not from
     * same "transaction" and session flip is not clear). Write lock on {@link #mSessionInfo} and
     * read lock on {@link #mRepository}.
     */
    private ReentrantReadWriteLock mReadWriteLock;

    /** Repository used by Weblab's Model to manage Treatments. */
    private IRepository mRepository;

    /** Session Information. */
    private SessionInfo mSessionInfo;

    /**
     * Task that is used by standard update through {@link #updateAsync()}. New task is created only
     * when last one terminates, last one is returned otherwise.
     */
    private volatile Future<Boolean> mUpdateTask;

    /**
     * Constructor.
     *
     * @param clientAttr
     *            The {@link IMobileWeblabClientAttributes} for this client.
     * @param config
     *            The {@link IMobileWeblabRuntimeConfiguration} providing runtime configuration to the this client.
     * @param session
     *            Session id.
     * @param marketplace
     *            Marketplace id.
     * @param directedId
     *            Directed id (if present).
     * @param context
     *            Context stored in {@link ApplicationContextHolder}.
     */
    WeblabClientBase(final IMobileWeblabClientAttributes clientAttr,
            final IMobileWeblabRuntimeConfiguration config, final String session, final String marketplace,
            final String directedId, final Context context) {
        if (clientAttr == null) {
            throw new IllegalArgumentException("clientAttr can't be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config can't be null");
        }
        if (session == null || session.isEmpty()) {
            throw new IllegalArgumentException("sessionId can't be null nor empty");
        }
        if (marketplace == null || marketplace.isEmpty()) {
            throw new IllegalArgumentException("marketplaceId can't be null nor empty");
        }
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        // Initialize data.
        mSessionInfo = new SessionInfo(session, marketplace);
        // directedId is not validated and may be null.
        mCustomerInfo = new CustomerInfo(directedId);
        mClientAttributes = clientAttr;
        mDefaultMetricPublisher = new WeblabClientDefaultMetricPublisher(mClientAttributes.getIdentifier(),
                                                                         mClientAttributes.getWeblabs().keySet());
        mConfiguration = config;
        ApplicationContextHolder.setApplicationContext(context);

        // Initialize internal objects.
        initialize();
        // Initialize data.
        initializeData();

        // The initial update runs after initializeData, so fetched assignments overwrite the
        // restored or default ones.
        if (config.isUpdateAtInitEnabled()) {
            updateAsync();
        }
    }

    /**
     * Creates an unlocked default treatment assignment.
     */
    private TreatmentAssignment createDefaultTreatment(final String weblab, final String treatment) {
        // Defaults carry the Default version string and epoch dates. Only the keep-in-cache time
        // is set to now.
        final TreatmentAssignment assignment = new TreatmentAssignment(weblab, treatment,
                                                            "com.amazon.weblab.mobile.version.Default",
                                                            new Date(0L),
                                                            new Date(0L),
                                                            false,
                                                            Calendar.getInstance().getTimeInMillis());
        assignment.setLocked(false);
        return assignment;
    }

    private boolean hasSessionFlip(final SessionInfo sessionInfo) {
        return !mSessionInfo.equals(sessionInfo);
    }

    /**
     * Initialization of internal objects.
     */
    private void initialize() {
        final CacheListener cacheListener = new CacheListener();

        // No core threads are kept; idle threads end after 5000 ms. The maximum comes from the
        // configured degree of parallelism.
        mExecutor = new ExceptionLoggingThreadPoolExecutor( 0, // Excessive threads are unnecessary
                                                            mConfiguration.getMaxDegreeOfParallelism(),
                                                            5000L, // Idle thread keep-alive time in milliseconds
                                                            TimeUnit.MILLISECONDS,
                                                            new LinkedBlockingQueue<Runnable>(),
                                                            mClientAttributes.getIdentifier());
        // Fair ordering keeps writers such as setSessionInfo from waiting behind a steady stream
        // of getWeblab readers.
        mReadWriteLock = new ReentrantReadWriteLock(true);
        mLockedTreatments = new ConcurrentHashMap<String, TreatmentAssignment>();

        final ICachePolicy policy = CachePolicyFactory.createCachePolicy(mConfiguration.getCachePolicy(),
                                                                         mConfiguration.getTtl());
        // The listener is attached before the repository is built with this policy, so
        // cache-driven refreshes go through updateAsync.
        policy.setListener(cacheListener);

        mRepository = RepositoryFactory.createRepository(RepositoryType.FILE, mConfiguration.getDirectory(),
                                                        mClientAttributes.getIdentifier(), policy);
        // The proxy reports mismatched allocations to ServiceListener, which pushes them into the
        // repository.
        mProxy = ServiceProxyFactory.createServiceProxy(new ServiceListener(),
                                                        mClientAttributes, mConfiguration);
    }

    /**
     * Initialization of all treatments from cache or default from weblabs defined in client
     * attributes.
     */
    private void initializeData() {
        // If backup is available use it, else use default assignments.
        if (mRepository.hasBackup()) {
            try {
                mRepository.restore();
                // With a restored backup from another session, all weblabs get defaults. The clear
                // flag here comes from isCleanUpAtInitEnabled, as in the other branches.
                if (hasSessionFlip(mRepository.getSessionInfo())) {
                    refreshRepository(false, mConfiguration.isCleanUpAtInitEnabled());
                } else {
                    // Same session as the backup: validated stored values are kept. The repository
                    // is cleared first if clean-up at init is enabled.
                    refreshRepository(true, mConfiguration.isCleanUpAtInitEnabled());
                }
            } catch (final MobileWeblabException cacheLoadException) {
                // A failed restore falls back to defaults, as when no backup exists.
                refreshRepository(false, mConfiguration.isCleanUpAtInitEnabled());
            }
        } else {
            refreshRepository(false, mConfiguration.isCleanUpAtInitEnabled());
        }
    }

    /**
     * Sets all the input treatments in the repository if the input session did not flip,
     * and in that case saves the new information in the cache.
     *
     * @param sessionInfo  Session information.
     * @param customerInfo Customer information.
     * @param assignments  Treatments to update in {@link #mRepository}.
     * @throws MobileWeblabException If error occur while saving new backup.
     */
    private void pushAll(final SessionInfo sessionInfo, final CustomerInfo customerInfo,
            final Map<String, TreatmentAssignment> assignments)
            throws MobileWeblabException {
        // First modify the content wrt to the session info.
        boolean push = false;
        // The write lock spans both the session check and the push, so a session flip cannot land
        // between them and leave assignments from an old session in the repository.
        mReadWriteLock.writeLock().lock();
        try {
            push = !hasSessionFlip(sessionInfo);
            if (push) {
                mRepository.pushAll(assignments, customerInfo);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }

        // Asks for a cache save such as it is an atomic transaction.
        // As it reads the information, a read lock is enough.
        if (push) {
            // Saving only reads the repository, so a read lock is enough. Nothing is saved when
            // the session flipped. A failing save propagates to the caller.
            mReadWriteLock.readLock().lock();
            try {
                mRepository.save();
            } finally {
                mReadWriteLock.readLock().unlock();
            }
        }
    }

    /**
     * Repopulate all the values in the map with default ones.
     *
     * @param restoreExistingLockedValues
     *            flag to decide if existing validated values are restored before updating all the map
     * @param clearBackUp
     *            flag to decide if repository should be totally cleared (no new backup allowed)
     */
    private void refreshRepository(final boolean restoreExistingLockedValues, final boolean clearBackUp) {
        final Map<String, TreatmentAssignment> newRepositoryValues = new HashMap<String, TreatmentAssignment>();
        for (final Entry<String, String> entry : mClientAttributes.getWeblabs().entrySet()) {
            // A stored value is reused only when it is validated and restoring was requested.
            // Every other registered weblab gets its registered default treatment.
            if (mRepository.containsValidatedWeblab(entry.getKey()) && restoreExistingLockedValues) {
                final TreatmentAssignment userAssignment = mRepository.getTreatmentAssignment(entry.getKey());
                // Reused assignments get a fresh keep-in-cache time of now.
                userAssignment.setKeepInCacheDateInMillis(Calendar.getInstance().getTimeInMillis());
                newRepositoryValues.put(entry.getKey(), userAssignment);
            } else {
                newRepositoryValues.put(entry.getKey(),
                                       createDefaultTreatment(entry.getKey(), entry.getValue()));
            }
        }
        // clearBackUp takes precedence and drops every entry. Otherwise, when not restoring, the
        // DWR fix only invalidates weblabs instead of clearing them. When restoring, existing
        // entries stay and are overwritten by the push.
        if (clearBackUp) {
            mRepository.clear();
        } else {
            if (!restoreExistingLockedValues) {
                if (PlatformWeblabsGlobalState.isDWRCacheFixEnabled()) {
                    mRepository.invalidateAllWeblabs();
                } else {
                    mRepository.clear();
                }
            }
        }
        // Session and application version are set before the push so the new values belong to the
        // current session.
        mRepository.setSessionInfo(mSessionInfo);
        mRepository.setApplicationVersion(mClientAttributes.getApplicationVersion());
        mRepository.pushAll(newRepositoryValues, mCustomerInfo);
    }

    /**
     * Removes in mRepository the list of weblab specified in the argument
     *
     * @param weblabsToBeRemoved a list of weblab names to be removed from the repository
     * if a session flip has not occurred
     * @param newSession the session the removal applies to
     */
    private void removeDeactivatedWeblabs(final List<String> weblabsToBeRemoved,
            final SessionInfo newSession) {
        // Removals apply only to the session that was queried; after a flip they are skipped.
        if (!hasSessionFlip(newSession)) {
            for (final String weblab : weblabsToBeRemoved) {
                mRepository.removeWeblab(weblab);
            }
        }
    }

    /**
     * Updates the session info. If it is different from the current one, repopulates all the
     * treatments.
     *
     * @param sessionInfo the session info
     */
    private void setSessionInfo(final SessionInfo sessionInfo) {
        mReadWriteLock.writeLock().lock();
        try {
            // If same session, nothing to do.
            if (hasSessionFlip(sessionInfo)) {
                mSessionInfo = sessionInfo;
                refreshRepository(false, false);
            }
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * Builds a correct treatment assignments list from the mobile weblab response. If
     * mClientAttributes doesn't contain a deactivated weblab, the weblab is added to the
     * returned list.
     *
     * @param treatmentAssignments a new list of treatment assignments to be used for initialization
     * @param response the response containing the deactivated weblabs
     *
     * @return a list of weblabs that have to be removed from treatments
     */
    private List<String> translateExistingWeblabsOrAddToWeblabsToBeRemovedList(
            final Map<String, TreatmentAssignment> treatmentAssignments,
            final MobileWeblabGetTreatmentAssignmentResponse response) {
        final List<String> weblabsToBeRemoved = new ArrayList<String>();
        for (final Entry<String, DeactivatedTreatmentAssignmentBuilder> weblab : response
                .getDeactivatedWeblabs().entrySet()) {
            // The response's map is modified in place, so the caller's later pushAll stores these
            // built deactivated assignments.
            if (mClientAttributes.getWeblabs().containsKey(weblab.getKey())) {
                treatmentAssignments.put(
                        weblab.getKey(),
                        weblab.getValue().build(mClientAttributes.getWeblabs().get(weblab.getKey())));
            } else {
                weblabsToBeRemoved.add(weblab.getKey());
            }
        }
        return weblabsToBeRemoved;
    }

    /**
     * Synchronously calculate new assignments from service and put them into cache.
     *
     * @return True, if updated successfully
     * @throws MobileWeblabException
     *             If error occur when communicating with service.
     */
    private boolean updateImpl()
        throws MobileWeblabException {
        // Both user and session won't change during the update and let however the session change
        mReadWriteLock.readLock().lock();
        // The session is captured once, so every request and push in this update uses it. If
        // setSessionInfo switches sessions meanwhile, hasSessionFlip makes pushAll and
        // removeDeactivatedWeblabs skip these results rather than mix two sessions.
        SessionInfo sessionInfo = this.mSessionInfo;
        Set<String> weblabsToQuery = null;
        final boolean DWRFixEnabled = PlatformWeblabsGlobalState.isDWRCacheFixEnabled();
        if (DWRFixEnabled) {
            // With the DWR fix, querying starts from every weblab name held by the repository, not
            // only registered ones, so stored entries are refreshed or reported as deactivated.
            weblabsToQuery = mRepository.getWeblabNames();
        }
        mReadWriteLock.readLock().unlock();

        final Set<String> weblabsAlreadyQueried = new HashSet<String>();
        int currentnumberOfRegisteredWeblabs;
        // in case new weblabs are added while updating
        do {
            // Each pass records how many weblabs are registered and repeats if that count changed
            // meanwhile, so weblabs added by addWeblab during a request are also fetched. Only the
            // count is compared: with 10 registered at the start and 11 after the pass, a second
            // pass runs.
            currentnumberOfRegisteredWeblabs = mClientAttributes.getWeblabs().size();
            // The directed id is copied so the request and the push carry the same value even if
            // setDirectedId runs during the call.
            final CustomerInfo customerInfo = new CustomerInfo(mCustomerInfo.getDirectedId());
            // First get treatments from service.
            // If there has been a flip of session meanwhile, pushAll won't change anything.
            if (DWRFixEnabled) {
                // Registered names are merged in, then names queried in earlier passes are
                // dropped. In the 10-then-11 example, the second pass queries only the one new
                // name.
                weblabsToQuery.addAll(mClientAttributes.getWeblabs().keySet());
                weblabsToQuery.removeAll(weblabsAlreadyQueried);
                final MobileWeblabGetTreatmentAssignmentResponse updatedAssignmentREsponse =
                        mProxy.getTreatmentAssignments(sessionInfo, customerInfo, weblabsToQuery);
                // The write lock covers the repository removals. Deactivated weblabs that are
                // still registered are added to the response map with their registered default, so
                // pushAll stores them. Unregistered ones are removed, but only when the session
                // did not flip.
                mReadWriteLock.writeLock().lock();
                try {
                    final List<String> weblabsToBeRemoved =
                            translateExistingWeblabsOrAddToWeblabsToBeRemovedList(
                            updatedAssignmentREsponse.getTreatmentAssignments(), updatedAssignmentREsponse);
                    removeDeactivatedWeblabs(weblabsToBeRemoved, sessionInfo);
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
                // pushAll is called after the write lock is released because it takes the write
                // lock and then the read lock itself.
                pushAll(sessionInfo,
                        customerInfo,
                        updatedAssignmentREsponse.getTreatmentAssignments());
                // The next pass starts from an empty set so only names registered since this pass
                // are added.
                weblabsAlreadyQueried.addAll(weblabsToQuery);
                weblabsToQuery = new HashSet<String>();
            } else {
                // Without the DWR fix every pass queries the full registered set.
                pushAll(sessionInfo,
                        customerInfo,
                        mProxy.getTreatmentAssignments(sessionInfo,
                                customerInfo,
                                mClientAttributes.getWeblabs().keySet()).getTreatmentAssignments());
            }
        }
        while (currentnumberOfRegisteredWeblabs != mClientAttributes.getWeblabs().size());


        // Returns true whenever it completes; failures surface as MobileWeblabException instead.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addWeblab(final String weblab, final String defaultTreatment)
            throws IllegalArgumentException, TooManyRegisteredWeblabsException {
        // This only logs. The weblab is still added.
        if (mConfiguration.isCleanUpAtInitEnabled()) {
            Log.e(TAG, "Using addWeblab for weblab name " + weblab
                    + " with cleanupAtInit set on true could result in many default treatments being thrown. "
                    + "Turn the cleanupAtInit off or add all the weblabs "
                    + "in MobileWeblabClientAttributes before constructing this object");
        }
        if (PlatformWeblabsGlobalState.isDWRMetricEnabled()) {
            MobileWeblabMetricTask.logMetric("DynamicWeblabAdded_" + weblab, mClientAttributes.getIdentifier());
        }
        mReadWriteLock.writeLock().lock();
        try {
            mClientAttributes.addWeblab(weblab, defaultTreatment);
            // A validated assignment already in the repository is kept; otherwise the default is
            // pushed. The keep-in-cache date is refreshed in both cases. No backup is saved here.
            if (!mRepository.containsValidatedWeblab(weblab)) {
                mRepository.pushAll(
                                    Collections.singletonMap(weblab, createDefaultTreatment(weblab, defaultTreatment)),
                                    mCustomerInfo);
            }
            mRepository.updateKeepInCacheDateInMillis(weblab);
        } finally {
            mReadWriteLock.writeLock().unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<Boolean> cleanUpUnregisteredWeblabs() {
        return mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mReadWriteLock.writeLock().lock();
                try {
                    // The repository is rebuilt from registered weblabs only. Validated values are
                    // kept, defaults fill the rest, and clear drops everything else.
                    final Map<String, TreatmentAssignment> newRepositoryValues = new HashMap<String, TreatmentAssignment>();
                    for (final Entry<String, String> entry : mClientAttributes.getWeblabs().entrySet()) {
                        if (mRepository.containsValidatedWeblab(entry.getKey())) {
                            newRepositoryValues.put(entry.getKey(),
                                                   mRepository.getTreatmentAssignment(entry.getKey()));
                        } else {
                            newRepositoryValues.put(entry.getKey(),
                                                   createDefaultTreatment(entry.getKey(), entry.getValue()));
                        }
                    }
                    mRepository.clear();
                    mRepository.setSessionInfo(mSessionInfo);
                    mRepository.setApplicationVersion(mClientAttributes.getApplicationVersion());
                    mRepository.pushAll(newRepositoryValues, mCustomerInfo);
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
                // Saved under the read lock after the write lock is released, as in pushAll.
                mReadWriteLock.readLock().lock();
                try {
                    mRepository.save();
                } finally {
                    mReadWriteLock.readLock().unlock();
                }
                return true;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDirectedId() {
        return mCustomerInfo.getDirectedId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMobileWeblabClientAttributes getIMobileWeblabClientAttributes() {
        return mClientAttributes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMobileWeblabRuntimeConfiguration getIMobileWeblabRuntimeConfiguration() {
        return mConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMarketplace() {
        return mSessionInfo.getMarketplaceId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSession() {
        return mSessionInfo.getSessionId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IMobileWeblab getWeblab(final String weblabName)
        throws IllegalArgumentException, IllegalStateException {
        if (weblabName == null) {
            throw new IllegalArgumentException("weblabName can't be null");
        }
        if (weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be empty");
        }
        if (!mClientAttributes.getWeblabs().containsKey(weblabName)) {
            final String errorMessage = "No registered weblab for " + weblabName;
            MobileWeblabMetricTask.logErrorMetric("WeblabClientBaseGetWeblabNotRegistered", errorMessage,
                                                  mClientAttributes.getIdentifier());
            throw new IllegalStateException(errorMessage);
        }
        IMobileWeblab result;
        // Locked treatments take precedence and are read without the lock.
        if (mLockedTreatments.containsKey(weblabName)) {
            MobileWeblabMetricTask.logMetric("WeblabClientBaseGetWeblabLockedWeblab",
                                                    mClientAttributes.getIdentifier());
            result = new WeblabBase(mLockedTreatments.get(weblabName), mSessionInfo, mCustomerInfo,
                                     mExecutor, mProxy, mClientAttributes.getIdentifier());
        } else {
            // The read lock keeps the assignment from being read while a push or refresh is
            // rewriting the repository.
            mReadWriteLock.readLock().lock();
            try {
                final TreatmentAssignment assignment = mRepository.getTreatmentAssignment(weblabName);
                result = new WeblabBase(assignment, mSessionInfo, mCustomerInfo,
                                        mExecutor, mProxy, mClientAttributes.getIdentifier());
                // Queue a metric if this is a default treatment being reported
                mDefaultMetricPublisher.checkAndPublishdDefaultWeblabRecorded(assignment);
                // One success metric per call, either logged immediately or accumulated into a
                // periodic count of 1.0 each.
                if (PlatformWeblabsGlobalState.isPeriodicMetricReportingDisabled()) {
                    MobileWeblabMetricTask.logMetric("WeblabClientBaseGetWeblabSuccess_",
                                                     mClientAttributes.getIdentifier());
                } else {
                    MobileWeblabMetricTask.incrementPeriodicMetric("WeblabClientBaseGetWeblabSuccess_",
                                                                   mClientAttributes.getIdentifier(),
                                                                   1.0);
                }
            } catch (final IllegalArgumentException illegalArgumentException) {
                // Repository lookup failures are recorded and rethrown. The read lock is still
                // released in finally.
                MobileWeblabMetricTask.logErrorMetric("WeblabClientBaseGetWeblabFailure",
                                                      illegalArgumentException.getMessage(),
                                                      mClientAttributes.getIdentifier());
                throw illegalArgumentException;
            } finally {
                mReadWriteLock.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWeblabLocked(final String weblabName) {
        return mLockedTreatments.containsKey(weblabName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void lockWeblab(final String weblab, final String defaultTreatment) {
        if (weblab == null || weblab.isEmpty()) {
            throw new IllegalArgumentException("weblab can't be null nor empty");
        }
        // if a weblab having that name has not been registered with the rule weblab-defaultTreatment
        if (!mClientAttributes.getWeblabs().containsKey(weblab)) {
            throw new IllegalStateException("given weblab is not registered");
        }
        // The lock overrides any repository value until unlockWeblab, and a second call replaces
        // the earlier lock. defaultTreatment is not validated here.
        final TreatmentAssignment treatment = createDefaultTreatment(weblab, defaultTreatment);
        treatment.setLocked(true);
        mLockedTreatments.put(treatment.getWeblabName(), treatment);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDirectedId(final String directedId) {
        // This changes the shared CustomerInfo without the lock or a repository refresh. An update
        // already running keeps its own copy.
        mCustomerInfo.setDirectedId(directedId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMarketplaceId(final String marketplaceId)
        throws IllegalArgumentException {
        // The current session id is kept. An unchanged marketplace makes this a no-op.
        setSessionInfo(new SessionInfo(mSessionInfo.getSessionId(), marketplaceId));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSessionAndMarketplaceId(final String session, final String marketplace)
        throws IllegalArgumentException {
        setSessionInfo(new SessionInfo(session, marketplace));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSessionId(final String session)
        throws IllegalArgumentException {
        setSessionInfo(new SessionInfo(session, mSessionInfo.getMarketplaceId()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlockWeblab(final String weblabName) {
        if (weblabName == null || weblabName.isEmpty()) {
            throw new IllegalArgumentException("weblabName can't be null nor empty");
        }
        // Unlocking a weblab that is not locked does nothing.
        if (mLockedTreatments.containsKey(weblabName)) {
            mLockedTreatments.remove(weblabName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean update()
        throws MobileWeblabException {
        // Runs on the calling thread and does not share the task started by updateAsync.
        return updateImpl();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Future<Boolean> updateAsync() {
        synchronized (this) {
            // Reuse the running task, start a new one otherwise.
            if (mUpdateTask == null || mUpdateTask.isDone()) {
                mUpdateTask = mExecutor.submit(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return updateImpl();
                    }
                });
            }
            return mUpdateTask;
        }
    }
}
