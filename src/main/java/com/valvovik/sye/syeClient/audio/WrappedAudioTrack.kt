/*
 * Wraps a generated track description in the ISyeAudioTrack interface by copying its fields once
 * at construction, and maps codec names to Android AudioTrack encodings. SyeAudioManager calls the
 * encoding lookups when it builds an output track: AAC yields 16-bit PCM because it is decoded
 * first, while the Dolby codecs yield compressed encodings, and only the API 28 variant knows AC4.
 */
package com.valvovik.sye.syeClient.audio

import android.annotation.TargetApi
import android.media.AudioFormat
import android.os.Build
import com.valvovik.sye.syeClient.generated.AudioTrack2
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import kotlin.jvm.JvmStatic

class WrappedAudioTrack(audioTrack: AudioTrack2) : ISyeAudioTrack {
    override val bitrate: Int = audioTrack.bitrate
    override val sampleRate: Int = audioTrack.samplerate
    override val numChannels: Int = audioTrack.numChannels
    override val trackId: Long = audioTrack.trackId
    override val tsStreamType: Int = audioTrack.tsStreamType
    override val language: String = audioTrack.language
    override val codecName: String = audioTrack.codec.name
    override val mimeType: String = audioTrack.mimeType

    companion object {
        @JvmStatic
        fun fromTrack(audioTrack: AudioTrack2?): ISyeAudioTrack? {
            return audioTrack?.let { WrappedAudioTrack(it) }
        }

        @JvmStatic
        fun fromTrackList(audioTrackList: List<AudioTrack2>): List<ISyeAudioTrack> {
            val res: MutableList<ISyeAudioTrack> = mutableListOf()
            audioTrackList.forEach() {
                val track = fromTrack(it)
                if(track != null) {
                    res.add(track)
                }
            }
            return res
        }

        @JvmStatic
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        fun getAudioTypeId(track: ISyeAudioTrack): Int? {
            return when {
                track.codecName == AudioCodec.AAC.name -> AudioFormat.ENCODING_PCM_16BIT
                track.codecName == AudioCodec.AC3.name -> AudioFormat.ENCODING_AC3
                track.codecName == AudioCodec.EC3.name -> AudioFormat.ENCODING_E_AC3
                else -> null
            }
        }

        @JvmStatic
        @TargetApi(Build.VERSION_CODES.P)
        fun getAudioTypeIdApi28(track: ISyeAudioTrack): Int? {
            return when {
                track.codecName == AudioCodec.AAC.name -> AudioFormat.ENCODING_PCM_16BIT
                track.codecName == AudioCodec.AC3.name -> AudioFormat.ENCODING_AC3
                track.codecName == AudioCodec.EC3.name -> AudioFormat.ENCODING_E_AC3
                track.codecName == AudioCodec.AC4.name -> AudioFormat.ENCODING_AC4
                else -> null
            }
        }
    }
}
