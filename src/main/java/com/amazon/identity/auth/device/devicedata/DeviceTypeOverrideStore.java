package com.amazon.identity.auth.device.devicedata;

import android.content.Context;

import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.utils.DeviceSerialUtils;
import com.amazon.identity.auth.device.utils.DeviceTypeUtils;

/**
 * Chain in front of another device data store and force the device type and serial number values to be
 * the override values, if any are provided.
 */
public class DeviceTypeOverrideStore implements DeviceDataStore2 {
	private DeviceDataValue deviceTypeOverride = null;
	private DeviceDataValue serialNumberOverride = null;
	private final DeviceDataStore2 delegate;

	/**
	 * Overrides are read once here, so later changes to them are not seen by this instance.
	 */
	public DeviceTypeOverrideStore(final DeviceDataStore2 impl, final Context context) {
		delegate = impl;
		String data = DeviceTypeUtils.getOverrideDeviceType(context);
		if (data != null) {
			// Reported as cached rather than generated per request.
			deviceTypeOverride = new DeviceDataValue(data, true);
		}

		data = DeviceSerialUtils.getOverrideSerialNumber(context);
		if (data != null) {
			serialNumberOverride = new DeviceDataValue(data, true);
		}
	}

	/**
	 * Override device type for "DeviceType" and the serial number for "Device Serial Number" pulls passed
	 * through this interface to those defined by the caller, if provided. Else delegate to the underlying store.
	 */
	@Override
	public DeviceDataValue getDeviceData(final String deviceDataType) throws DeviceDataStoreException {
		// Keys match exactly and case-sensitively. Device type is checked before serial number. A
		// null type fails both checks and goes to the delegate.
		if (deviceTypeOverride != null && "DeviceType".equals(deviceDataType)) {
			return deviceTypeOverride;
		} else if (serialNumberOverride != null && "Device Serial Number".equals(deviceDataType)) {
			return serialNumberOverride;
		} else {
			return delegate.getDeviceData(deviceDataType);
		}
	}
}
