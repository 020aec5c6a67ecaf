/*
 * Looks up codec names in server-configurable string maps and turns the mapped name into an
 * AudioStreamType or VideoStreamType constant. An unknown codec returns null. A mapped value that
 * names no constant makes valueOf throw IllegalArgumentException.
 */
package com.amazon.avod.media

import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.Locale

/**
 * Maps codec names to stream types using server-configurable FourCC maps.
 */
object ExternalFourCCMapper {
    private const val mVideoCodecNameIndex = 0
    private const val mCodecNameSplitter = "."
    val mFourCCMapConfig = FourCCMapConfig

    fun mapAudioCodecToStreamType(codecName: String): AudioStreamType? {
        val fourCCMap = mFourCCMapConfig.mAudioFourCCMap.value
        // The audio key is the whole lowercased codec string, so "MP4A.40.2" matches the key
        // "mp4a.40.2" and yields valueOf("AACL").
        val streamTypeName = fourCCMap[codecName.lowercase(Locale.getDefault())]
        return if (streamTypeName != null) AudioStreamType.valueOf(streamTypeName) else null
    }

    fun mapVideoCodecToStreamType(codecName: String): VideoStreamType? {
        val fourCCMap = mFourCCMapConfig.mVideoFourCCMap.value
        // Kotlin's split with a String delimiter matches it literally, so "avc1.64001F" keeps only
        // "avc1", which maps to H264.
        val codecNameFourCC = codecName.split(mCodecNameSplitter)[mVideoCodecNameIndex]
        val streamTypeName = fourCCMap[codecNameFourCC.lowercase(Locale.getDefault())]
        return if (streamTypeName != null) VideoStreamType.valueOf(streamTypeName) else null
    }

    object FourCCMapConfig : MediaConfigBase() {
        private const val mElementSplitter = ","
        private const val mKeyValueSplitter = ":"
        /**
         * The default string is split on "," into entries and on ":" into key and value, so
         * "hvc1:H265" becomes hvc1 → H265. The keys are lowercase to match the lowercased lookups.
         */
        val mVideoFourCCMap: ConfigurationValue<Map<String, String>> = newStringMapConfigValue(
            "playback_videoFourCCMap",
            "avc1:H264,h264:H264,hev1:H265,hvc1:H265",
            mElementSplitter,
            mKeyValueSplitter,
            ConfigType.SERVER
        )
        val mAudioFourCCMap: ConfigurationValue<Map<String, String>> = newStringMapConfigValue(
            "playback_audioFourCCMap",
            "mp4a.40.2:AACL,mp4a.40.5:AACH,mp4a.40.29:AACHV2,ec-3:DDP",
            mElementSplitter,
            mKeyValueSplitter,
            ConfigType.SERVER
        )
    }
}
