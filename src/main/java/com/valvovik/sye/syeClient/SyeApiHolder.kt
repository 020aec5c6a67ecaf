/*
 * Exposes device information as a static property for callers.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.device.DeviceInfo
import com.valvovik.sye.syeClient.logging.Logger2

class SyeApiHolder {
    companion object {
        private val logger = Logger2.getInstance()

        /**
         * Each read calls SyeAPI.getDeviceInfo(); nothing is cached.
         */
        @JvmStatic
        val api: DeviceInfo
            get() = SyeAPI.getDeviceInfo()
    }
}
