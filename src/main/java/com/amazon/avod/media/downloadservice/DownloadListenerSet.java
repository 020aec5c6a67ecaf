/*
 * Fans each of the four DownloadListener callbacks out to every registered listener, in the order
 * they were added, over a set that can be read and added to from different threads at once.
 * Listeners can be added, but the class has no way to remove them.
 */
package com.amazon.avod.media.downloadservice;

import com.google.common.base.Preconditions;

import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;

/**
 * A {@link DownloadListener} that passes each callback on to all the listeners added to it.
 */
public class DownloadListenerSet implements DownloadListener {
    /**
     * Copy-on-write, so each loop walks a snapshot: a listener added during a callback is not
     * called for that callback, and adding a listener equal to one already present does nothing.
     */
    private final CopyOnWriteArraySet<DownloadListener> mListeners = new CopyOnWriteArraySet<>();

    public void addListener(@Nonnull final DownloadListener listener) {
        mListeners.add(Preconditions.checkNotNull(listener, "listener"));
    }

    @Override
    public void onCancel(final DownloadRequest request) {
        // A listener that throws ends the loop, so the listeners after it miss this callback; the
        // other three methods behave the same way.
        for (final DownloadListener listener : mListeners) {
            listener.onCancel(request);
        }
    }

    @Override
    public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics result,
            final long contentLength) {
        for (final DownloadListener listener : mListeners) {
            listener.onDownloadProgress(request, result, contentLength);
        }
    }

    @Override
    public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics result) {
        for (final DownloadListener listener : mListeners) {
            listener.onFailure(request, exception, result);
        }
    }

    @Override
    public void onSuccess(final DownloadRequest request, final DownloadStatistics result) {
        for (final DownloadListener listener : mListeners) {
            listener.onSuccess(request, result);
        }
    }
}
