package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.ThreadingModel;
import com.amazon.bolthttp.internal.command.CheckDuplicateRequests;
import com.amazon.bolthttp.internal.command.ExecuteAsyncRequestBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Routes commands to the {@link Commander} with the right Affinity.
 */
public final class Dispatcher {
  private final Logger mLogger;
  /**
   * A map of {@link Affinity} types to the {@link Commander} implementations which can execute
   * them. Populated during this class' constructor and, once populated, only ever read from.
   */
  private final Map<Class<? extends Affinity>, Commander<?, ?>> mCommanders;

  /**
   * Exactly one Commander per affinity. Network, CPU and Disk each get the executor the threading
   * model provides for that type, plus their own shared state. The shared states receive this
   * Dispatcher before the map is filled, so dispatching during construction would find later
   * affinities missing.
   */
  public Dispatcher(@Nonnull BoltConfig config,
                    @Nonnull Logger logger) {
    Preconditions.checkNotNull(config, "config");
    mLogger  = Preconditions.checkNotNull(logger, "logger");

    mCommanders = new HashMap<>();
    mCommanders.put(Affinity.OverlordAffinity.class, new Overlord(new OverlordSharedState(this, config)));
    mCommanders.put(Affinity.NetworkAffinity.class, new ExecutorCommander<>(new NetworkSharedState(this, config), ThreadingModel.ExecutorType.NETWORK));
    mCommanders.put(Affinity.CPUAffinity.class, new ExecutorCommander<>(new CPUSharedState(this, config), ThreadingModel.ExecutorType.CPU));
    mCommanders.put(Affinity.DiskAffinity.class, new ExecutorCommander<>(new DiskSharedState(this, config), ThreadingModel.ExecutorType.DISK));
  }

  /**
   * Dispatches the given Command to the correct Commander.
   */
  <T extends Affinity, S extends Commander.SharedState<T>> void dispatch(@Nonnull Command<T, S> command) {
    Preconditions.checkNotNull(command, "command");
    Class<T> affinityClass = command.getAffinityClass();
    // An Affinity implementation not registered in the constructor fails here rather than being
    // dropped.
    if (!mCommanders.containsKey(affinityClass)) {
      throw new IllegalStateException("unknown affinity class: " + affinityClass.getName());
    }

    // The cast holds because the constructor registers each affinity class with a Commander of
    // that same affinity.
    @SuppressWarnings("unchecked")
    Commander<T, S> commander = (Commander<T, S>) mCommanders.get(affinityClass);
    // Logger returns before formatting when VERBOSE is disabled, so this costs little on the hot
    // path.
    mLogger.log(Logger.Type.VERBOSE, "Dispatching %s from thread %s", command, Thread.currentThread().getName());
    commander.handleCommand(command);
  }

  /**
   * Returns the Logger used by this Dispatcher.
   */
  @VisibleForTesting Logger getLogger() {
    return mLogger;
  }

  /**
   * Initiates an asynchronous request based on the given {@link Request.AsyncBuilder} and {@link ResponseHandler}.
   */
  public <T> void initiateRequest(@Nonnull Request.AsyncBuilder<T> requestBuilder,
                                 @Nonnull ResponseHandler<T> responseHandler) {
    Preconditions.checkNotNull(requestBuilder, "requestBuilder");
    Preconditions.checkNotNull(responseHandler, "responseHandler");
    mLogger.log(Logger.Type.DEBUG, "Received %s from thread %s", requestBuilder, Thread.currentThread().getName());
    // A builder goes to ExecuteAsyncRequestBuilder, while a ready Request goes straight to
    // CheckDuplicateRequests.
    dispatch(new ExecuteAsyncRequestBuilder<>(requestBuilder, responseHandler));
  }

  /**
   * Initiates a request.
   */
  public <T> void initiateRequest(@Nonnull Request<T> request,
                                 @Nonnull ResponseHandler<T> responseHandler) {
    Preconditions.checkNotNull(request, "request");
    Preconditions.checkNotNull(responseHandler, "responseHandler");
    mLogger.log(Logger.Type.DEBUG, "Received %s from thread %s", request, Thread.currentThread().getName());
    dispatch(new CheckDuplicateRequests<>(request, responseHandler));
  }
}
