/*
 * Reports VAST errors for an AdInfo and VMAP errors for an ad break by handing a task to the
 * supplied executor, so each call returns once the task is submitted. The shorter sendError
 * overloads delegate to the four-argument form with a null play head, and the two-argument form
 * also passes a null URI. An AdNetworkException thrown while sending is logged inside the task and
 * not rethrown, so the caller never sees it.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.ads.api.AdBreakErrorCode;
import com.amazon.avod.ads.api.AdBreakInfo;
import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.ads.api.AdNetworkException;
import com.amazon.avod.ads.api.Duration;
import com.amazon.avod.util.DLog;

import java.net.URI;
import java.util.concurrent.ExecutorService;

/**
 * Handles common error reporting on potential vast/vmap errors.
 */
class AdErrorReporter {
    private final ExecutorService mExecutor;

    AdErrorReporter(final ExecutorService executor) {
        mExecutor = executor;
    }

    void sendError(final AdInfo adInfo, final AdInfoErrorCode errorCode) {
        sendError(adInfo, errorCode, null /* playHead */, null /* uri */);
    }
    
    void sendError(
            final AdInfo adInfo,
            final AdInfoErrorCode errorCode,
            final URI uri) {
        sendError(adInfo, errorCode, null /* playHead */, uri);
    }
    
    /**
     * Send an error to AdInfo, only if not null.
     */
    void sendError(
            final AdInfo adInfo, 
            final AdInfoErrorCode errorCode,
            final Duration playHead,
            final URI assetUri) {

        // Values are captured by the anonymous Runnable, which is why every parameter is final.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The null check runs inside the task. A null AdInfo therefore produces only a
                    // warning log line, with no error sent and no exception.
                    if (adInfo == null) {
                        DLog.warnf("AdInfo is null. Error: %s play head: %s uri: %s", errorCode, playHead, assetUri);
                    } else {
                        DLog.logf("Sending AdInfo error: %s play head: %s uri: %s", errorCode, playHead, assetUri);
                        adInfo.sendError(errorCode, playHead, assetUri);
                    }
                } catch (final AdNetworkException e) {
                    // Logging replaces propagation, so a failed report is neither retried nor
                    // surfaced to the caller.
                    DLog.exceptionf(e, String.format("Failure to send VAST error of type: %s play head: %s uri: %s", errorCode, playHead, assetUri));
                }
            }
        });
    }

    void sendVmapError(final AdBreakInfo adBreak, final AdBreakErrorCode errorCode) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.logf("Sending AdBreak error: %s", errorCode);
                    // The ad break's sendError always receives null as its second argument here.
                    adBreak.sendError(errorCode, null);
                } catch (final AdNetworkException e) {
                    DLog.exceptionf(e, String.format("Failure to send VMAP error of type %s", errorCode));
                }
            }
        });
    }
}
