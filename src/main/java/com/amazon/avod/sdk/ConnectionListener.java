package com.amazon.avod.sdk;

/**
 * Told when the connection to the Amazon Video service is made or lost.
 */
public interface ConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
