package com.amazon.avod.connectivity;

import javax.annotation.Nonnull;

/**
 * Told by the {@link NetworkConnectionManager} when the device's network changes.
 */
public interface ConnectivityChangeListener {
    /**
     * Called when the network information changed.
     *
     * @param previousNetworkInfo the network information before the change
     * @param currentNetworkInfo the network information now
     */
    void onConnectionChange(@Nonnull DetailedNetworkInfo previousNetworkInfo, @Nonnull DetailedNetworkInfo currentNetworkInfo);
}
