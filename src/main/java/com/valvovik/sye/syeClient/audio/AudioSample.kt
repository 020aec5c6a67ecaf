/*
 * Holds one chunk of audio bytes with its presentation time in microseconds and track id.
 */
package com.valvovik.sye.syeClient.audio

class AudioSample(@JvmField val audioData: ByteArray, @JvmField val presentationTimeMicros: Long, @JvmField val trackId: Long)
