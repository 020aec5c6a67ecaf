package com.amazon.weblab.mobile.settings;

/**
 * Operating systems of weblab clients, sent to the service.
 */
public enum MobileWeblabOS {
    ANDROID
}
