package com.amazon.avod.media.framework.platform;

import android.os.Handler;
import android.os.Looper;

import javax.annotation.Nonnull;

/**
 * Shared {@link Handler}s.
 */
public final class Handlers {
    private Handlers() {
    }

    /**
     * @return a handler that runs its tasks on the main (UI) thread
     */
    @Nonnull
    public static Handler getUIHandler() {
        return UIHandlerHolder.INSTANCE;
    }

    /**
     * Created on first use, once the main looper exists.
     */
    private static final class UIHandlerHolder {
        static final Handler INSTANCE = new Handler(Looper.getMainLooper());
    }
}
