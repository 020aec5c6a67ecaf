/*
 * Sink for decoded audio: samples are enqueued, playback position is read in microseconds, a
 * track-finished callback is set, and release ends it.
 */
package com.valvovik.sye.syeClient.audio

import com.valvovik.sye.syeClient.audio.AudioDecoder.TrackFinishedListener

interface AudioOutput {
    fun release()
    fun setCallback(listener: TrackFinishedListener)
    fun enqueue(sample: AudioSample)
    fun getPlaybackTimeMicros(): Long

    interface SampleListener {
        @Throws(InterruptedException::class)
        fun onSample(data: ByteArray?, presentationTimeMicros: Long)
    }
}
