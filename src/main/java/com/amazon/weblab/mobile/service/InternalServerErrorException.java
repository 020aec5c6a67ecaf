package com.amazon.weblab.mobile.service;

import com.amazon.weblab.mobile.model.MobileWeblabException;

/**
 * Thrown when the service failed with a server error (HTTP 5xx).
 */
public class InternalServerErrorException extends MobileWeblabException {
    private static final long serialVersionUID = 1L;

    public InternalServerErrorException(final String message) {
        super(message);
    }
}
