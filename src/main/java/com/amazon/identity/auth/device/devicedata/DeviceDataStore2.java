package com.amazon.identity.auth.device.devicedata;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;

/**
 * Single lookup contract; DeviceTypeOverrideStore chains in front of another implementation of it.
 */
public interface DeviceDataStore2 {
	/**
	 * Gets a device data value.
	 *
	 * @param deviceDataType String defining the type of device data you want.
	 * @return DeviceDataValue for the value of the device data and caching properties of the result.
     * @throws DeviceDataStoreException if the value could not be retrieved.
	 */
	DeviceDataValue getDeviceData(String deviceDataType) throws DeviceDataStoreException;
}
