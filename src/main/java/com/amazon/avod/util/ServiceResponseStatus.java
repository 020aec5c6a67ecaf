package com.amazon.avod.util;

import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;

/**
 * Enum that contains a collection of error codes that could be returned from any of the Service calls
 */
public enum ServiceResponseStatus {
    /** Failure occurred because network connectivity was lost during the service call. */
    NETWORK_ERROR(-1),

    /** Failure occurred because an error was received in a service response. */
    INVALID_SERVICE_RESPONSE_ERROR(-2),

    /** Failure occurred because of an error in the service. */
    SERVICE_ERROR(-3),
    
    /** Failure occurred for an unknown reason. */
    UNKNOWN_ERROR(-4),
    
    /** Default value, not finished. */
    NOT_FINISHED(-5),

    /** Failed for developer error. */
    INVALID_REQUEST(-6),

    /** Success. */
    SUCCESS(0);

    /**
     * Built once, after all constants exist. Codes must stay unique, or a later constant
     * overwrites an earlier one in the map.
     */
    private static final Map<Integer, ServiceResponseStatus> mLookup;
    private final int mErrorCode;
    
    static {
        Map<Integer, ServiceResponseStatus> lookup = Maps.newHashMap();
        for (final ServiceResponseStatus responseStatus: EnumSet.allOf(ServiceResponseStatus.class)) { 
            lookup.put(responseStatus.getCode(), responseStatus);
        }
        mLookup = lookup;
    }
    
    private ServiceResponseStatus(final int errorCode) {
        mErrorCode = errorCode;
    }
    
    /**
     * Convenience method to construct a ServiceResponseStatus from int status code
     * @param code The status code
     * @return The matching status, or UNKNOWN_ERROR if the code is not known
     */
    public static ServiceResponseStatus get(final int code) {
        // Any unmapped code falls back to UNKNOWN_ERROR (-4). For example, get(1) returns
        // UNKNOWN_ERROR, while get(0) returns SUCCESS.
        if (!mLookup.containsKey(code)) {
            return UNKNOWN_ERROR;
        }
        
        return mLookup.get(code); 
    }
    
    /**
     * Get the integer code for the error
     * @return The integer code
     */
    public int getCode () {
        return mErrorCode;
    }

    /**
     * Returns the metric name to be used for reporting metrics tied to this response status.
     */
    public String getMetricName() {
        // For example, SUCCESS yields "ServiceResponseStatus_SUCCESS".
        return getClass().getSimpleName() + "_" + name();
    }
}
