package com.amazon.alta.h2shared.utils;

import android.util.Log;

/*
    When you need to know when an async task will be done,
    but don't want the hassle of passing around a callback.
 */
public class NotifyFuture<V> {
    private static final String TAG = Utils.getTag(NotifyFuture.class);

    private V mResult;
    private boolean mDone;

    public NotifyFuture() {
    }

    /*
        Wait for notify() to be called and then return
            the value pass into it. Interruptions are logged
            and waiting continues.
     */
    public V get() {
        synchronized (this) {
            // The loop re-waits after spurious wakeups and keeps waiting until notify() is called,
            // so notify(null) also releases a waiter. An interrupt is logged and swallowed, which
            // clears the thread's interrupt status.
            while (!mDone) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Log.d(TAG,"notifyFuture got interrupted", e);
                }
            }
            return mResult;
        }
    }

    /*
        Fill in the future and tell any threads waiting
            in get() to return the value into mResult.

        @param result The return value of the asynchronous task
     */
    public void notify(V result) {
        synchronized (this) {
            mResult = result;
            mDone = true;
            notifyAll();
        }
    }
}
