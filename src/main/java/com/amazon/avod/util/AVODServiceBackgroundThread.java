/*
 * Runs one HttpServiceClient call on its own thread and posts the outcome to an optional Handler.
 * run executes the request synchronously and maps success or each failure type to a
 * ServiceResponseStatus code. Each failure also reports a counter metric with the API name as a
 * dimension. The posted message carries that code as what and the response or the exception as
 * obj, and the handler is dropped after one run, so a second run posts nothing.
 */
package com.amazon.avod.util;

import android.os.Handler;
import android.os.Message;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.bolthttp.BoltException;
import com.google.common.collect.ImmutableList;

import java.util.Map;

public class AVODServiceBackgroundThread extends Thread {

    /**
     * Used only as a dimension of the failure counter metrics.
     */
    private final String mApiName;
    private final Map<String, String> mParameters;
    private final HttpServiceClient<?> mHttpServiceClient;
    /**
     * Not final, because run clears it once the result has been posted.
     */
    private Handler mHandler;

    /**
     * Constructor
     *
     * @param handler            Handler object used to post the result.  If the caller does not
     *                           use this handler, it should set to null.
     */
    public AVODServiceBackgroundThread(String apiName, Map<String, String> parameters, HttpServiceClient<?> httpServiceClient, Handler handler) {
        super("AIV." + AVODServiceBackgroundThread.class.getSimpleName());
        mApiName = apiName;
        mParameters = parameters;
        mHttpServiceClient = httpServiceClient;
        mHandler = handler;
    }

    private void reportError(String metricName) {
        // Counter named by the status metric name, with the API name and "Counter" as its
        // dimensions.
        Profiler.reportCounterMetric(new SimpleCounterMetric(metricName, ImmutableList.of(mApiName, "Counter")));
    }

    @Override
    public void run() {
        // Defaults that are posted if a Throwable that is not an Exception escapes every catch: a
        // null object with what 0.
        Object responseObj = null;
        int msgWhat = 0;

        /*
         * We call HttpServiceClient#execute synchronously to generate and send the
         * request.
         */

        try {
            DLog.devf("Executing service call");
            responseObj = mHttpServiceClient.execute(mParameters);
            msgWhat = ServiceResponseStatus.SUCCESS.getCode();
        } catch (final AVODRemoteException e) {
            // The exception itself becomes the message object so the handler can inspect its error
            // code.
            responseObj = e;
            // A missing error code means the service response was invalid
            if (e.getErrorCode() == null) {
                DLog.warnf("Invalid service response");
                msgWhat = ServiceResponseStatus.INVALID_SERVICE_RESPONSE_ERROR.getCode();
                reportError(ServiceResponseStatus.INVALID_SERVICE_RESPONSE_ERROR.getMetricName());
            } else {
                DLog.warnf("Service error response %s", e.getErrorCode());
                msgWhat = ServiceResponseStatus.SERVICE_ERROR.getCode();
                reportError(ServiceResponseStatus.SERVICE_ERROR.getMetricName());
            }
        } catch (final BoltException e) {
            DLog.warnf("HTTP error in service call");
            responseObj = e;
            msgWhat = ServiceResponseStatus.NETWORK_ERROR.getCode();
            reportError(ServiceResponseStatus.NETWORK_ERROR.getMetricName());
        } catch (final RequestBuildException e) {
            // Logs the same text as a network error, but the handler can tell them apart by the
            // INVALID_REQUEST code.
            DLog.warnf("HTTP error in service call");
            responseObj = e;
            msgWhat = ServiceResponseStatus.INVALID_REQUEST.getCode();
            reportError(ServiceResponseStatus.INVALID_REQUEST.getMetricName());
        } catch (final Exception e) {
            DLog.warnf("Unknown error in service call: %s", e.getMessage());
            responseObj = e;
            msgWhat = ServiceResponseStatus.UNKNOWN_ERROR.getCode();
            reportError(ServiceResponseStatus.UNKNOWN_ERROR.getMetricName());
        } finally {
            // Sent from finally so the handler receives exactly one message for the call, whatever
            // the outcome.
            if (mHandler != null) {
                Message message = mHandler.obtainMessage(msgWhat, responseObj);
                mHandler.sendMessage(message);
            }
            // Cleared so the finished thread keeps no reference to the handler.
            mHandler = null;
        }
    }
    
}
