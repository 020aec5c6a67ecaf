package com.amazon.avod.media.downloadservice;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides a basic interface to submit requests on the {@link DownloadService} and
 * block the current thread until the given request is completed.
 *
 */
public class BlockingDownloadAdapter implements DownloadListener {

    private final DownloadService mDownloadScheduler;

    private final Object mDownloadResultMonitor = new Object();

    private DownloadRequest mDownloadRequest = null;

    /**
     * Primary record of the result of the download operation. Note that
     * this is set and protected synchronously via setDownloadResult()
     * This is reset when a new download on this adapter is
     * initiated, and read by the thread that initiated the download.
     */
    private BlockingDownloadResult mDownloadResult = null;

    /**
     * Set by cancel() and never cleared, so after a cancel every later submit returns CANCELLED
     * without reaching the scheduler.
     */
    private boolean mIsCancelled = false;

    /**
     * Constructor for BlockingDownloadAdapter.
     */
    public BlockingDownloadAdapter(final DownloadService downloadScheduler) {
        Preconditions.checkNotNull(downloadScheduler);
        mDownloadScheduler = downloadScheduler;
    }

    /**
     * Set result of download operation in a thread safe manner.
     */
    private void setDownloadResult(final BlockingDownloadResult.ResultType resultType,
            final Exception exception,
            final DownloadStatistics statistics) {
        synchronized (mDownloadResultMonitor) {
            // Only the first result after a reset is kept. Later callbacks, such as a cancel
            // arriving after success, are dropped.
            if (mDownloadResult == null) {
                mDownloadResult = new BlockingDownloadResult(resultType, statistics, exception);
                // Wakes the thread blocked in submitRequestAndBlock.
                mDownloadResultMonitor.notifyAll();
            }
        }
    }

    public void cancel() {
        DownloadRequest requestToCancel = null;
        synchronized (mDownloadResultMonitor) {
            mIsCancelled = true;
            requestToCancel = mDownloadRequest;
        }

        // The scheduler is called outside the monitor. If nothing has been submitted yet, only the
        // flag is set, and the next submit sees it.
        if (requestToCancel != null) {
            DLog.devf("Attempting to cancel request for %s", requestToCancel.getUrl());
            mDownloadScheduler.cancelDownloadRequest(requestToCancel);
        }
    }

    /**
     * Called when the request is cancelled.
     *
     * @param request The context object for the request.
     */
    @Override
    public void onCancel(final DownloadRequest request) {
        setDownloadResult(BlockingDownloadResult.ResultType.CANCELLED, null, null);
    }

    @Override
    public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics result,
                                   final long contentLength) {
    }

    @Override
    public void onFailure(final DownloadRequest request, final Exception exception,
                          final DownloadStatistics result) {
        setDownloadResult(BlockingDownloadResult.ResultType.FAILURE, exception, result);
    }
    
    @Override
    public void onSuccess(final DownloadRequest request, final DownloadStatistics result) {
        setDownloadResult(BlockingDownloadResult.ResultType.SUCCESS, null, result);
    }

    /**
     * Submit request to underlying downloader and block current thread until
     * request has been either a) completed, b) failed, or c) canceled.
     *
     * @param request must be non null
     * @param shouldSubmitAsync whether or not to submit the request asynchronously
     *
     * @return result of the operation with statistics or exception if the call failed.
     */
    @Nonnull
    public BlockingDownloadResult submitRequestAndBlock(@Nonnull final DownloadRequest request,
                                                        final boolean shouldSubmitAsync) {
        boolean isInterrupted = false;
        final BlockingDownloadResult downloadResult;
        synchronized (mDownloadResultMonitor) {
            // Clears the previous result so the wait below ends only on a result for this
            // submission.
            mDownloadResult = null;
            if (mIsCancelled) {
                setDownloadResult(BlockingDownloadResult.ResultType.CANCELLED, null, null);
            } else {
                DLog.devf("Submitting request for %s", request.getUrl());
                // The monitor is held from here until wait() releases it. Callbacks on other
                // threads and cancel() block until then. A callback on this same thread re-enters,
                // since Java monitors are reentrant, and the loop then skips waiting.
                mDownloadScheduler.submitDownloadRequest(request, shouldSubmitAsync);
                // Set before wait() releases the monitor, so a cancel() that gets the lock always
                // finds this request.
                mDownloadRequest = request;
                // Loops to absorb spurious wakeups. Any of the three callbacks ends it, whichever
                // request it reports.
                while (mDownloadResult == null) {
                    try {
                        mDownloadResultMonitor.wait();
                    } catch (final InterruptedException e) {
                        DLog.warnf("Downloader was interrupted - probably shutting down");
                        // Turns an interrupt into a FAILURE result carrying the
                        // InterruptedException, which ends the loop.
                        setDownloadResult(BlockingDownloadResult.ResultType.FAILURE, e, null);
                        isInterrupted = true;
                    }
                }
            }
            downloadResult = mDownloadResult;
        }

        // As in cancel(), the scheduler is called outside the monitor, and the interrupt flag is
        // restored for the caller.
        if (isInterrupted) {
            mDownloadScheduler.cancelDownloadRequest(request);
            Thread.currentThread().interrupt();
        }
        return downloadResult;
    }

    public static class BlockingDownloadResult {

        private final DownloadStatistics mStatistics;
        private final Exception mException;
        private final ResultType mType;

        public BlockingDownloadResult(final ResultType type,
                                             final DownloadStatistics statistics,
                                             final Exception exception) {
            mType = type;
            mStatistics = statistics;
            mException = exception;
        }

        public Exception getException() {
            // Throws IllegalStateException for SUCCESS and CANCELLED results.
            Preconditions.checkState(isFailure(), "can only get exception of failed operation!");
            return mException;
        }

        @Nullable
        public DownloadStatistics getStatistics() {
            return mStatistics;
        }

        public ResultType getType() {
            return mType;
        }

        public boolean isFailure() {
            return mType == ResultType.FAILURE;
        }

        public boolean isSuccess() {
            return mType == ResultType.SUCCESS;
        }

        public static enum ResultType {
            SUCCESS, FAILURE, CANCELLED
        }
    }

}
