/*
 * Caches device attribute values in one process-wide singleton, fetching each value on its first
 * request and reusing it afterwards. Reads and writes are both synchronized on that instance, so
 * concurrent first requests for one attribute fetch it only once.
 */
package com.amazon.identity.auth.device.attribute;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.identity.auth.device.utils.DcpLog;

import java.util.EnumMap;

public final class DeviceAttributeStore
{
    private static final DeviceAttributeStore INSTANCE;
    private static final String TAG;
    private final EnumMap<DeviceAttribute, Object> attributeValues;
    
    static {
        TAG = DeviceAttributeStore.class.getName();
        INSTANCE = new DeviceAttributeStore();
    }
    
    private DeviceAttributeStore() {
        this.attributeValues = new EnumMap<DeviceAttribute, Object>(DeviceAttribute.class);
    }
    
    private Object fetchAndCache(final Context context, final DeviceAttribute key) {
        // The lock is reentrant, so entering it again from getAttribute, which already holds it,
        // does not block.
        synchronized (this) {
            final Object value = key.fetchValue(context);
            // Empty strings are returned but not cached, so they are fetched again next time
            if (value instanceof String && TextUtils.isEmpty((CharSequence)value)) {
                return value;
            }
            DcpLog.info(DeviceAttributeStore.TAG, String.format("Setting device attribute %s to %s", key.toString(), value));
            // A null value is stored here too, but a later get returns null and reads as a miss,
            // so null attributes are fetched again on every call.
            this.attributeValues.put(key, value);
            return value;
        }
    }
    
    public static DeviceAttributeStore getInstance() {
        return DeviceAttributeStore.INSTANCE;
    }
    
    public Object getAttribute(final Context context, final DeviceAttribute key) {
        synchronized (this) {
            Object value = this.attributeValues.get(key);
            if (value == null) {
                value = this.fetchAndCache(context, key);
            }
            return value;
        }
    }
}
