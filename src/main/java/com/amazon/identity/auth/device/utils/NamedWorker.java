package com.amazon.identity.auth.device.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named thread with its own looper; work is posted to it through {@link #getHandler()}.
 */
public class NamedWorker extends HandlerThread {
    private Handler mHandler;

    public NamedWorker(final String name) {
        super(name);
    }

    /**
     * Starts the thread if needed.
     *
     * @return a handler that runs posted work on this thread
     */
    public synchronized Handler getHandler() {
        if (mHandler == null) {
            if (getState() == State.NEW) {
                start();
            }
            mHandler = new Handler(getLooper());
        }
        return mHandler;
    }
}
