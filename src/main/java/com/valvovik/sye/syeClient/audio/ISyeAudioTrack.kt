/*
 * Read-only description of one audio track: stream type, codec, channels, bitrate, sample rate,
 * language and id.
 */
package com.valvovik.sye.syeClient.audio

interface ISyeAudioTrack {
    val tsStreamType: Int
    val mimeType: String
    val codecName: String

    val numChannels: Int
    val bitrate: Int
    val sampleRate: Int
    val language: String
    val trackId: Long
}
