package com.amazon.identity.auth.device.devicedata;

public class DeviceDataValue {
	/**
	 * Both fields are final, so a value never changes once built.
	 */
	public final String value;		//The raw value data type for this result.

	/**
	 * Whether the device data value came from cache or was generated at time of request.
	 */
	public final boolean cached;

	public DeviceDataValue(final String value, final boolean cached) {
		this.value = value;
		this.cached = cached;
	}
}
