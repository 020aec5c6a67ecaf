package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * Thrown when the URI of a request is longer than the service accepts.
 */
public class UriTooLongException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    private final int mRequestLineSize;

    public UriTooLongException(final String message, final int requestLineSize) {
        super(message + " (" + requestLineSize + " characters)");
        mRequestLineSize = requestLineSize;
    }

    public int getRequestLineSize() {
        return mRequestLineSize;
    }
}
