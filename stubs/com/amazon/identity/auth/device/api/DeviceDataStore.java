// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.DeviceDataStore (no registry serves it).
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Values that describe this device. A value is what {@link #setValue} stored; the device type
 * falls back to the application's string resource "map_device_type"; the serial number is made
 * once per installation and kept. Keys with no value read as null.
 */
public class DeviceDataStore {
    private static final String PREFERENCES = "map_standin_device_data";
    private static final String DEVICE_TYPE_RESOURCE = "map_device_type";
    private static DeviceDataStore sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private DeviceDataStore(final Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPreferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized DeviceDataStore getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new DeviceDataStore(context);
        }
        return sInstance;
    }

    public synchronized String getValue(final String key) throws DeviceDataStoreException {
        if (key == null) {
            throw new DeviceDataStoreException("No device data key given");
        }
        final String stored = mPreferences.getString(key, null);
        if (stored != null) {
            return stored;
        }
        if (DeviceDataKeys.KEY_DEVICE_SERIAL_NUMBER.equals(key)) {
            final String serial = LocalAccountStore.randomHex(16).toUpperCase(Locale.US);
            mPreferences.edit().putString(key, serial).commit();
            return serial;
        }
        if (DeviceDataKeys.KEY_DEVICE_TYPE.equals(key)) {
            final Resources resources = mContext.getResources();
            final int id = resources.getIdentifier(DEVICE_TYPE_RESOURCE, "string", mContext.getPackageName());
            return id == 0 ? null : resources.getString(id);
        }
        return null;
    }

    /** The stand-in's own setting: stores a device data value. */
    public synchronized void setValue(final String key, final String value) {
        mPreferences.edit().putString(key, value).commit();
    }
}
