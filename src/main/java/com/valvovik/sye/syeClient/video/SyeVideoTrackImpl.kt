/*
 * Wraps a generated VideoTrack as an immutable ISyeVideoTrack by copying its fields at
 * construction. The companion builds single wrappers or lists of them and maps a track's codec to
 * an Android MediaFormat MIME type or to a VideoCodec. Only H264 and HEVC are recognized by that
 * mapping.
 */
package com.valvovik.sye.syeClient.video

import android.media.MediaFormat
import com.valvovik.sye.syeClient.generated.VideoTrack
import com.valvovik.sye.syeClient.generated.enums.VideoCodec

internal class SyeVideoTrackImpl private constructor(videoTrack: VideoTrack) : ISyeVideoTrack {
    override val bitrate: Int
    override val width: Int
    override val height: Int
    override val trackId: Long
    override val tsStreamType: Int
    private val codec: VideoCodec
    override val mimeType: String
    override val codecName: String
        get() = codec.name

    init {
        bitrate = videoTrack.bitrate
        width = videoTrack.width
        height = videoTrack.height
        trackId = videoTrack.trackId
        tsStreamType = videoTrack.tsStreamType
        codec = videoTrack.codec
        mimeType = videoTrack.mimeType
    }

    companion object {
        @JvmStatic
        fun create(videoTrack: VideoTrack?): ISyeVideoTrack? {
            // A null track yields null.
            return if (videoTrack != null) SyeVideoTrackImpl(videoTrack) else null
        }

        @JvmStatic
        fun createList(videoTrackList: List<VideoTrack>): List<ISyeVideoTrack> {
            val list: MutableList<ISyeVideoTrack> = ArrayList()
            // Null elements, which Java callers can pass, are skipped, so the result can be
            // shorter than the input.
            for (videoTrack in videoTrackList) {
                val createdItem = create(videoTrack)
                if (createdItem != null) {
                    list.add(createdItem)
                }
            }
            return list
        }

        @JvmStatic
        fun toMimeType(track: ISyeVideoTrack): String? {
            // Derives the type from codecName, not the stored mimeType. H264 becomes
            // MIMETYPE_VIDEO_AVC, HEVC becomes MIMETYPE_VIDEO_HEVC, and any other codec gives
            // null.
            return if (track.codecName == VideoCodec.H264.name) MediaFormat.MIMETYPE_VIDEO_AVC else if (track.codecName == VideoCodec.HEVC.name) MediaFormat.MIMETYPE_VIDEO_HEVC else null
        }

        @JvmStatic
        fun toCodec(track: ISyeVideoTrack): VideoCodec? {
            // Recovers the enum from its name. For example, "HEVC" gives VideoCodec.HEVC, and any
            // other codec gives null.
            return if (track.codecName == VideoCodec.H264.name) VideoCodec.H264 else if (track.codecName == VideoCodec.HEVC.name) VideoCodec.HEVC else null
        }
    }
}
