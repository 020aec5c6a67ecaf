package com.amazon.avod.threading;

import android.os.Looper;

public final class ThreadUtils {

    private static boolean TURNED_OFF = false;

    private ThreadUtils() {
    }

    @Deprecated
    public static void throwIfCalledFromUI() {
        // When TURNED_OFF is true, both checks return at once without looking at the thread.
        if (TURNED_OFF) {
            return;
        }
        // myLooper() is null on threads without a looper, so those never throw here.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // do this only if we are on main thread
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            // note that method stack trace element is at index 1
            throw new UnsupportedOperationException(String.format(
                    "Cannot call method %s#%s() from UI thread", stackTraceElements[1].getClassName(),
                    stackTraceElements[1].getMethodName()));
        }
    }

    @Deprecated
    public static void throwIfNotOnUIThread() {
        if (TURNED_OFF) {
            return;
        }
        // A thread without a looper has a null myLooper() and therefore throws here.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // do this only if we are not on main thread
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            // note that method stack trace element is at index 1
            throw new UnsupportedOperationException(String.format(
                    "Can only call method %s#%s() from UI thread", stackTraceElements[1].getClassName(),
                    stackTraceElements[1].getMethodName()));
        }
    }
}
