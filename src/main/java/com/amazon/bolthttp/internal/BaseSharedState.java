/*
 * Holds the dispatcher, configuration and a logger for one kind of Commander, and gives each
 * Command run with this state the same three objects. Each instance builds its own Logger, which
 * reads the config once at construction.
 */
package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.BoltConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base class wrapping the Dispatcher, BoltConfig, and Logger instance which is shared across all threads.
 */
abstract class BaseSharedState<T extends Affinity> implements Commander.SharedState<T> {
  private final Dispatcher mDispatcher;
  private final BoltConfig mConfig;
  private final Logger mLogger;

  BaseSharedState(@Nonnull Dispatcher dispatcher, @Nonnull BoltConfig config) {
    mDispatcher = Preconditions.checkNotNull(dispatcher, "dispatcher");
    mConfig = Preconditions.checkNotNull(config, "config");
    mLogger = new Logger(config);
  }

  @Override
  @Nonnull
  public BoltConfig getConfig() {
    return mConfig;
  }

  @Override
  @Nonnull
  public Dispatcher getDispatcher() {
    return mDispatcher;
  }

  @Override
  @Nonnull
  public Logger getLogger() {
    return mLogger;
  }
}
