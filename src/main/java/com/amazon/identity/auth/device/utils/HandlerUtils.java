package com.amazon.identity.auth.device.utils;

import android.os.Handler;

/**
 * Posting to handlers.
 */
public final class HandlerUtils {
    private static final String TAG = HandlerUtils.class.getName();

    private HandlerUtils() {
    }

    /**
     * Posts the runnable to the handler's thread; a runnable the handler refuses, because its
     * looper has quit, is logged and dropped.
     */
    public static void post(final Handler handler, final Runnable runnable) {
        if (!handler.post(runnable)) {
            DcpLog.log(TAG, "Handler refused the runnable; its looper has quit");
        }
    }
}
