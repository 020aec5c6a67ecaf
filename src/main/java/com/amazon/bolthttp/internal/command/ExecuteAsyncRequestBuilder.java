/*
 * Builds a request off the command thread, on the executor its builder supplies, then feeds the
 * built request back into the command pipeline through CheckDuplicateRequests with the same
 * response handler. execute only submits the inner runnable. The runnable builds, times and logs
 * the request, then dispatches. The executor is read once, in the constructor, so getExecutor must
 * already return non-null when the command is created.
 */
package com.amazon.bolthttp.internal.command;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.Affinity;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.OverlordSharedState;
import com.amazon.bolthttp.internal.ResponseHandler;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;

/**
 * This is a wrapper around the callback method from {@link Request.AsyncBuilder}.
 *
 * @param <T> Request/Response type.
 */
public final class ExecuteAsyncRequestBuilder<T> extends Command<Affinity.OverlordAffinity, OverlordSharedState> {

    private final Request.AsyncBuilder<T> mRequestBuilder;
    private final ResponseHandler<T> mResponseHandler;
    private final Executor mExecutor;

    public ExecuteAsyncRequestBuilder(
            @Nonnull final Request.AsyncBuilder<T> requestBuilder,
            @Nonnull final ResponseHandler<T> responseHandler) {

        super(Affinity.OverlordAffinity.class);
        mRequestBuilder = Preconditions.checkNotNull(requestBuilder, "requestBuilder");
        mResponseHandler = Preconditions.checkNotNull(responseHandler, "responseHandler");
        // The executor is captured here and reused by execute, so a null executor fails
        // construction with NullPointerException instead of failing later on the overlord thread.
        mExecutor = mRequestBuilder.getExecutor();
        Preconditions.checkNotNull(mExecutor, "%s.getExecutor() == null", mRequestBuilder.getClass().getSimpleName());
    }

    @Override
    protected void execute() {
        // Returns as soon as the runnable is submitted. buildAsync and the follow-up dispatch both
        // run on the builder's executor, not on the overlord thread.
        mExecutor.execute(new AsyncRequestBuilderRunnable());
    }

    @Override
    public String getTraceName() {
        return String.format("%s:%s", this.getClass().getSimpleName(), mRequestBuilder);
    }

    @Override
    public String toString() {
        return String.format("Command[class=%s, requestBuilder=%s]", this.getClass().getSimpleName(), mRequestBuilder);
    }

    /**
     * Builds the {@link Request} and dispatches it to a {@link CheckDuplicateRequests} command.
     */
    private class AsyncRequestBuilderRunnable implements Runnable {


        @Override
        public void run() {
            final long startTime = TimeUtils.getTimeMillis();

            // This runs on the provided executor.
            final Request<T> request = mRequestBuilder.buildAsync();
            // A null build throws here, on the executor thread, before the dispatch below, so no
            // CheckDuplicateRequests command is created for it.
            Preconditions.checkNotNull(request, "%s.buildAsync() == null", mRequestBuilder.getClass().getSimpleName());

            final long elapsedTime = TimeUtils.getTimeMillis() - startTime;
            final Logger.Type logType;
            // The threshold is inclusive. A 300ms build logs at INFO, 250ms also logs at INFO, and
            // 120ms logs at DEBUG.
            if (elapsedTime >= 250L) {
                logType = Logger.Type.INFO;
            } else {
                logType = Logger.Type.DEBUG;
            }
            getLogger().log(logType, "ExecuteAsyncRequestBuilder: (%sms) Asynchronously built %s", elapsedTime, request);

            // The original response handler travels with the built request, so the duplicate check
            // can register it in the shared multimap under that request.
            dispatch(new CheckDuplicateRequests<>(request, mResponseHandler));
        }
    }
}
