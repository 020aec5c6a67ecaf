package com.valvovik.sye.syeClient.timeshift

import android.graphics.Bitmap

/**
 * Wrapper class for Image2
 */
interface ISyeThumbnail {
    /**
     * Server-side capture time of this thumbnail, in UTC milliseconds.
     */
    val serverUtcTimeMillis: Long

    /**
     * Encoded image bytes; bitmap is decoded from these on demand.
     */
    val data: ByteArray

    val mimeType: String

    val width: Int

    val height: Int

    /**
     * @return The bitmap of the thumbnail or null if the data could not be decoded.
     */
    val bitmap: Bitmap?
}
