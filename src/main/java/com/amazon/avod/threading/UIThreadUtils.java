package com.amazon.avod.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public final class UIThreadUtils {

    /**
     * Handler pointing to the main looper.
     */
    private static final Handler POST_TO_MAIN_LOOPER = new Handler(Looper.getMainLooper());

    /**
     * Post a {@link ProfiledRunnable} to the UI thread.
     *
     * @return true if the runnable was placed in the message queue
     */
    public static boolean postToUIThread(@Nonnull final ProfiledRunnable profiledRunnable) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        // Returns false when the main looper is exiting, and the runnable then never runs.
        return POST_TO_MAIN_LOOPER.post(profiledRunnable);
    }

    /**
     * Post a {@link ProfiledRunnable} to the UI thread to be executed after the given delay.
     *
     * @return true if the runnable was placed in the message queue
     */
    public static boolean postToUIThreadDelayed(
            @Nonnull final ProfiledRunnable profiledRunnable,
            final long delayMillis) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        return POST_TO_MAIN_LOOPER.postDelayed(profiledRunnable, delayMillis);
    }

    /**
     * @see #postToUIThreadDelayed(ProfiledRunnable, long)
     */
    public static boolean postToUIThreadDelayedWithToken(
            @Nonnull final ProfiledRunnable profiledRunnable,
            @Nonnull final Object token,
            final long delayMillis) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        Preconditions.checkNotNull(token, "token");

        // postAtTime uses the uptimeMillis clock, so time in deep sleep doesn't count toward the
        // delay. The token lets removeCallbacks(runnable, token) and
        // removeCallbacksAndMessages(token) target this post.
        return POST_TO_MAIN_LOOPER.postAtTime(
                profiledRunnable,
                token,
                SystemClock.uptimeMillis() + delayMillis
        );
    }

    /**
     * @see #postToUIThread(ProfiledRunnable)
     */
    public static boolean postToUIThreadWithToken(
            @Nonnull final ProfiledRunnable profiledRunnable,
            @Nonnull final Object token) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        Preconditions.checkNotNull(token, "token");

        // The post is due now, so it runs in queue order like post(), but it is tagged with the
        // token.
        return POST_TO_MAIN_LOOPER.postAtTime(profiledRunnable, token, SystemClock.uptimeMillis());
    }

    /**
     * This removes any pending posts of the given runnable from the UI thread's queue.
     */
    public static void removeCallbacks(@Nonnull final ProfiledRunnable profiledRunnable) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        // This removes every pending post of this runnable, whether or not it was posted with a
        // token.
        POST_TO_MAIN_LOOPER.removeCallbacks(profiledRunnable);
    }

    /**
     * This removes a callback that was previously posted with a token by
     * {@link #postToUIThreadDelayedWithToken(ProfiledRunnable, Object, long)} or {@link #postToUIThreadWithToken(ProfiledRunnable, Object)}.
     */
    public static void removeCallbacks(@Nonnull final ProfiledRunnable profiledRunnable, @Nonnull final Object token) {
        Preconditions.checkNotNull(profiledRunnable, "profiledRunnable");
        Preconditions.checkNotNull(token, "token");
        POST_TO_MAIN_LOOPER.removeCallbacks(profiledRunnable, token);
    }

    public static void removeCallbacksAndMessages(@Nonnull final Object token) {
        // A null token would make the handler remove every callback and message on the main
        // looper, not just the tagged ones.
        Preconditions.checkNotNull(token, "token");
        POST_TO_MAIN_LOOPER.removeCallbacksAndMessages(token);
    }

    /**
     * Post a {@link ProfiledRunnable} to the UI thread that will throw the {@link RuntimeException} given.
     *
     * @return true if the runnable was placed in the message queue
     */
    public static boolean reportException(@Nonnull final RuntimeException exception) {
        Preconditions.checkNotNull(exception, "exception");

        final ProfiledRunnable exceptionPosterRunnable = new ProfiledRunnable(
                new ThrowExceptionRunnable(exception),
                Profiler.TraceLevel.INFO,
                "%s:reportException",
                UIThreadUtils.class.getSimpleName());

        // The exception is thrown only when the main thread runs this. Its stack trace is from
        // where the exception was created.
        return postToUIThread(exceptionPosterRunnable);
    }

    /**
     * The exception is not caught here, so it goes to the main thread's uncaught-exception
     * handling.
     */
    private static class ThrowExceptionRunnable implements Runnable {

        private final RuntimeException mException;

        ThrowExceptionRunnable(@Nonnull final RuntimeException exception) {
            mException = exception;
        }

        @Override
        public void run() {
            // Throw the exception on the thread running this
            throw mException;
        }
    }

}
