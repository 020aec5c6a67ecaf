package com.amazon.bolthttp.internal;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * An implementation of an OkHttp {@link HttpLoggingInterceptor.Logger} which can be flushed (i.e., written out) as
 * a whole at a later time in the future.
 */
public abstract class HttpLogger implements HttpLoggingInterceptor.Logger {
  /**
   * Buffers every line until flush. Use one instance for one exchange at a time, or lines from
   * overlapping calls will be mixed together.
   */
  private final List<String> mLines;

  public HttpLogger() {
    super();
    mLines = new ArrayList<>();
  }

  public final void flush(@Nonnull Request<?> request) {
    Preconditions.checkNotNull(request, "request");
    List<String> requestLines  = new ArrayList<>(mLines.size());
    List<String> responseLines  = new ArrayList<>(mLines.size());

    // Lines up to and including the first "--> END" marker count as request. Everything after
    // counts as response. With no marker, all lines count as request.
    Iterator<String> i = mLines.iterator();
    List<String> activeList = requestLines;
    while (i.hasNext()) {
      String line = i.next();
      if (line != null) {
        activeList.add(line);
        if (line.startsWith("--> END")) {
          // This will ensure that bytes received later (i.e., in the response)
          // are written to the other list
          activeList = responseLines;
        }
      }
    }

    logLines(request, requestLines, responseLines);

    // Cleared after logLines so the next exchange starts empty. If logLines throws, the buffered
    // lines are kept.
    mLines.clear();
  }

  @Override
  public final void log(@Nonnull String message) {
    mLines.add(Preconditions.checkNotNull(message, "message"));
  }

  protected abstract void logLines(@Nonnull Request<?> request, @Nonnull List<String> requestLines, @Nonnull List<String> responseLines);
}
