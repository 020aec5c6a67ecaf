package com.amazon.weblab.mobile.settings;

/**
 * When the treatments kept by a client are refreshed from the service.
 */
public enum MobileWeblabCachePolicyType {
    /** Never on their own; only through update calls. */
    DISABLED,
    /** On the first read after the configured interval since the last refresh. */
    ON_FIRST,
    /** When a treatment read has passed the expiration the service suggested. */
    AUTO
}
