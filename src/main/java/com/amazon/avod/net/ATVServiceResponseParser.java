package com.amazon.avod.net;

import com.amazon.avod.core.AVODRemoteException;

/**
 * Classes implementing this interface parse responses from HTTP (ATV) calls.
 * Implementing classes should not throw any RuntimeException.
 * @param <T> Response object
 */
public interface ATVServiceResponseParser<T>
{

    /**
     * @param data Raw response data from the request.
     * @throws AVODRemoteException
     * @return Object of interface-specified type represented by the data string.
     */
	T parseResponse(final String data) throws AVODRemoteException;

    /**
     * CONSTANTS
     */
    public static final class MESSAGE_FIELD
    {
        /**
         * Key inside the "message" object, compared with STATUS_CODE values by the envelope
         * parsers.
         */
        public static final String STATUS = "statusCode";
        public static final String BODY = "body";
        public static final String METADATA = "metadata";
    }

    public static final class STATUS_CODE
    {
        /**
         * Compared case-sensitively. Any other status value, or none, is treated as success.
         */
        public static final String ERROR = "ERROR";
    }

}
