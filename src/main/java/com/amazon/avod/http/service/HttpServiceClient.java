package com.amazon.avod.http.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;

import java.util.Map;

/**
 * Client that executes a request and returns its result.
 *
 * @deprecated Do not directly extend or implement this interface.
 * @param <T> T The type of object that execution returns
 */
@Deprecated
public interface HttpServiceClient<T> {
    /**
     * Execute a request with default parameters
     *
     * @return Result of request represented as type T
     * @throws AVODRemoteException Generic errors during remote service communication or when parsing results
     * @throws BoltException Errors specific to a Rails/Bolt endpoint
     * @throws RequestBuildException Error during the creation of the request
     */
    T execute() throws AVODRemoteException, BoltException, RequestBuildException;

    /**
     * Execute a request with custom parameters
     *
     * @param parameters Parameters to add onto the request
     * @return Result of request represented as type T
     * @throws AVODRemoteException Generic errors during remote service communication or when parsing results
     * @throws BoltException Errors specific to a Rails/Bolt endpoint
     * @throws RequestBuildException Error during the creation of the request
     */
    T execute(Map<String, String> parameters) throws AVODRemoteException, BoltException,
            RequestBuildException;

    /**
     * Execute a (potentially modified) request
     *
     * @param serviceClientRequest The request to execute
     * @return Result of request represented as type T
     * @throws AVODRemoteException Generic errors during remote service communication or when parsing results
     * @throws BoltException Errors specific to a Rails/Bolt endpoint
     * @throws RequestBuildException Error during the creation of the request
     */
    T execute(HttpServiceClientRequest serviceClientRequest) throws AVODRemoteException,
            BoltException,
            RequestBuildException;

    /**
     * Execute a (potentially modified) request with custom parameters and custom headers
     *
     * @param parameters Parameters to add onto the request
     * @param headers Custom headers to add onto the request
     * @return Result of request represented as type T
     * @throws AVODRemoteException Generic errors during remote service communication or when parsing results
     * @throws BoltException Errors specific to a Rails/Bolt endpoint
     * @throws RequestBuildException Error during the creation of the request
     */
    T execute(Map<String, String> parameters, Map<String, String> headers)
            throws AVODRemoteException, BoltException, RequestBuildException;
}
