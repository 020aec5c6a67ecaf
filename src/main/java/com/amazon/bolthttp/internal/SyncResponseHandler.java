/*
 * Lets a thread block until a response arrives. handleResponse stores the response, reports it to
 * the tracker and opens a one-shot latch that awaitResponse waits on.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;

public final class SyncResponseHandler<T> implements ResponseHandler<T> {
  private final CountDownLatch mLatch;
  private final ExecutionTracker mTracker;
  private volatile Response<T> mResponse;

  /**
   * Creates a SyncResponseHandler, which unblocks {@link #awaitResponse()} when the handleResponse method
   * is invoked.
   */
  public SyncResponseHandler(@Nonnull ExecutionTracker tracker) {
    mTracker = Preconditions.checkNotNull(tracker, "tracker");
    mLatch = new CountDownLatch(1);
  }

  private static void awaitUninterrupted(@Nonnull CountDownLatch latch) {
    boolean interrupted = false;
    try {
      while (true) {
        try {
          latch.await();
          return;
        } catch (InterruptedException e) {
          interrupted = true;
        }
      }
    } finally {
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
    }
  }

  @Nonnull
  public Response<T> awaitResponse() {
    awaitUninterrupted(mLatch);
    return mResponse;
  }

  @Override
  public void handleResponse(@Nonnull Response<T> response) {
    // The response is stored before countDown so the woken waiter reads it, and listeners finish
    // before the waiter is released.
    mResponse = Preconditions.checkNotNull(response, "response");
    mTracker.notifyOnCompletion(response);
    mLatch.countDown();
  }
}
