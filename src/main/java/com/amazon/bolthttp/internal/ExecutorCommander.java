/*
 * Runs Commands on a thread pool taken from the configured threading model. Each Command is
 * wrapped in a runnable that executes it with this commander's shared state. The pool must queue
 * its work in a PriorityBlockingQueue, which is checked once at construction, so each wrapper is
 * Comparable.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.ThreadingModel;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * A type of {@link Commander} which executes Commands on a (thread-)pool of threads.
 * @param <T> The type of Affinity which is associated with the Executor's Commands.
 */
class ExecutorCommander<T extends Affinity, S extends Commander.SharedState<T>> extends Commander<T, S> {

  private final ExecutorService mExecutor;

  ExecutorCommander(@Nonnull S mBaseSharedState,
                    @Nonnull ThreadingModel.ExecutorType executorType) {
    super(mBaseSharedState);
    Preconditions.checkNotNull(executorType, "executorType");
    // getSharedState already works here because the super constructor has stored the state.
    mExecutor = getExecutor(executorType);
  }

  ThreadPoolExecutor getExecutor(ThreadingModel.ExecutorType executorType) {
    ThreadPoolExecutor executor = getSharedState().getConfig().getThreadingModel().getExecutor(executorType);
    Preconditions.checkNotNull(executor, "executor");

    if (!(executor.getQueue() instanceof PriorityBlockingQueue)) {
      throw new IllegalStateException("Executor " + executorType + " is not using a PriorityBlockingQueue");
    }

    return executor;
  }

  @Override
  void handleCommand(@Nonnull Command<T, S> command) {
    mExecutor.execute(new ExecuteCommandRunnable(command));
  }

  /**
   * Wraps {@link Command}s in a {@link Runnable} so that they can be used with an Executor.
   */
  private final class ExecuteCommandRunnable implements Runnable, Comparable {
    private final Command<T, S> mCommand;

    public ExecuteCommandRunnable(Command<T, S> command) {
      mCommand = command;
    }

    /**
     * Every wrapper compares equal to every other, so the priority queue ranks no command ahead of
     * another.
     */
    @Override
    public int compareTo(@Nonnull Object o) {
      return 0;
    }

    @Override
    public void run() {
      try {
        mCommand.execute(getSharedState());
      } catch (RuntimeException e) {
        Logger logger = getSharedState().getLogger();
        logger.log(Logger.Type.ERROR, "Uncaught exception on thread %s", Thread.currentThread().getName());
        // The one-argument log overload prints the trace unformatted, so percent signs in it are
        // not read as format specifiers.
        logger.log(Logger.Type.ERROR, logger.getStackTraceString(e));
        throw e;
      }
    }

    @Override
    public String toString() {
      return mCommand.getTraceName();
    }
  }
}
