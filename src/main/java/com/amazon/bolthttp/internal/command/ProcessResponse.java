/*
 * Runs the request's response handler on a received HttpResponse as a CPU-affinity command and
 * decides what happens next. On success it reports a SUCCESS ResponseHandlerEvent and dispatches
 * the success callback with the converted data and the download statistics. On a checked exception
 * it records the failure in the RequestContext, logs it and reports a FAILURE event. It then asks
 * the strategy's retry policy whether to dispatch a new FetchFromServer or to dispatch the failure
 * callback with the exception the policy returns. Attempt counts and elapsed times come from the
 * RequestContext held by the StrategyHelper.
 */
package com.amazon.bolthttp.internal.command;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.HttpResponse;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.RequestStrategy;
import com.amazon.bolthttp.internal.Affinity;
import com.amazon.bolthttp.internal.CPUSharedState;
import com.amazon.bolthttp.internal.Command;
import com.amazon.bolthttp.internal.Logger;
import com.amazon.bolthttp.internal.util.StrategyHelper;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.amazon.bolthttp.policy.RequestContext;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs Response Handler on the raw bytes from the server to convert to the customer response
 * type then dispatches InvokeCallback.onSuccess or InvokeCallback.onFailure
 *
 * If a retry is requested by the retry policy then FetchFromServer is dispatched
 */
final class ProcessResponse<T> extends Command<Affinity.CPUAffinity, CPUSharedState> {

  private final Request<T> mRequest;
  private final StrategyHelper<T> mStrategyHelper;
  private final RequestContext mRequestContext;
  private final RequestStrategy mRequestStrategy;
  private final HttpResponse<T> mHttpResponse;
  @Nonnull
  private final DownloadStatistics mDownloadStatistics;

  /**
   * Creates a ProcessResponse
   * @param request the request
   * @param helper the StrategyHelper
   * @param httpResponse the HttpResponse
   * @param downloadStatistics the DownloadStatistics
   */
  ProcessResponse(@Nonnull final Request<T> request, @Nonnull final StrategyHelper<T> helper,
                  @Nonnull final HttpResponse<T> httpResponse,
                  @Nonnull final DownloadStatistics downloadStatistics) {
    super(Affinity.CPUAffinity.class);
    mRequest = Preconditions.checkNotNull(request, "request");
    mStrategyHelper = Preconditions.checkNotNull(helper, "strategyHelper");
    // The context and strategy are read from the helper once. The retry path passes this same
    // helper on, so the context keeps counting attempts across retries.
    mRequestContext = mStrategyHelper.getRequestContext();
    mRequestStrategy = mStrategyHelper.getRequestStrategy();
    mHttpResponse = Preconditions.checkNotNull(httpResponse, "httpResponse");
    mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
  }

  /**
   * Checks for listeners first so that no event is built when nobody is listening. Every listener
   * receives the same event object.
   */
  private void reportEvent(@Nonnull final EventListener.ResponseHandlerEvent.State state,
                           final int attemptNumber,
                           final long duration,
                           @Nullable final Exception exception) {
    if (!mRequest.getEventListeners().isEmpty()) {
      final EventListener.ResponseHandlerEvent event =
          new EventListener.ResponseHandlerEvent(Preconditions.checkNotNull(state, "state"),
                                                 attemptNumber,
                                                 duration,
                                                 exception);
      for (final EventListener listener : mRequest.getEventListeners()) {
        listener.onResponseHandlerEvent(event, mRequest);
      }
    }
  }

  @Override
  protected void execute() {
    final HttpResponse.Handler<T> responseHandler = mRequest.getResponseHandler();
    // The time is taken just before process() is called, so the reported duration covers only the
    // handler's own work.
    final long responseHandlerStartTimeMillis = TimeUtils.getTimeMillis();
    try {
      final T data = responseHandler.process(mHttpResponse);
      reportEvent(EventListener.ResponseHandlerEvent.State.SUCCESS,
                  mRequestContext.getAttemptCount(),
                  TimeUtils.getTimeMillis() - responseHandlerStartTimeMillis,
                  null);
      // The SUCCESS event is reported before the callback is dispatched, so listeners see handler
      // timing before the result is delivered.
      dispatch(InvokeCallback.onSuccess(mRequest, data, mDownloadStatistics));
    } catch (final Exception e) {
      // Unchecked exceptions leave execute() unchanged. Nothing is recorded in the context, no
      // event is reported, and no retry or failure callback is dispatched here.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }

      // The failure is recorded before logging and the retry decision. This way the attempt count
      // that is logged and reported, and the state shouldRetry examines, already include this
      // failure.
      mRequestContext.onAttemptFailure(e);
      getLogger().log(Logger.Type.WARN,
                      "ProcessResponse: (%sms, #%s) Caught exception %s for %s",
                      mRequestContext.getTotalElapsedTime(),
                      mRequestContext.getAttemptCount(),
                      e,
                      mRequest.toSimpleString());
      reportEvent(EventListener.ResponseHandlerEvent.State.FAILURE,
                  mRequestContext.getAttemptCount(),
                  TimeUtils.getTimeMillis() - responseHandlerStartTimeMillis,
                  e);

      // The policy decides from the accumulated RequestContext. A retry sends the request back to
      // the server rather than running the handler again on the same response.
      if (mRequestStrategy.getRetryPolicy().shouldRetry(mRequestContext)) {
        getLogger().log(Logger.Type.INFO, "ProcessResponse: Retrying request %s", mRequest.toSimpleString());
        dispatch(new FetchFromServer<>(mRequest, mStrategyHelper));
      } else {
        final Exception returnedException = mRequestStrategy.getRetryPolicy().getReturnedException(mRequestContext);
        // If the policy returns null, the command stops with a NullPointerException and no failure
        // callback is dispatched.
        Preconditions.checkNotNull(returnedException, "RetryPolicy.getReturnedException() == null");
        getLogger().log(Logger.Type.WARN,
                        "ProcessResponse: (%sms, #%s) Aborting request due to %s for %s",
                        mRequestContext.getTotalElapsedTime(),
                        mRequestContext.getAttemptCount(),
                        returnedException,
                        mRequest);
        // RESPONSE_HANDLER marks response conversion as the stage that failed, and the download
        // statistics are passed along with the error.
        dispatch(InvokeCallback.onFailure(mRequest, BoltException.Component.RESPONSE_HANDLER, returnedException,
                                          mDownloadStatistics));
      }
    }
  }

  @Override
  public String getTraceName() {
    return String.format("%s:%s", this.getClass().getSimpleName(), mRequest.getUrl().getPath());
  }

  @Override
  public String toString() {
    return String.format("Command[class=%s, %s]", this.getClass().getSimpleName(), mRequest.toSimpleString());
  }
}
