package com.amazon.identity.auth.device.framework;

/**
 * Tells who this device is: its type and serial number. Reached as the "dcp_device_info" service
 * of a {@link ContextProvider}.
 */
public interface DeviceInfoService {
    /** @return the device type, or null when unknown */
    String getDeviceType();

    /** @return the device serial number, or null when unknown */
    String getDeviceSerialNumber();
}
