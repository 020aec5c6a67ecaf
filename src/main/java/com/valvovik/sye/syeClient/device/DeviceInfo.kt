/*
 * Gathers device identity once, at construction: a hashed ANDROID_ID, normalized model and
 * manufacturer names, the OS API level, a display name and whether the device has a touchscreen.
 * Model and manufacturer get their first letter uppercased and spaces replaced by underscores. The
 * model also loses a leading manufacturer prefix, so the default display name "Manufacturer_Model"
 * does not repeat it. A caller-supplied label replaces that display name.
 */
package com.valvovik.sye.syeClient.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Locale
import java.util.UUID

class DeviceInfo(context: Context, label: String?) {
    private val tag = "DeviceInfo"

    @JvmField
    val androidId = hashedAndroidId(context)

    @JvmField
    val model: String

    @JvmField
    val manufacturer: String

    @JvmField
    val platform = "Android"

    /**
     * This is the API level as text, not the release name.
     */
    @JvmField
    val osVersion = Build.VERSION.SDK_INT.toString()

    @JvmField
    val sdkInt = Build.VERSION.SDK_INT

    @JvmField
    val deviceName: String

    @JvmField
    val lacksTouchscreen: Boolean

    init {
        // Strip the manufacturer prefix (and a following separator) from the model name.
        val manufacturer = capitalize(Build.MANUFACTURER)
        var model = Build.MODEL
        // The prefix match is case-sensitive against the capitalized manufacturer; e.g.
        // manufacturer "foo" and model "Foo Bar 2" give "Bar 2", then model "Bar_2" and name
        // "Foo_Bar_2".
        if (model.startsWith(manufacturer) && manufacturer.length <= model.length) {
            model = model.substring(manufacturer.length)
            if (model.startsWith("_") || model.startsWith(" ")) {
                model = model.substring(1)
            }
        }
        this.model = capitalize(model).replace(" ", "_")
        this.manufacturer = capitalize(Build.MANUFACTURER).replace(" ", "_")
        // A non-null label wins, even an empty one.
        this.deviceName = label ?: "${this.manufacturer}_${this.model}"

        val packageManager = context.packageManager
        packageManager.systemAvailableFeatures
        lacksTouchscreen = !packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    }

    companion object {
        @JvmStatic
        fun create(context: Context, label: String?): DeviceInfo {
            return DeviceInfo(context, label)
        }

        /**
         * The ID is turned into a name-based (MD5) UUID, so the same ID always yields the same
         * string and the raw value is not kept.
         */
        private fun hashedAndroidId(context: Context): String {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            try {
                val bytes = androidId.toByteArray(Charset.forName("utf8"))
                return UUID.nameUUIDFromBytes(bytes).toString()
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        }

        /**
         * Only the first character changes; English locale keeps the result independent of the
         * device locale, and null or empty input gives "".
         */
        private fun capitalize(s: String?): String {
            return if (s == null || s.isEmpty()) {
                ""
            } else {
                s.substring(0, 1).uppercase(Locale.ENGLISH) + s.substring(1)
            }
        }
    }
}
