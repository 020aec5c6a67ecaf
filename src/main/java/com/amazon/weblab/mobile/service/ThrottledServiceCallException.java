package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * Thrown when the service rejected a call because the client calls too often (HTTP 429).
 */
public class ThrottledServiceCallException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    public ThrottledServiceCallException(final String message) {
        super(message);
    }
}
