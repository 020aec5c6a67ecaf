package com.amazon.avod.session;

import android.content.Context;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.session.perf.SessionTags;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.client.metrics.common.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.client.metrics.common.Priority;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reads the DCM-populated sessionId from {@link com.amazon.client.metrics.common.MetricsFactory}.
 */
@ThreadSafe
public class DcmSessionRetriever implements SessionRetriever {
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private volatile MetricsFactory mMetricsFactory = null;
    private final SessionConfigSupplier mConfigSupplier;
    
    /**
     * Constructs a {@link DcmSessionRetriever} instance using the default session config supplier.
     */
    public DcmSessionRetriever() {
        this(SessionConfigSupplier.getInstance());
    }

    /**
     * Constructs a {@link DcmSessionRetriever} instance with specified configuration supplier.
     * Provided for testing purposes only.
     */
    @VisibleForTesting
    DcmSessionRetriever(@Nonnull final SessionConfigSupplier configSupplier) {
        mConfigSupplier = Preconditions.checkNotNull(configSupplier);
    }

    /**
     * @return retrieves the session-id from the metrics factory.
     */
    @Nullable
    private String readCurrentSessionId() {
        rebindServiceHack();
        // An empty session id counts as missing, so the retry loop keeps waiting instead of
        // returning "".
        return Strings.emptyToNull(mMetricsFactory.getSessionID());
    }

    /**
     * Records a dummy metric event on the metrics factory so that its session-id
     * is updated as soon as possible.
     */
    private void rebindServiceHack() {
        // Recording a throwaway event prompts the factory to refresh its session id. The event's
        // contents are never read.
        final MetricEvent event = mMetricsFactory.createMetricEvent("ATVAndroid", "ForceUpdateHack");
        event.incrementCounter("FakeCounter", 1.0);
        mMetricsFactory.record(event, Priority.NORMAL);
    }

    @Override
    public void initialize(@Nonnull final Context context) {
        // This must complete before retrieveSessionId, which checks the latch first.
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        this.mMetricsFactory = Preconditions.checkNotNull(AndroidMetricsFactoryImpl.getInstance(context));
        // Prompting a refresh here gives the session id time to populate before the first
        // retrieval.
        rebindServiceHack();
        mInitializationLatch.complete();
    }
    
    /**
     * Retrieves the DCM-populated sessionId from {@link MetricsFactory}. Retries for a period of time.
     * @return non-{@code null} sessionId, populated by DCM and retrieved from metrics factory.
     * @throws InterruptedException If the current thread was interrupted while waiting for sessionId 
     * retrieval to complete.
     * @throws ExecutionException If retrieval wasn't successful.
     */
    @Override
    public String retrieveSessionId() throws InterruptedException, ExecutionException {
        mInitializationLatch.checkInitialized();

        Profiler.trigger(SessionTags.RETRIEVER_TYPE_DCM);
        final SessionConfig config = mConfigSupplier.getServerConfig();
        DLog.devf("Using config %s", config);
        
        final Stopwatch stopwatch = Stopwatch.createStarted(Tickers.androidTicker());
        
        try {
            // The first read happens without sleeping, so an id that is already present returns
            // immediately.
            String sessionId = readCurrentSessionId();
            // The timeout is checked before each sleep, so the total wait can exceed it by up to
            // one interval plus a read. With the defaults of 2000 ms and 100 ms, there are at most
            // about 20 retries.
            while (sessionId == null 
                    && stopwatch.elapsed(TimeUnit.MILLISECONDS) < config.getDcmRetrievalTimeoutMillis()) {
                // An interrupt during the sleep propagates to the caller, and the finally block
                // still stops the stopwatch.
                Thread.sleep(config.getDcmRetryIntervalMillis());
                sessionId = readCurrentSessionId();
            }
            
            if (sessionId != null) {
                DLog.devf("Retrieved sessionId after %dms.",
                        stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } else {
                // The TimeoutException cause lets callers tell a timeout apart from other
                // failures.
                throw new ExecutionException(String.format(Locale.US, "Timed out after %dms",
                        stopwatch.elapsed(TimeUnit.MILLISECONDS)), new TimeoutException());
            }
            
            return sessionId;
        } finally {
            stopwatch.stop();
        }
    }
}
