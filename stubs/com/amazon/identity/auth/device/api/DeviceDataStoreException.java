// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.DeviceDataStoreException (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * A device data value could not be read.
 */
public class DeviceDataStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceDataStoreException(final String message) {
        super(message);
    }

    public DeviceDataStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
