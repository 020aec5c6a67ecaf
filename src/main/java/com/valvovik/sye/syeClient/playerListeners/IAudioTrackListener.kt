/*
 * Callbacks for the audio track list and for switches between tracks; from is nullable, while to
 * never is.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack

interface IAudioTrackListener {
    fun onAudioTracks(audioTracks: List<@JvmSuppressWildcards ISyeAudioTrack>)

    fun onAudioTrackChange(from: ISyeAudioTrack?, to: ISyeAudioTrack)
}
