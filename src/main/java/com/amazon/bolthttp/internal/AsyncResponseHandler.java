/*
 * Delivers a finished response in two steps: it reports the response to the ExecutionTracker on
 * the calling thread, then, if a callback was supplied, posts the callback to a Handler or
 * Executor fixed at construction. Each constructor sets at most one of the two. Each constructor
 * also rejects a non-null callback that has nowhere to run.
 */
package com.amazon.bolthttp.internal;

import android.os.Handler;
import android.os.Looper;

import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Offloads a callback to a given Executor, Handler, or the current looper thread.
 */
public final class AsyncResponseHandler<T> implements ResponseHandler<T> {
  private final Response.Callback<T> mCallback;
  private final ExecutionTracker mTracker;
  private final Executor mExecutor;
  private final Handler mHandler;

  public AsyncResponseHandler(@Nonnull ExecutionTracker tracker) {
    mTracker =  Preconditions.checkNotNull(tracker, "tracker");
    mCallback = null;
    mHandler = null;
    mExecutor = null;
  }

  public AsyncResponseHandler(@Nonnull ExecutionTracker tracker, @Nullable Response.Callback<T> callback) {
    // The looper belongs to the thread calling the constructor, so the callback later runs back on
    // that thread. A Handler is still created when the callback is null but a looper exists.
    Looper looper = Looper.myLooper();
    Preconditions.checkState(callback == null || looper != null,
            "execute invoked on non-looper thread");
    mTracker = Preconditions.checkNotNull(tracker, "tracker");
    mCallback = callback;
    mHandler = looper != null ? new Handler(looper) : null;
    mExecutor = null;
  }

  public AsyncResponseHandler(@Nonnull ExecutionTracker tracker, @Nullable Response.Callback<T> callback,
                              @Nullable Handler handler) {
    Preconditions.checkState(callback == null || handler != null, "callback non-null but handler is null");
    mTracker = Preconditions.checkNotNull(tracker, "tracker");
    mCallback = callback;
    mHandler = handler;
    mExecutor = null;
  }

  public AsyncResponseHandler(@Nonnull ExecutionTracker tracker, @Nullable Response.Callback<T> callback,
                              @Nullable Executor executor) {
    Preconditions.checkState(callback == null || executor != null, "callback non-null but executor is null");
    mTracker = Preconditions.checkNotNull(tracker, "tracker");
    mCallback = callback;
    mHandler = null;
    mExecutor = executor;
  }

  @Override
  public void handleResponse(@Nonnull Response<T> response) {
    Preconditions.checkNotNull(response, "response");
    // Listeners are notified before the callback is queued, so they fire even when there is no
    // callback. They run on the thread delivering the response, not on the callback's thread.
    mTracker.notifyOnCompletion(response);
    if (mCallback != null) {
      InvokeCallback runnable = new InvokeCallback(response);
      if (mHandler != null) {
        mHandler.post(runnable);
      }
      else if (mExecutor != null) {
        mExecutor.execute(runnable);
      }
      else {
        throw new IllegalStateException("callback is nonnull, but looper and executor are null");
      }
    }
  }

  /**
   * Holds the response so the callback can run later on the Handler's or Executor's thread.
   */
  private class InvokeCallback implements Runnable {
    private final Response<T> mResponse;

    private InvokeCallback(Response<T> response) {
      mResponse = response;
    }

    @Override
    public void run() {
      if (mCallback != null) {
        mCallback.onResponse(mResponse);
      }
    }
  }
}
