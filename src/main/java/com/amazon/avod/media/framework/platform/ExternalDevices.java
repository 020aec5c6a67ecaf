package com.amazon.avod.media.framework.platform;

import java.util.List;

/**
 * Devices attached to this one.
 */
public interface ExternalDevices {
    /**
     * @return a description of each bonded Bluetooth device; empty when there are none
     */
    List<String> getBluetoothDeviceNames();
}
