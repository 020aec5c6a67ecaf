/*
 * Callbacks for the video track list and for switches between tracks; the previous track is
 * nullable, the new one is not.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.video.ISyeVideoTrack

interface IVideoTrackListener {
    fun onVideoTracks(videoTracks: List<@JvmSuppressWildcards ISyeVideoTrack>)

    fun onVideoTrackChange(from: ISyeVideoTrack?, to: ISyeVideoTrack)
}
