/*
 * Describes which audio encodings and how many channels the device can output, plus whether HDMI
 * audio is plugged in. Instances are built from the extras of an HDMI audio plug broadcast, or
 * fall back to a 16-bit PCM stereo default. The encoding list is copied and sorted at
 * construction, so two instances compare equal regardless of the order the intent listed them.
 * Equality is what lets a listener tell a real capability change from a repeated broadcast.
 */
package com.valvovik.sye.syeClient.audio

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFormat
import android.media.AudioManager
import java.util.Arrays

/**
 * Represents the set of audio formats that a device is capable of playing.
 */
@TargetApi(21)
class AudioCapabilities(
    supportedEncodings: IntArray?,
    internal val maxChannelCount: Int,
    pluginState: Int
) {

    companion object {
        /**
         * Default: only 16-bit PCM, two channels, and plug state 1, so it reports HDMI as
         * connected.
         */
        @JvmStatic
        val default = AudioCapabilities(intArrayOf(AudioFormat.ENCODING_PCM_16BIT), 2, 1)

        private val hdmiPlugReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                when (action) {
                    AudioManager.ACTION_HDMI_AUDIO_PLUG ->
                        AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                            intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0),
                            intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
                        )
                }
            }
        }

        /**
         * A null intent yields the default; missing extras give empty encodings, zero channels and
         * plug state 1, which counts as connected.
         */
        @SuppressLint("InlinedApi")
        fun fromIntent(intent: Intent?): AudioCapabilities {
            if (intent == null) {
                return default
            }
            return AudioCapabilities(intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS),
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0),
                intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        }
    }

    private val hdmiConnected: Boolean
    val supportedEncodings: IntArray

    init {
        // A plug state of 1 means HDMI audio is plugged in
        hdmiConnected = pluginState == 1
        // Copying keeps the caller's array untouched by the sort, and a null array becomes empty.
        this.supportedEncodings = supportedEncodings?.copyOf() ?: IntArray(0)
        this.supportedEncodings?.sort()
    }

    /**
     * Compares the sorted encodings, the channel count and the HDMI flag.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        return when (other) {
            !is AudioCapabilities -> false
            else -> (Arrays.equals(supportedEncodings, other.supportedEncodings)
                && maxChannelCount == other.maxChannelCount
                && hdmiConnected == other.hdmiConnected)
        }
    }

    /**
     * hdmiConnected is left out, but equal objects still hash the same because both hashed fields
     * are compared in equals; e.g. channels 2, encodings [2]: Arrays.hashCode gives 31*1+2 = 33,
     * so 2 + 31*33 = 1025.
     */
    override fun hashCode(): Int {
        return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings)
    }

    /**
     * Labels each encoding with its AudioFormat constant name, or "invalid encoding N" for
     * unlisted values; every entry is followed by a space, so a space precedes the closing
     * bracket.
     */
    override fun toString(): String {
        var ret = "AudioCapabilities[HDMIConnected=$hdmiConnected maxChannelCount=$maxChannelCount, supportedEncodings="
        for (i in supportedEncodings) {
            ret += when (i) {
                0 -> "ENCODING_INVALID"
                2 -> "ENCODING_PCM_16BIT"
                3 -> "ENCODING_PCM_8BIT"
                4 -> "ENCODING_PCM_FLOAT"
                5 -> "ENCODING_AC3"
                6 -> "ENCODING_E_AC3"
                7 -> "ENCODING_DTS"
                8 -> "ENCODING_DTS_HD"
                9 -> "ENCODING_MP3"
                10 -> "ENCODING_AAC_LC"
                11 -> "ENCODING_AAC_HE_V1"
                12 -> "ENCODING_AAC_HE_V2"
                13 -> "ENCODING_IEC61937"
                14 -> "ENCODING_DOLBY_TRUEHD"
                15 -> "ENCODING_AAC_ELD"
                16 -> "ENCODING_AAC_XHE"
                17 -> "ENCODING_AC4"
                else -> "invalid encoding $i"
            }
            ret += " "
        }
        ret += "]"
        return ret
    }
}
