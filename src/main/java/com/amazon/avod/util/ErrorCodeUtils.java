package com.amazon.avod.util;

import android.os.Message;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.MetricParameterException;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities related to error code handling.
 */
public class ErrorCodeUtils {
    /**
     * Custom error code used to represent a generic error for categorization purposes.
     */
    private static final String GENERIC_ERROR_CODE = "";

    /**
     * Extract a reportable metric string from a Throwable by recursively querying its cause (the iteration is bounded
     * by the nesting level).
     *
     * @param throwable A Throwable object to be turned into a reportable metric.
     * @return A reportable metric string based on the failure
     */
    @Nonnull
    public static String extractReportableMetric(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");

        // The cast requires MetricParameterException to implement MetricParameter, so it can
        // supply its own reportable string.
        if (throwable instanceof MetricParameterException) {
            return (((MetricParameter)throwable).toReportableString());
        } else if ((throwable instanceof RetryLimitException) || (throwable instanceof BoltException)) {
            // Retry and Bolt wrappers report their cause instead, one recursion per level of such
            // wrapping. A wrapper whose cause is null reports its own simple class name.
            final Throwable cause = throwable.getCause();
            return (cause == null) ? throwable.getClass().getSimpleName() : extractReportableMetric(cause);
        } else {
            // Any other throwable reports only its simple class name, e.g. "IOException".
            return throwable.getClass().getSimpleName();
        }
    }

    /**
     * Get an error code string from a completed transaction message.
     * @param message Message from the transaction.
     * @return A string describing an error code
     */
    public static String getErrorCode(final Message message) {
        // A missing message maps to the generic code instead of throwing.
        if (message == null) {
            return GENERIC_ERROR_CODE;
        }

        // what carries the status ordinal and obj the optional exception.
        final ServiceResponseStatus responseStatus = ServiceResponseStatus.get(message.what);
        final Throwable throwable = CastUtils.castTo(message.obj, Throwable.class);
        return getErrorCode(responseStatus, throwable);
    }

    /**
     * Get an error code for the given status and associated exception.
     * @param responseStatus Status
     * @param throwable an exception related to the status
     * @return A string describing an error code
     */
    @Nonnull
    public static String getErrorCode(
            @Nonnull final ServiceResponseStatus responseStatus,
            @Nullable final Throwable throwable) {
        Preconditions.checkNotNull(responseStatus, "ServiceResponseStatus cannot be null");

        // Only SERVICE_ERROR looks at the exception; every other status reports its enum constant
        // name.
        if (responseStatus != ServiceResponseStatus.SERVICE_ERROR) {
            return responseStatus.name();
        }

        // If the response's status is SERVICE_ERROR, add the error code from the AVODRemoteException
        final AVODRemoteException exception = CastUtils.castTo(throwable, AVODRemoteException.class);
        // SERVICE_ERROR without an attached AVODRemoteException falls back to the generic code.
        return (exception == null) ? GENERIC_ERROR_CODE : exception.getErrorCode();
    }
}
