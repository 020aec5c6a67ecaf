package com.amazon.identity.auth.device.devicedata;

import android.content.Context;
import android.os.Process;

import com.amazon.identity.auth.device.framework.DeviceInfoService;
import com.amazon.identity.auth.device.framework.FrameworkDeviceInfo;

/**
 * Device information for a secondary Android user: each user of the device is a device of its own
 * to the sign-in service, so the serial number carries the user id.
 */
public final class ProfileDeviceInfo {
    private static final int PER_USER_UID_RANGE = 100000;

    private ProfileDeviceInfo() {
    }

    /**
     * The {@link DeviceInfoService} of the current Android user.
     */
    public static class Service implements DeviceInfoService {
        private final FrameworkDeviceInfo mDevice;

        public Service(final Context context) {
            mDevice = new FrameworkDeviceInfo(context);
        }

        @Override
        public String getDeviceType() {
            return mDevice.getDeviceType();
        }

        @Override
        public String getDeviceSerialNumber() {
            final String serial = mDevice.getDeviceSerialNumber();
            return serial == null ? null : serial + "-" + Process.myUid() / PER_USER_UID_RANGE;
        }
    }
}
