package com.amazon.weblab.mobile.service;

/**
 * The outcome of a call to the weblab service, kept in the request history of the rate limiter.
 */
public enum ServiceCallStatus {
    SUCCESSFUL,
    THROTTLED,
    INTERNAL_SERVER_ERROR,
    ERROR
}
