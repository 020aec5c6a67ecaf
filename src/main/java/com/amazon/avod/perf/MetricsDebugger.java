package com.amazon.avod.perf;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.annotate.SafeBeforeInitialization;
import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.MetricEventListener;
import com.amazon.avod.listeners.SetListenerProxy;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * MetricsDebugger is an event listener for the network stack. Using this class allows providing a simple interface
 * for users of the networking stack to query the timings of the different steps.
 */
@ThreadSafe
public class MetricsDebugger extends EventListener {
    /**
     * The network history is newest first and holds at most this many entries. Adding a sixth
     * distinct state drops the oldest one.
     */
    public static final int MAX_NETWORK_STATES_TO_KEEP = 5;

    /**
     * Cap passed to removeCompletedQueries on every cleanup.
     */
    private static final int MAX_QUERIES_TO_KEEP = 20;
    /**
     * The remote transform form is tried first. For a path ending
     * ".../getDataByTransform/v1/foo/bar?x=1" the name is "foo/bar". Otherwise the last two path
     * segments before '?' are used, so ".../a/b/c?x=1" gives "b/c". A URL without '?' matches
     * neither pattern.
     */
    private static final MetricEventListener.ServiceNameProvider URL_SERVICE_NAME_PROVIDER = new MetricEventListener.ServiceNameProvider() {
        // api name looks differently depending on if remote transform or plain Web API is being used
        private final Pattern mRemoteTransformApiNamePattern = Pattern.compile("//(.*/)?getDataByTransform/v1/([^?]+)/?\\?");
        private final Pattern mApiNamePattern = Pattern.compile("//(.*/)?([^/]+/[^/]+)/?\\?");

        @Override
        public String getApiShortName(@Nonnull final Request<?> request) {
            final String url = request.getUrl().toString();

            final Matcher transformMatcher = mRemoteTransformApiNamePattern.matcher(url);
            if (transformMatcher.find()) {
                return transformMatcher.group(2);
            }

            final Matcher webApiMatcher = mApiNamePattern.matcher(url);
            // Returns null when neither pattern matches. The network and response handlers drop
            // such events.
            return webApiMatcher.find() ? webApiMatcher.group(2) : null;
        }
    };

    /**
     * Guards the network history deque, which is a plain LinkedList, and the read-modify-write
     * steps on queries.
     */
    private final ProfiledLock mLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);
    /**
     * Insertion order is start order. Listeners receive queries in this order, and eviction counts
     * from the newest entry.
     */
    private final Map<Request<?>, Query> mQueries = Collections.synchronizedMap(Maps.<Request<?>, Query>newLinkedHashMap());
    private final Deque<DebugNetworkInfo> mNetworkStateWithTimingInformation = Lists.newLinkedList();
    private final DebugMetricsListenerProxy mListenerProxy = new DebugMetricsListenerProxy();
    private final InitializationLatch mInitLatch = new InitializationLatch(this);
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Stays false until initialize(true). Every event handler returns early while it is false.
     */
    private boolean mShouldEnableMetrics = false;

    /**
     * Creates a new MetricsDebugger
     */
    @VisibleForTesting
    MetricsDebugger(final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    private MetricsDebugger() {
        this(NetworkConnectionManager.getInstance());
    }

    /**
     * This method must be called from a locked block.
     */
    @Nonnull
    private Query addQuery(@Nonnull final Request<?> request, @Nonnull final String description) {
        // A second start for the same request replaces its earlier Query.
        Query query = new Query(description);
        mQueries.put(request, query);
        return query;
    }

    private void cleanUpQueriesAndNotifyListeners() {
        // Cleanup runs before notifying, so listeners never receive queries that were just
        // evicted.
        removeCompletedQueries(MAX_QUERIES_TO_KEEP);
        notifyListenersLocked();
    }

    /**
     * @return The singleton instance of MetricsDebugger.
     */
    public static MetricsDebugger getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Notifies the current set of debug listeners. Must be called while holding the lock.
     */
    private void notifyListenersLocked() {
        mLock.checkLocked("NotifyListeners");
        // The lists are copied, so later events do not change what listeners hold. The Query
        // objects themselves are shared and keep changing.
        mListenerProxy.onDebugMetricsChanged(ImmutableList.copyOf(mQueries.values()), ImmutableList.copyOf(mNetworkStateWithTimingInformation));
    }

    /**
     * This method is called when we get the onConnectionChange callback notification from the NetworkConnectionManager.
     *
     * @param networkInfo The detailed network info for the current network.
     */
    private void onConnectionChange(final DetailedNetworkInfo networkInfo) {
        final ProfiledLock.Key lockKey = mLock.lock("ConnectionChange");
        try {
            // A change identical to the newest recorded state is ignored, so consecutive
            // duplicates are never stored.
            final DebugNetworkInfo latestNetworkState = mNetworkStateWithTimingInformation.peekFirst();
            if ((latestNetworkState == null) || (!networkInfo.equals(latestNetworkState.getDetailedNetworkInfo()))) {
                mNetworkStateWithTimingInformation.addFirst(new DebugNetworkInfo(networkInfo, System.currentTimeMillis()));
                // ensure that we don't keep the full history of network events, we only keep a reasonably small queue of them.
                if (mNetworkStateWithTimingInformation.size() > MAX_NETWORK_STATES_TO_KEEP) {
                    // Drops the oldest entry, keeping the size at MAX_NETWORK_STATES_TO_KEEP.
                    mNetworkStateWithTimingInformation.pollLast();
                }
                notifyListenersLocked();
            }
        } finally {
            mLock.unlock(lockKey);
        }
    }

    /**
     * Removes queries that completed at least ten seconds ago, and any queries beyond the given maximum.
     */
    private void removeCompletedQueries(final int maxQueries) {
        mLock.checkLocked("RemoveCompletedQueries");

        // Iterates over a copy, so removing from mQueries inside the loop does not disturb the
        // iteration.
        final ImmutableSet<Map.Entry<Request<?>, Query>> queries = ImmutableSet.copyOf(mQueries.entrySet());
        int queriesConsidered = 0;
        for (final Map.Entry<Request<?>, Query> entry : queries.asList().reverse()) {
            final boolean isEntryComplete = entry.getValue().getStatus().isFinal();
            final long currentTimeMillis = System.currentTimeMillis();
            // A query is expired 10 seconds after its end time. One that finished at t=1000 is
            // removed by the first cleanup at or after t=11000. An unfinished query has end time 0
            // and counts as expired, but it is not complete, so it is not removed on this ground.
            final boolean isEntryExpired =
                    entry.getValue().mEndTimeMillis + TimeUnit.SECONDS.toMillis(10) <= currentTimeMillis;

            // Entries are kept newest first until maxQueries survivors have been counted. Every
            // entry after that is removed, so with more than 20 live queries the oldest ones are
            // dropped.
            if ((isEntryComplete && isEntryExpired) || queriesConsidered >= maxQueries) {
                mQueries.remove(entry.getKey());
            } else {
                queriesConsidered++;
            }
        }
    }

    /**
     * Used for internal testing only.
     */
    @OnlyForTesting
    public static void resetInstance() {
        // The holder field is volatile, so other threads see the replacement instance.
        SingletonHolder.sInstance = new MetricsDebugger();
    }

    /**
     * Adds a listener.
     */
    @SafeBeforeInitialization
    public void addListener(@Nonnull final DebugMetricsListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        mListenerProxy.addListener(listener);
    }

    /**
     * Call this method to fully initialize the MetricsDebugger. Must be called before other calls to
     * the MetricsDebugger.
     * @param shouldEnableMetrics If this is set to false, no metrics are collected & reported.
     */
    public void initialize(final boolean shouldEnableMetrics) {
        mInitLatch.start(30, TimeUnit.SECONDS);
        mShouldEnableMetrics = shouldEnableMetrics;
        if (mShouldEnableMetrics) {
            // Seeds the history with the current network, so it has an entry before any change
            // event arrives.
            mNetworkStateWithTimingInformation.addFirst(new DebugNetworkInfo(mNetworkConnectionManager.getNetworkInfo(), System.currentTimeMillis()));
            mNetworkConnectionManager.registerListener(new DebugConnectionChangeListener());
        }
        mInitLatch.complete();
    }

    @Override
    public void onExecutionCompleteEvent(@Nonnull final ExecutionCompleteEvent event, @Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();
        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnExecutionCompleteEvent");
        try {
            // Only a failed execution updates the query. Network time then comes from the whole
            // execution duration rather than from a single attempt. Other states only trigger
            // cleanup.
            if (event.getState() == ExecutionCompleteEvent.State.FAILURE) {
                Query query = mQueries.get(request);
                if (query == null) {
                    // ignore execution complete event if there is no parallel onExecutionStart called for the same request
                    return;
                }
                query.setStatus(Query.Status.FAILED_NETWORK);
                query.setNetworkTimeMillis(event.getExecutionDurationMillis());
            }
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onExecutionStart(@Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();

        if (!mShouldEnableMetrics) {
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnExecutionStart");
        try {
            final String description = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
            addQuery(request, description);
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onNetworkEvent(@Nonnull final NetworkEvent event, @Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();
        if (!mShouldEnableMetrics) {
            return;
        }

        final String url = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        // Events whose URL yields no API name are logged and dropped without taking the lock.
        if (url == null || url.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnNetworkEvent");
        try {
            switch (event.getState()) {
                case SUCCESS:
                    Query query = mQueries.get(request);
                    if (query != null) {
                        // A successful attempt only moves the query to awaiting parse. That status
                        // is not final, so no end time is recorded.
                        query.setStatus(Query.Status.PENDING_AWAITING_PARSE);
                        query.setNetworkTimeMillis(event.getAttemptDurationMillis());
                    }

                    break;
                case FAILURE:
                    query = mQueries.get(request);
                    if (query != null) {
                        // A failed attempt counts another try but leaves the status unchanged.
                        // FAILED_NETWORK is set only by onExecutionCompleteEvent.
                        query.incrementAttempt();
                    }

                    break;
                default:
                    break;
            }
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    @Override
    public void onResponseHandlerEvent(@Nonnull final ResponseHandlerEvent event, @Nonnull final Request<?> request) {
        mInitLatch.checkInitialized();
        if (!mShouldEnableMetrics) {
            return;
        }

        final String url = URL_SERVICE_NAME_PROVIDER.getApiShortName(request);
        if (url == null || url.isEmpty()) {
            DLog.warnf("Unable to parse api name for: %s", request.getUrl());
            return;
        }

        final ProfiledLock.Key lockKey = mLock.lock("OnResponseHandlerEvent");
        try {
            Query query = mQueries.get(request);
            if (query == null) {
                return;
            }

            // Any state other than SUCCESS is recorded as a parse failure.
            final Query.Status endStatus =
                    event.getState() == ResponseHandlerEvent.State.SUCCESS ?
                            Query.Status.SUCCEEDED :
                            Query.Status.FAILED_PARSE;
            query.setStatus(endStatus);
            query.setParseTimeMillis(event.getAttemptDurationMillis());
            // Both possible end statuses are final, so this always logs.
            if (query.getStatus().isFinal()) {
                DLog.logf("Query completed: %s", query);
            }
            cleanUpQueriesAndNotifyListeners();
        } finally {
            mLock.unlock(lockKey);
        }
    }

    /**
     * Removes a listener.
     */
    @SafeBeforeInitialization
    public void removeListener(@Nonnull final DebugMetricsListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        mListenerProxy.removeListener(listener);
    }

    /**
     * This class listens for network change events, so we can track them in the MetricsDebugger.
     */
    private class DebugConnectionChangeListener extends ConnectionChangeListener {

        @Override
        public void onConnectionChange(DetailedNetworkInfo oldNetworkInfo, DetailedNetworkInfo newNetworkInfo) {
            // Only the new network info is recorded. The old info is ignored.
            MetricsDebugger.this.onConnectionChange(newNetworkInfo);
        }
    }

    /**
     * Listener that is informed when debug metrics change.
     */
    public interface DebugMetricsListener {
        /**
         * @param queries The queries along with their debug metrics, in the order they were started.
         * @param networkInformation Some information about the recent networks, and when each was observed. Most recent first.
         */
        void onDebugMetricsChanged(@Nonnull ImmutableList<Query> queries,
                                   @Nonnull ImmutableList<DebugNetworkInfo> networkInformation);
    }

    /**
     * {@link SetListenerProxy} implementation for {@link DebugMetricsListener}.
     */
    private static class DebugMetricsListenerProxy extends SetListenerProxy<DebugMetricsListener> implements DebugMetricsListener {

        /** {@inheritDoc} */
        @Override
        public void onDebugMetricsChanged(
                @Nonnull final ImmutableList<Query> queries,
                @Nonnull final ImmutableList<DebugNetworkInfo> networkInfoWithTiming) {
            for (final DebugMetricsListener listener : getListeners()) {
                listener.onDebugMetricsChanged(queries, networkInfoWithTiming);
            }
        }
    }

    /**
     * Basic struct containing metric data.
     */
    @ThreadSafe
    public static class Query {

        /**
         * A high level status of the query.
         */
        public enum Status {
            /**
             * The query has started and is awaiting a network result.
             */
            PENDING_AWAITING_CALL(false),

            /**
             * The network call succeeded and the response is awaiting parsing.
             */
            PENDING_AWAITING_PARSE(false),

            /**
             * The query failed on the network.
             */
            FAILED_NETWORK(true),

            /**
             * The query failed while parsing the response.
             */
            FAILED_PARSE(true),

            /**
             * The query completed with success.
             */
            SUCCEEDED(true);

            /**
             * Setting a final status stamps the query's end time, and completed queries become
             * eligible for eviction.
             */
            private final boolean mIsFinal;

            Status(final boolean isFinal) {
                mIsFinal = isFinal;
            }

            /**
             * @return Whether this status represents a completed query.
             */
            public boolean isFinal() {
                return mIsFinal;
            }
        }

        private final String mDescription;
        private final long mStartTimeMillis;
        private long mEndTimeMillis;
        /**
         * Starts at 1 because the initial call counts as the first attempt. Each network FAILURE
         * adds one.
         */
        private int mAttempt = 1;
        private long mNetworkTimeMillis;
        private long mParseTimeMillis;
        private Status mStatus = Status.PENDING_AWAITING_CALL;

        /**
         * Creates a new query with the given description.
         */
        private Query(@Nonnull final String description) {
            mDescription = description;
            mStartTimeMillis = System.currentTimeMillis();
        }

        /**
         * An approximation of how many network attempts we have made for this query.
         */
        public int getAttempt() {
            return mAttempt;
        }

        /**
         * A free-form description of the query.
         */
        @Nonnull
        public String getDescription() {
            return mDescription;
        }

        /**
         * Whole query will get time between start and end.
         */
        public long getDurationMillis() {
            // Until a final status is set the end time is 0, so this returns the negated start
            // time.
            return mEndTimeMillis - mStartTimeMillis;
        }

        /**
         * @return The length of time spent on the network for this query.
         */
        public long getNetworkTimeMillis() {
            return mNetworkTimeMillis;
        }

        /**
         * @return The length of time spent parsing for this query.
         */
        public long getParseTimeMillis() {
            return mParseTimeMillis;
        }

        /**
         * What time this query was started.
         */
        public long getStartTimeMillis() {
            return mStartTimeMillis;
        }

        /**
         * The status of the query.
         */
        public Status getStatus() {
            return mStatus;
        }

        /**
         * Increment the count of attempts for this query.
         */
        public void incrementAttempt() {
            ++mAttempt;
        }

        /**
         * @param networkTimeMillis
         *     The length of time spent on the network for this query.
         */
        public void setNetworkTimeMillis(final long networkTimeMillis) {
            mNetworkTimeMillis = networkTimeMillis;
        }

        /**
         * @param parseTimeMillis
         *     The length of time spent parsing for this query.
         */
        public void setParseTimeMillis(final long parseTimeMillis) {
            mParseTimeMillis = parseTimeMillis;
        }

        /**
         * Sets the current query status.
         *
         * @param status
         *            A non-null status value.
         */
        public void setStatus(final Status status) {
            mStatus = status;
            if (mStatus.isFinal()) {
                // Each final status stamps the end time again, so a later final status moves it
                // forward.
                mEndTimeMillis = System.currentTimeMillis();
            }
        }

        /**
         * @return A string representation of this {@link Query}
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("status", getStatus())
                    .add("description", getDescription())
                    .add("attempt", getAttempt())
                    .add("duration (ms)", getDurationMillis())
                    .add("network time (ms)", getNetworkTimeMillis())
                    .add("parse time (ms)", getParseTimeMillis())
                    .toString();
        }
    }

    /**
     * Basic struct containing debug information for the network.
     */
    public static class DebugNetworkInfo {

        private final DetailedNetworkInfo mNetworkInfo;
        private final long mTimestamp;

        /**
         * DebugNetworkInfo constructor.
         *
         * @param detailedNetworkInfo the DetailedNetworkInfo.
         * @param timestamp the time this network info was captured.
         */
        DebugNetworkInfo(@Nonnull final DetailedNetworkInfo detailedNetworkInfo, @Nonnegative final long timestamp) {
            mNetworkInfo = Preconditions.checkNotNull(detailedNetworkInfo, "detailedNetworkInfo");
            mTimestamp = Preconditions2.checkNonNegative(timestamp, "timestamp");
        }

        /**
         * @return the detailed network information
         */
        @Nonnull
        public DetailedNetworkInfo getDetailedNetworkInfo() {
            return mNetworkInfo;
        }

        /**
         * @return the timestamp of this reading
         */
        @Nonnegative
        public long getTimestamp() {
            return mTimestamp;
        }
    }

    private static final class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, normally by the first getInstance call.
         * The field is volatile because resetInstance replaces it.
         */
        private static volatile MetricsDebugger sInstance = new MetricsDebugger();
    }
}
