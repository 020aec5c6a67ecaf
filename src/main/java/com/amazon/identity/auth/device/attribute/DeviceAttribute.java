/*
 * Enumerates device attributes, each resolving its own value from a Context by delegating to a
 * per-constant utility lookup.
 */
package com.amazon.identity.auth.device.attribute;

import android.content.Context;

import com.amazon.identity.auth.device.utils.AppUtils;
import com.amazon.identity.auth.device.utils.DeviceTypeUtils;

public enum DeviceAttribute
{
    CentralDeviceType {
        @Override
        public Object fetchValue(Context context) {
            return DeviceTypeUtils.getCentralDeviceType(context);
        }
    }, 
    CentralAPK {
        @Override
        public Object fetchValue(Context context) {
            return AppUtils.getCentralApk(context);
        }
    };
    
    /**
     * Each call performs a fresh lookup; DeviceAttributeStore is what caches the results.
     */
    public abstract Object fetchValue(final Context context);
}
