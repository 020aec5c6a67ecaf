/*
 * Tracks the device's current audio capabilities and reports only real changes to a listener. The
 * state starts at the default; each later plug broadcast is turned into a new AudioCapabilities,
 * which replaces the stored one and is passed to the listener only when it is not equal to it.
 */
package com.valvovik.sye.syeClient.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class AudioCapabilitiesMonitor(val context: Context, private val listener: Listener) {
    interface Listener {
        fun onAudioCapabilitiesChanged(audioCapabilities: AudioCapabilities)
    }

    companion object {
        /**
         * An N_MR1 build whose codename starts with 'O' is treated as API level O.
         */
        private val apiLevel = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 && Build.VERSION.CODENAME.get(0) == 'O') {
            Build.VERSION_CODES.O
        } else {
            Build.VERSION.SDK_INT
        }
    }

    /**
     * No receiver exists below API 21.
     */
    val receiver: BroadcastReceiver? = if (apiLevel >= 21) PlugReceiver() else null
    var audioCapabilities = AudioCapabilities.default

    inner class PlugReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The sticky broadcast delivered at registration is ignored, so the stored value stays
            // at the default until a later broadcast arrives.
            if (!isInitialStickyBroadcast) {
                val audioCapabilities = AudioCapabilities.fromIntent(intent)
                if (audioCapabilities != this@AudioCapabilitiesMonitor.audioCapabilities) {
                    this@AudioCapabilitiesMonitor.audioCapabilities = audioCapabilities
                    listener.onAudioCapabilitiesChanged(audioCapabilities)
                }
            }
        }
    }
}
