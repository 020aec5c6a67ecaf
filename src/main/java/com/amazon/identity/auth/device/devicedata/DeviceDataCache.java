/*
 * Keeps one process-wide map from device data type names to string values, shared by every caller
 * through a lazily created singleton.
 */
package com.amazon.identity.auth.device.devicedata;

import com.amazon.identity.auth.device.utils.DcpLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Static singleton in-memory cache map for device data values.
 */
public final class DeviceDataCache {

	private static final String TAG = DeviceDataCache.class.getName();
	private static volatile DeviceDataCache instance = null;
	/**
	 * ConcurrentHashMap rejects null keys and values, so a null type or value throws
	 * NullPointerException.
	 */
	private final ConcurrentHashMap<String, String> entries = new ConcurrentHashMap<String, String>();

	private DeviceDataCache() {
	}

	public static DeviceDataCache getInstance() {
		// The volatile field lets the unlocked check skip locking once built, and the locked
		// recheck stops two racing threads from each creating an instance.
		if (instance == null) {
			synchronized (DeviceDataCache.class) {
				if (instance == null) {
					instance = new DeviceDataCache();
				}
			}
		}
		return instance;
	}

	public void clear() {
		DcpLog.trace(TAG);
		entries.clear();
	}

	public boolean containsKey(final String deviceDataType) {
		return entries.containsKey(deviceDataType);
	}

	public String get(final String deviceDataType) {
		return entries.get(deviceDataType);
	}

	public void put(final String deviceDataType, final String value) {
		entries.put(deviceDataType, value);
	}
}
