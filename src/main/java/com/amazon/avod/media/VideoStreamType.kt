package com.amazon.avod.media

import com.google.common.base.Preconditions

enum class VideoStreamType(val fourCC: String) {
    /**
     * Advanced Video Codec.  Aka H264.  Aka MPEG-4 AVC/H.264.
     */
    H264("AVC1"),

    /**
     * A successor to H264, notable for being able to provide higher quality encoding at lower bitrates.
     */
    H265("HEV1");

    init {
        // Runs for each constant when the enum loads, so a code of another length fails
        // initialization.
        Preconditions.checkArgument(fourCC.length == 4, "fourCC must be 4 characters long")
    }
}
