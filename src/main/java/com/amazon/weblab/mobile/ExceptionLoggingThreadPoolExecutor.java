package com.amazon.weblab.mobile;

import android.util.Log;

import com.amazon.weblab.mobile.metrics.MobileWeblabMetricTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor} subclass that logs exceptions thrown by submitted
 * tasks.
 * <p>
 * <b>NOTE:</b> If you do not wish to log exceptions thrown by submitted tasks, instantiate and use
 * {@link java.util.concurrent.ThreadPoolExecutor ThreadPoolExecutor} directly <b>instead of</b> this class.
 */
class ExceptionLoggingThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * Tag for the Log.e call in afterExecute.
     */
    private static final String TAG = ExceptionLoggingThreadPoolExecutor.class.getSimpleName();
    /**
     * This is passed as the client ID of every executor error metric this pool logs.
     */
    private final String mClientId;

    /**
     * {@inheritDoc}
     *
     * @param clientId
     *            The client ID to use for logging metrics
     */
    public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
                                              final int maximumPoolSize,
                                              final long keepAliveTime,
                                              final TimeUnit unit,
                                              final BlockingQueue<Runnable> workQueue,
                                              final String clientId) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        mClientId = clientId;
    }

    /**
     * {@inheritDoc}
     *
     * @param clientId
     *            The client ID to use for logging metrics
     */
    public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
                                              final int maximumPoolSize,
                                              final long keepAliveTime,
                                              final TimeUnit unit,
                                              final BlockingQueue<Runnable> workQueue,
                                              final RejectedExecutionHandler handler,
                                              final String clientId) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
        mClientId = clientId;
    }

    /**
     * {@inheritDoc}
     *
     * @param clientId
     *            The client ID to use for logging metrics
     */
    public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
                                              final int maximumPoolSize,
                                              final long keepAliveTime,
                                              final TimeUnit unit,
                                              final BlockingQueue<Runnable> workQueue,
                                              final ThreadFactory threadFactory,
                                              final String clientId) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        mClientId = clientId;
    }

    /**
     * {@inheritDoc}
     *
     * @param clientId
     *            The client ID to use for logging metrics
     */
    public ExceptionLoggingThreadPoolExecutor(final int corePoolSize,
                                              final int maximumPoolSize,
                                              final long keepAliveTime,
                                              final TimeUnit unit,
                                              final BlockingQueue<Runnable> workQueue,
                                              final ThreadFactory threadFactory,
                                              final RejectedExecutionHandler handler,
                                              final String clientId) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
        mClientId = clientId;
    }

    /**
     * {@inheritDoc} Logs exceptions thrown by the task that was just executed and any exceptions during execution of
     * the task itself.
     *
     * @see ThreadPoolExecutor#afterExecute(Runnable, Throwable)
     */
    @Override
    protected void afterExecute(final Runnable r, Throwable t) {
        // Message of the exception to log, if any
        String logMessage = null;

        // A non-null t is an exception that escaped the task itself, as happens with a plain
        // Runnable passed to execute(). Tasks passed to submit() are wrapped in a Future that
        // keeps the exception, so t is null for them and the Future has to be inspected.
        if (t != null) {
            logMessage = t.getMessage();
        } else if (r instanceof Future<?>) {
            // Try to determine if an exception occurred during execution of the task
            final Future<?> submittedFuture = (Future<?>) r;
            // get() is called only on a finished Future, so it returns at once and never blocks
            // this worker thread. Cancelled tasks are skipped rather than reported.
            if (submittedFuture.isDone() && !submittedFuture.isCancelled()) {
                try {
                    submittedFuture.get();
                } catch (CancellationException ce) {
                    t = ce;
                    logMessage = t.getMessage();
                } catch (InterruptedException ie) {
                    // Ignore/cancel just as in basic ThreadPoolExecutor implementation
                    Thread.currentThread().interrupt();
                } catch (ExecutionException ee) {
                    // Only unchecked causes are reported. A checked exception thrown from a
                    // Callable, such as MobileWeblabException, leaves logMessage null and is not
                    // logged here.
                    t = ee.getCause();
                    if (t instanceof RuntimeException || t instanceof Error) {
                        logMessage = t.getMessage();
                    }
                }
            }
        }
        // An exception whose getMessage() is null also leaves logMessage null, so it is neither
        // logged nor counted.
        if (logMessage != null) {
            // For example, "IllegalStateException message: boom". The same text goes to logcat and
            // to the error metric.
            String msg = t.getClass().getSimpleName() + " message: " + logMessage;
            Log.e(TAG, msg);
            MobileWeblabMetricTask.logErrorMetric(MobileWeblabMetricNames.WEBLAB_EXECUTOR_EXCEPTION,
                                                  (t.getClass().getSimpleName() + " message: " + logMessage),
                                                  mClientId);
        }
    }
}
