/*
 * Receives download events over an AIDL binder interface and forwards them to a client
 * DownloadEventListener. Each callback reads the event's fields from a Bundle and logs an error if
 * they are inconsistent. It then posts the client call to a Handler on the main looper, so the
 * listener runs on the main thread rather than the binder thread.
 */
package com.amazon.avod.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.internal.aidl.SdkDownloadEventListener;

/**
 * This is a stub class that is used to capture the download events sent back to the
 * client processes. These events then get relayed to the client on the main thread.
 */
class DownloadEventReceiver extends SdkDownloadEventListener.Stub {

    private final DownloadEventListener mClientListener;
    private final Handler mMainThreadHandler;

    public DownloadEventReceiver(final DownloadEventListener clientListener) {
        mClientListener = clientListener;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDownloadProgressChange(final Bundle data) throws RemoteException {
        final String downloadKey = data.getString("downloadKey");
        final DownloadState state = DownloadState.fromSdkState(data.getString("downloadState"));
        // A missing progress value becomes -1, which trips the check below.
        final int percentComplete = data.getInt("progress", -1);

        // Check for logical inconsistency
        if (downloadKey == null || state == null || state != DownloadState.DOWNLOADING || percentComplete < 0) {
            // The event is only logged, not dropped: the listener is still called, possibly with a
            // null key or -1 percent.
            Log.e("AmazonInstantVideoSDK", "Bad SDK event. Report to AIV team with this data: " + data.toString());
        }

        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                mClientListener.onDownloadProgressChange(downloadKey, percentComplete);
            }
        });
    }

    @Override
    public void onDownloadStateChange(final Bundle data) throws RemoteException {
        final String downloadKey = data.getString("downloadKey");
        final DownloadState downloadState = DownloadState.fromSdkState(data.getString("downloadState"));
        // 0 stands for absent; the check below expects a nonzero code for both error states and a
        // nonzero reason for UNAVAILABLE.
        final int errorCode = data.getInt("errorCode", 0);
        final int unavailableReason = data.getInt("unavailableReason", 0);

        // Check for logical inconsistency
        if (downloadKey == null 
                || downloadState == null 
                || (downloadState == DownloadState.PERMANENT_ERROR && errorCode == 0)
                || (downloadState == DownloadState.TRANSIENT_ERROR && errorCode == 0)
                || (downloadState == DownloadState.UNAVAILABLE && unavailableReason == 0)) {
            Log.e("AmazonInstantVideoSDK", "Bad SDK event. Report to AIV team with this data: " + data.toString());
        }

        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The error code and unavailable reason are merged by bitwise OR; with errorCode 7
                // and unavailableReason 0, the listener receives 7.
                mClientListener.onDownloadStateChanged(downloadKey, downloadState, errorCode | unavailableReason);
            }
        });
    }
}
