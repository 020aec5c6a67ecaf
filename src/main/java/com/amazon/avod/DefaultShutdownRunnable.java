package com.amazon.avod;

import android.os.Process;

import com.amazon.avod.util.DLog;

/**
 * Ends the app's process; run when the app must restart from scratch (for example after the
 * profile changed while the app was in the background).
 */
public class DefaultShutdownRunnable implements Runnable {
    @Override
    public void run() {
        DLog.logf("Shutting down the application process");
        Process.killProcess(Process.myPid());
    }
}
