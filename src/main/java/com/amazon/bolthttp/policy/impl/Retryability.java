package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.AivUnknownHostException;
import com.amazon.bolthttp.ConnectivityTimeoutException;
import com.google.common.collect.ImmutableSet;

import java.io.EOFException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Sets of network exceptions that may be retried. Matched by exact class.
 */
public final class Retryability {
    /**
     * Failures that happen before a request reaches the server, so retrying can't repeat its effect.
     */
    public static final Set<Class<? extends Exception>> SAFE_RETRYABLE_NETWORK_EXCEPTIONS =
            ImmutableSet.<Class<? extends Exception>>of(
                    ConnectivityTimeoutException.class,
                    ConnectException.class,
                    NoRouteToHostException.class,
                    UnknownHostException.class,
                    AivUnknownHostException.class);

    /**
     * Failures that may happen after the request reached the server; only idempotent requests
     * should retry them.
     */
    public static final Set<Class<? extends Exception>> AGGRESSIVE_RETRYABLE_NETWORK_EXCEPTIONS =
            ImmutableSet.<Class<? extends Exception>>builder()
                    .addAll(SAFE_RETRYABLE_NETWORK_EXCEPTIONS)
                    .add(SocketTimeoutException.class)
                    .add(SocketException.class)
                    .add(InterruptedIOException.class)
                    .add(EOFException.class)
                    .add(ProtocolException.class)
                    .add(SSLException.class)
                    .add(SSLHandshakeException.class)
                    .build();

    private Retryability() {
    }
}
