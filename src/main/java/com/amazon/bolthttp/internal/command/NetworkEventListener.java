/*
 * Turns okhttp's per-call network callbacks into NetworkConnectionEvents for the listeners
 * registered on a Request. The Factory gives okhttp a new NetworkEventListener for each call,
 * carrying the request and the time the call started. The start callbacks (dnsStart, connectStart,
 * requestHeadersStart) only record the current time in a field. The matching end callbacks check
 * that this time was set and report the elapsed milliseconds. The response first-byte and
 * last-byte events are measured from the call start time instead, so they cover the whole call
 * rather than one phase.
 */
package com.amazon.bolthttp.internal.command;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.google.common.base.Preconditions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

/**
 * Receives events from okhttp and reports them to the associated Request's EventListener (if any exist).
 */
public class NetworkEventListener extends EventListener {

  /**
   * Factory used to create a NetworkEventListener for a request.
   */
  public static class Factory implements EventListener.Factory {

    @Nonnull
    private final Request mRequest;

    /**
     * Every listener this factory creates gets the same value, so all of them measure response
     * timings from the same instant.
     */
    @Nonnegative
    private final long mCallStartMillis;

    /**
     * Constructs a Factory for a given request
     * @param request the request
     * @param callStartMillis the time the call started
     */
    public Factory(@Nonnull final Request request, @Nonnegative final long callStartMillis) {
      mRequest = request;
      mCallStartMillis = callStartMillis;
    }

    @Override
    public EventListener create(final Call call) {
      // The Call argument is not used; the new listener is tied to the request this factory was
      // built with.
      return new NetworkEventListener(mRequest, mCallStartMillis);
    }
  }


  @Nonnull
  private final Request mRequest;

  @Nonnegative
  private final long mCallStartMillis;

  /**
   * The value -1 means the matching start callback has not run yet; the end callback refuses to
   * report while the field is still negative.
   */
  private long mDnsStartTimeMillis = -1;

  private long mConnectionStartTimeMillis = -1;

  private long mRequestStartStartTimeMillis = -1;

  /**
   * Private constructor.
   * @param request the request
   * @param callStartMillis the time the call started
   */
  private NetworkEventListener(@Nonnull final Request request, @Nonnegative final long callStartMillis) {
    mRequest = Preconditions.checkNotNull(request, "request");
    mCallStartMillis = callStartMillis;
  }

  /**
   * Builds one event and hands that same object to each listener in list order. When there are no
   * listeners, no event is created.
   */
  private void reportEvent(@Nonnull final com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State state,
                           @Nonnegative final long delta) {
    final List<com.amazon.bolthttp.EventListener> eventListeners = mRequest.getEventListeners();
    if (!eventListeners.isEmpty()) {
      final com.amazon.bolthttp.EventListener.NetworkConnectionEvent event =
          new com.amazon.bolthttp.EventListener.NetworkConnectionEvent(state, delta);
      for (final com.amazon.bolthttp.EventListener listener : eventListeners) {
        listener.onNetworkConnectionEvent(event, mRequest);
      }
    }
  }

  /**
   * Call start and end report nothing, because call-level timing comes from mCallStartMillis.
   */
  @Override
  public void callStart(final Call call) {

  }

  @Override
  public void callEnd(final Call call) {

  }

  @Override
  public void connectEnd(@Nonnull final Call call,
                         @Nonnull final InetSocketAddress inetSocketAddress,
                         @Nonnull final Proxy proxy,
                         @Nullable final Protocol protocol) {
    // Throws IllegalStateException if connectStart never ran on this listener. For example,
    // connectStart at 1000 ms and connectEnd at 1250 ms reports 250 ms.
    Preconditions.checkState(mConnectionStartTimeMillis >= 0, "mConnectionStartTimeMillis < 0");
    reportEvent(com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State.CONNECTION_SETUP_ONLY,
                TimeUtils.getTimeMillis() - mConnectionStartTimeMillis);
  }

  @Override
  public void connectStart(@Nonnull final Call call,
                           @Nonnull final InetSocketAddress inetSocketAddress,
                           @Nonnull final Proxy proxy) {
    // Each connectStart overwrites the previous value, so connectEnd measures from the most recent
    // connect attempt.
    mConnectionStartTimeMillis = TimeUtils.getTimeMillis();
  }

  @Override
  public void dnsEnd(@Nonnull final Call call,
                     @Nonnull final String s,
                     @Nonnull final List<InetAddress> list) {
    // Throws IllegalStateException if dnsEnd arrives without an earlier dnsStart.
    Preconditions.checkState(mDnsStartTimeMillis >= 0, "mDnsStartTimeMillis < 0");
    reportEvent(com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State.DNS_LOOKUP_ONLY,
                TimeUtils.getTimeMillis() - mDnsStartTimeMillis);
  }

  @Override
  public void dnsStart(@Nonnull final Call call,
                       @Nonnull final String s) {
    mDnsStartTimeMillis = TimeUtils.getTimeMillis();
  }

  @Override
  public void requestBodyEnd(@Nonnull final Call call,
                             final long l) {
    // The timer starts when the headers start, so the reported send time covers the headers and
    // the body together.
    Preconditions.checkState(mRequestStartStartTimeMillis >= 0, "mRequestStartStartTimeMillis < 0");
    reportEvent(com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State.REQUEST_SEND_ONLY,
                TimeUtils.getTimeMillis() - mRequestStartStartTimeMillis);
  }

  @Override
  public void requestHeadersStart(@Nonnull final Call call) {
    mRequestStartStartTimeMillis = TimeUtils.getTimeMillis();
  }

  @Override
  public void responseBodyEnd(@Nonnull final Call call,
                              final long l) {
    // Measured from the call start: a call that started at 5000 ms and received its last body byte
    // at 5800 ms reports 800 ms.
    reportEvent(com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State.RESPONSE_LAST_BYTE,
                TimeUtils.getTimeMillis() - mCallStartMillis);
  }

  @Override
  public void responseHeadersStart(@Nonnull final Call call) {
    // Also measured from the call start, so this value is never larger than the last-byte value
    // for the same call and clock.
    reportEvent(com.amazon.bolthttp.EventListener.NetworkConnectionEvent.State.RESPONSE_FIRST_BYTE,
                TimeUtils.getTimeMillis() - mCallStartMillis);
  }
}
