package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * A {@link ConnectionChangeListener} told which kind of connection the device now has: none (or no
 * full access), Wi-Fi, or WAN. The callbacks run on the manager's event executor.
 */
public abstract class ConnectionEventListener extends ConnectionChangeListener {
    /**
     * The device lost full network access.
     */
    public abstract void onDisconnected();

    /**
     * The device has full network access over Wi-Fi.
     */
    public abstract void onWifiConnected();

    /**
     * The device has full network access over a mobile (WAN) network.
     */
    public abstract void onWanConnected();

    @Override
    public void onConnectionChange(@Nonnull final DetailedNetworkInfo previousNetworkInfo,
            @Nonnull final DetailedNetworkInfo currentNetworkInfo) {
        if (!currentNetworkInfo.hasFullNetworkAccess()) {
            runDisconnectedEvent();
        } else if (currentNetworkInfo.hasWifiConnection()) {
            runWifiConnectedEvent();
        } else if (currentNetworkInfo.hasWanConnection()) {
            runWanConnectedEvent();
        }
    }

    /**
     * Runs {@link #onDisconnected()} on the event executor.
     */
    public void runDisconnectedEvent() {
        runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                onDisconnected();
            }
        });
    }

    /**
     * Runs {@link #onWifiConnected()} on the event executor.
     */
    public void runWifiConnectedEvent() {
        runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                onWifiConnected();
            }
        });
    }

    /**
     * Runs {@link #onWanConnected()} on the event executor.
     */
    public void runWanConnectedEvent() {
        runOnEventExecutor(new Runnable() {
            @Override
            public void run() {
                onWanConnected();
            }
        });
    }
}
