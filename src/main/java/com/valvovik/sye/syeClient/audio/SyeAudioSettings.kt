/*
 * Audio track preferences that round-trip through JSON. A null string keeps the defaults shown
 * below. readFromAudioCapabilities overwrites only the channel limit and the codec list from
 * device capabilities and leaves the preferences alone. trackId is neither read nor written by the
 * JSON methods.
 */
package com.valvovik.sye.syeClient.audio

import android.media.AudioFormat
import com.valvovik.sye.syeClient.generated.enums.AudioCodec
import com.valvovik.sye.syeClient.generated.enums.AudioTrackSwitchMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SyeAudioSettings {
    var trackId: Long = 0
    var maxChannels = 0
    var preferredChannels = 0
    var preferredBitrate = 0
    var preferredLanguage = ""
    var preferredCodec = AudioCodec.Undefined
    var switchMode = AudioTrackSwitchMode.TrackChange
    var supportedCodecs: List<AudioCodec> = listOf(AudioCodec.AAC)

    @Throws(JSONException::class)
    constructor(jsonString: String?) {
        // Every key is required; a missing or mistyped one makes getInt or getString throw
        // JSONException.
        if (jsonString != null) {
            val json = JSONObject(jsonString)
            maxChannels = json.getInt("maxChannels")
            preferredChannels = json.getInt("preferredChannels")
            preferredBitrate = json.getInt("preferredBitrate")
            preferredLanguage = json.getString("preferredLanguage")
            preferredCodec = AudioCodec.parseValue(json.getInt("preferredCodec"))
            switchMode = AudioTrackSwitchMode.parseValue(json.getInt("switchMode"))
            supportedCodecs = AudioCodec.parseJsonArray(json.getString("supportedCodecs"), java.util.ArrayList())
        }
    }

    fun readFromAudioCapabilities(audioCapabilities: AudioCapabilities) {
        maxChannels = audioCapabilities.maxChannelCount
        // PCM and any unlisted encoding map to AAC, E-AC3 maps to EC3, and toSet().toList()
        // removes duplicates keeping first-seen order; e.g. sorted encodings [2, 3, 6] become
        // [AAC, EC3], and no encodings give an empty list.
        supportedCodecs = audioCapabilities.supportedEncodings.map {
            when (it) {
                AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.ENCODING_PCM_8BIT,
                AudioFormat.ENCODING_PCM_FLOAT -> AudioCodec.AAC
                AudioFormat.ENCODING_E_AC3 -> AudioCodec.EC3
                else -> AudioCodec.AAC
            }
        }.toSet().toList()
    }

    /**
     * Enums are written by their numeric value and the codecs as a JSON array of those values.
     */
    @Throws(JSONException::class)
    fun toJson(): String {
        val json = JSONObject()
        json.put("maxChannels", maxChannels)
        json.put("preferredChannels", preferredChannels)
        json.put("preferredBitrate", preferredBitrate)
        json.put("preferredLanguage", preferredLanguage)
        json.put("preferredCodec", preferredCodec.value)
        json.put("switchMode", switchMode.value)
        val array = JSONArray()
        for (codec in supportedCodecs) {
            array.put(codec.value)
        }
        json.put("supportedCodecs", array)
        return json.toString()
    }
}
