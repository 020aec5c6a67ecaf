/*
 * Picks the resolution a video decoder should be sized for by comparing the codec's largest
 * supported width and height with the widest track in the stream. It is a stateless companion
 * helper. The codec limits are queried only on Lollipop and later; on older devices both stay 0.
 */
package com.valvovik.sye.syeClient.video.codec.impl

import android.media.MediaCodec
import android.os.Build
import com.valvovik.sye.syeClient.logging.Logger2
import com.valvovik.sye.syeClient.util.LogCategories
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.SyeVideoTrackImpl
import com.valvovik.sye.syeClient.video.display.MutableResolution
import com.valvovik.sye.syeClient.video.display.VideoResolution2

class VideoDecoderUtil {
    companion object {
        var tag: String = "VideoDecoderUtil"
        private val logger = Logger2.factory.configureTag(tag, LogCategories.LogCategory.Video)
        private var enabled = true

        fun isEnabled(): Boolean {
            return enabled
        }

        fun chooseMaxResolution(
            decoder: MediaCodec,
            syeVideoTrack: ISyeVideoTrack,
            syeVideoTracks: List<ISyeVideoTrack>
        ): VideoResolution2 {
            var maxW = 0
            // The mime type is asserted non-null, so a track without one throws here.
            val mimeType: String = SyeVideoTrackImpl.toMimeType(syeVideoTrack)!!
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                maxW = decoder.codecInfo.getCapabilitiesForType(mimeType).videoCapabilities.supportedWidths.upper
                logger.verbose(tag, "maxW = $maxW")
            }
            val mimeType2: String = SyeVideoTrackImpl.toMimeType(syeVideoTrack)!!
            var maxH = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                maxH = decoder.codecInfo.getCapabilitiesForType(mimeType2).videoCapabilities.supportedHeights.upper
                logger.verbose(tag, "maxH = $maxH")
            }
            val chosenResolution: MutableResolution = MutableResolution(maxW, maxH)
            val maxStreamResolution: MutableResolution = MutableResolution()
            // Keeps the first track of greatest width. A later track of equal width but greater
            // height does not replace it, and an empty list leaves 0x0.
            if (syeVideoTracks.isNotEmpty()) {
                for (t in syeVideoTracks) {
                    if (t.width > maxStreamResolution.width) {
                        maxStreamResolution.setSize(t.width, t.height)
                    }
                }
            }

            // Only widths are compared. With codec 1920x1088 and track 3840x2160 the result is
            // 1920x1088; with codec 4096x2304 and track 1280x720 it is 1280x720. Before Lollipop
            // the codec limits are 0x0, so any track with a nonzero width yields 0x0.
            return if (chosenResolution.width < maxStreamResolution.width) chosenResolution else maxStreamResolution
        }
    }
}
