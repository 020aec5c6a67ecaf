/*
 * Keeps one process-wide settings `Bundle`, read through `get()`. Each constructor call replaces
 * that bundle, and the no-argument form installs an empty one.
 */
package com.valvovik.sye.syeClient

import android.os.Bundle

class SyeAPIConfig {
    companion object {
        private var settings = Bundle()

        @JvmStatic
        fun get(): Bundle {
            return settings
        }
    }

    constructor() {
        settings = Bundle()
    }

    constructor(additionalSettings: Bundle) {
        settings = additionalSettings
    }
}
