package com.amazon.avod.content.smoothstream.quality

/**
 * Told by a [HighFrameRateQualityHolderInterface] when its bitrate or resolution caps change, so
 * that it can recompute whatever it cached from them.
 */
interface QualityCappingUpdateListener {
    /**
     * Recomputes the state derived from the holder's caps.
     */
    fun update()
}
