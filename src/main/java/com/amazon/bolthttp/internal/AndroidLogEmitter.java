/*
 * Sends library log output to Android's system log, mapping each Logger.Type to its Android
 * priority and rendering throwables with Android's own stack-trace formatter.
 */
package com.amazon.bolthttp.internal;

import android.util.Log;

import com.amazon.bolthttp.LogEmitter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class AndroidLogEmitter implements LogEmitter {
  @Override
  public String getStackTraceString(@Nonnull Throwable tr) {
    Preconditions.checkNotNull(tr, "tr");
    return Log.getStackTraceString(tr);
  }

  @Override
  public void log(@Nonnull Logger.Type type, @Nonnull String tag, @Nonnull String message) {
    Preconditions.checkNotNull(type, "type");
    Preconditions.checkNotNull(tag, "tag");
    Preconditions.checkNotNull(message, "message");
    // The tag and message go through unchanged, because Logger has already filtered by level and
    // done any formatting.
    Log.println(type.getAndroidPriority(), tag, message);
  }
}
