package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Represents a thread on which Commands execute.
 *
 * @param <T> The type of Affinity that this Commander can execute.
 */
@ThreadSafe
public abstract class Commander<T extends Affinity, S extends Commander.SharedState<T>> {
  private final S mSharedState;

  /**
   * The shared state is fixed for the Commander's lifetime and handed to every Command it runs.
   */
  Commander(@Nonnull S sharedState) {
    mSharedState = Preconditions.checkNotNull(sharedState, "sharedState");
  }

  /**
   * Handles a Command, which encapsulates work to be done on a particular thread.
   */
  abstract void handleCommand(@Nonnull Command<T, S> command);

  /**
   * Passed into Command.execute(S) by ExecutorCommander's runnables.
   */
  @Nonnull
  S getSharedState() {
    return mSharedState;
  }

  /**
   * Shared state among different types of commanders.
   *
   * @param <T> The affinity associated with this state.
   */
  public interface SharedState<T extends Affinity> {
    @Nonnull
    BoltConfig getConfig();

    @Nonnull
    Dispatcher getDispatcher();

    @Nonnull
    Logger getLogger();
  }
}
