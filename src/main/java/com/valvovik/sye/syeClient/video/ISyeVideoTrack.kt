package com.valvovik.sye.syeClient.video

/**
 *  Wrapper class for the generated VideoTrack
 */
interface ISyeVideoTrack {

    val bitrate: Int
    val width: Int
    val height: Int
    val trackId: Long
    val tsStreamType: Int
    /**
     * codecName is the VideoCodec enum name, such as H264 or HEVC.
     */
    val codecName: String
    val mimeType: String
}
