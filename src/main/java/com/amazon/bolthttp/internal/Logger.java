/*
 * Filters log messages and forwards them, with the configured tag, to the LogEmitter from the
 * configuration. The level, tag and emitter are read once at construction. Each log call drops a
 * message before formatting it when its Type's threshold exceeds the configured level.
 */
package com.amazon.bolthttp.internal;

import android.util.Log;

import com.amazon.bolthttp.BoltConfig;
import com.amazon.bolthttp.LogEmitter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A logger which forwards logging information to a specific {@link LogEmitter} (based on a provided {@link BoltConfig}).
 */
public final class Logger {
  private final String mTag;
  private final int mLevel;
  private final LogEmitter mLogEmitter;

  public Logger(@Nonnull BoltConfig config) {
    Preconditions.checkNotNull(config, "config");
    mLevel = config.getLoggingLevel().level;
    mTag = config.getLogTag();
    mLogEmitter = config.getLogEmitter();
  }

  /**
   * The logging levels.
   */
  public enum Type {
    ERROR(BoltConfig.LoggingLevel.MINIMAL.level, Log.ERROR),
    WARN(BoltConfig.LoggingLevel.MINIMAL.level, Log.WARN),
    INFO(BoltConfig.LoggingLevel.STANDARD.level, Log.INFO),
    DEBUG(BoltConfig.LoggingLevel.STANDARD.level, Log.DEBUG),
    VERBOSE(BoltConfig.LoggingLevel.VERBOSE.level, Log.VERBOSE);

    private final int level;
    private final int androidPriority;

    Type(int level, int androidPriority) {
      this.level = level;
      this.androidPriority = androidPriority;
    }

    public int getAndroidPriority() {
      return this.androidPriority;
    }
  }

  public String getStackTraceString(Throwable tr) {
    return mLogEmitter.getStackTraceString(tr);
  }

  public boolean isLoggable(@Nonnull Type type) {
    return type.level <= mLevel;
  }

  /**
   * A message with no arguments is passed through verbatim, without String.format, so any percent
   * sign in it prints as written.
   */
  public void log(@Nonnull Type type, @Nonnull String message) {
    if (!isLoggable(type)) {
      return;
    }

    mLogEmitter.log(type, mTag, message);
  }

  public void log(@Nonnull Type type, @Nonnull String message, Object p1) {
    if (!isLoggable(type)) {
      return;
    }

    // Formatting happens only after the level check, so filtered messages cost no string building.
    // A format that needs more arguments than were given throws from String.format.
    mLogEmitter.log(type, mTag, String.format(message, p1));
  }

  public void log(@Nonnull Type type, @Nonnull String message, Object p1, Object p2) {
    if (!isLoggable(type)) {
      return;
    }

    mLogEmitter.log(type, mTag, String.format(message, p1, p2));
  }

  public void log(@Nonnull Type type, @Nonnull String message, Object p1, Object p2, Object p3) {
    if (!isLoggable(type)) {
      return;
    }

    mLogEmitter.log(type, mTag, String.format(message, p1, p2, p3));
  }

  public void log(@Nonnull Type type, @Nonnull String message, Object p1, Object p2, Object p3, Object p4) {
    if (!isLoggable(type)) {
      return;
    }

    mLogEmitter.log(type, mTag, String.format(message, p1, p2, p3, p4));
  }

  public void log(@Nonnull Type type, @Nonnull String message, Object p1, Object p2, Object p3, Object p4, Object p5) {
    if (!isLoggable(type)) {
      return;
    }

    mLogEmitter.log(type, mTag, String.format(message, p1, p2, p3, p4, p5));
  }
}
