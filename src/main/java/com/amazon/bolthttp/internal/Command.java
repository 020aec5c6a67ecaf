package com.amazon.bolthttp.internal;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Represents a command that runs on a specific thread.
 * @param <T> The {@link Affinity} implementation associated with this Command.
 */
public abstract class Command<T extends Affinity, S extends Commander.SharedState<T>> {

  /**
   * Enforces one-shot execution: a Command instance cannot be run twice, even by different
   * Commanders.
   */
  private final AtomicBoolean mIsExecuted;
  private final Class<T> mAffinityClass;
  private S mSharedState;
  private Dispatcher mDispatcher;
  private Logger mLogger;

  /**
   * Creates a Command with the given Affinity (which determines the OS thread on which
   * it will run).
   */
  protected Command(@Nonnull Class<T> affinityClass) {
    mAffinityClass = Preconditions.checkNotNull(affinityClass, "affinityClass");
    mIsExecuted = new AtomicBoolean(false);
  }

  /**
   * Sends a command to another {@link Commander} via the {@link Dispatcher}.
   */
  protected void dispatch(@Nonnull Command<?, ?> command) {
    mDispatcher.dispatch(command);
  }

  /**
   * Executes the command. This method is invoked by a Commander.
   */
  protected abstract void execute();

  /**
   * Invokes the Command. This is the entry point for Commanders.
   * @throws IllegalStateException Thrown if the command is invoked twice (and thus was already executed).
   */
  final void execute(@Nonnull S sharedState) {
    mSharedState = Preconditions.checkNotNull(sharedState , "sharedState");
    // compareAndSet keeps the one-shot rule when two threads call execute at once. The loser
    // throws.
    if (!mIsExecuted.compareAndSet(false, true)) {
      throw new IllegalStateException("command already executed: " + getClass().getName());
    }
    // The dispatcher and logger are set only here. dispatch() and getLogger() must therefore be
    // used only from within execute(), never from a constructor.
    mDispatcher = sharedState.getDispatcher();
    mLogger = sharedState.getLogger();
    execute();
  }

  /**
   * Returns the Affinity instance associated with this Command.
   */
  @Nonnull
  Class<T> getAffinityClass() {
    return mAffinityClass;
  }

  /**
   * Returns Logger.
   */
  @Nonnull
  protected Logger getLogger() {
    return mLogger;
  }

  /**
   * Returns the shared state this command was executed with.
   */
  @Nonnull
  protected S getSharedState() {
    return mSharedState;
  }

  /**
   * Returns the name of this command, used for tracing.
   */
  public abstract String getTraceName();
}
