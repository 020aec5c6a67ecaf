/*
 * Collects URL parameters as string pairs, URL-encoding each key and value as UTF-8 only while the
 * playback resource config asks for it at the time of the call. put runs both sides through
 * encodeUTF8 and stores the pair only if both come back non-null.
 */
package com.amazon.avod.media.service

import com.amazon.avod.playbackresource.PlaybackResourceConfig
import com.amazon.avod.util.DLog
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/**
 * A UrlParamsMap is a map of String pairs. This class ensures that the parameters will be correctly UTF8
 * encoded if that is desired.
 */
class UrlParamsMap {
    private val playbackResourceConfig: PlaybackResourceConfig
    private val mutableParamsMap: MutableMap<String, String> = HashMap()

    constructor(playbackResourceConfig: PlaybackResourceConfig) {
        this.playbackResourceConfig = playbackResourceConfig
    }

    constructor()
            : this(PlaybackResourceConfig.getInstance())

    fun getParamsMap(): Map<String, String> {
        // Returns the live backing map, so later puts show through this view.
        return mutableParamsMap
    }

    private fun encodeUTF8(param: String): String? {
        var encodedParam: String? = param
        try {
            if (playbackResourceConfig.shouldUTF8EncodeCommonParams()) {
                encodedParam = URLEncoder.encode(encodedParam, "UTF-8")
            }
        } catch (e: UnsupportedEncodingException) {
            DLog.exceptionf(e, "Unable to encode $encodedParam")
            // A null here makes put drop the whole pair.
            encodedParam = null
        }
        return encodedParam
    }

    fun put(key: String?, value: String?) {
        val encodedKey = if (key != null) encodeUTF8(key) else null
        val encodedValue = if (value != null) encodeUTF8(value) else null
        // A missing or unencodable key or value skips the pair; a repeated key overwrites the
        // earlier value.
        if (encodedKey != null && encodedValue != null) {
            mutableParamsMap[encodedKey] = encodedValue
        }
    }
}
