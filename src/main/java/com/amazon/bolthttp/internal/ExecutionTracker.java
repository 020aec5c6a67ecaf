/*
 * Measures how long a call took, from start() to the delivered response, and reports the result to
 * the request's event listeners.
 */
package com.amazon.bolthttp.internal;

import android.os.SystemClock;

import com.amazon.bolthttp.EventListener;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Tracks the execution of an API method and notifies registered {@link EventListener}s when a response has been
 * received.
 */
@ThreadSafe
public class ExecutionTracker {
  private final long mStartTime;

  private ExecutionTracker() {
    // elapsedRealtime is monotonic, so wall-clock changes do not affect the measured duration.
    mStartTime = SystemClock.elapsedRealtime();
  }

  @Nonnull
  public static ExecutionTracker start() {
    return new ExecutionTracker();
  }

  /**
   * Notifies any listeners which are registered in the given Response's Request.
   */
  public void notifyOnCompletion(@Nonnull Response<?> response) {
    Request<?> request = Preconditions.checkNotNull(response, "response").getRequest();
    List<EventListener> listeners = request.getEventListeners();
    if (listeners.isEmpty()) {
      return;
    }

    // A response carrying an exception counts as FAILURE; otherwise it counts as SUCCESS.
    EventListener.ExecutionCompleteEvent.State state =
          response.hasException()
        ? EventListener.ExecutionCompleteEvent.State.FAILURE
        : EventListener.ExecutionCompleteEvent.State.SUCCESS;

    // The duration is in milliseconds since creation: a tracker started at 1000 and completed at
    // 1350 reports 350. Every listener receives this one event object, in list order, on the
    // calling thread.
    EventListener.ExecutionCompleteEvent event = new EventListener.ExecutionCompleteEvent(state,
            SystemClock.elapsedRealtime() - mStartTime,
            response.getException(),
            response.getDownloadStatistics());

    for (EventListener listener : listeners) {
      listener.onExecutionCompleteEvent(event, request);
    }
  }
}
