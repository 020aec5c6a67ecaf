/*
 * Wraps an Image2 sample as an ISyeThumbnail by copying its timestamp, bytes, MIME type and size
 * once at construction, then decoding the bytes into a Bitmap only when the bitmap property is
 * first read. Instances come only from create, which maps a null sample to null.
 */
package com.valvovik.sye.syeClient.timeshift

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.valvovik.sye.syeClient.generated.Image2
import com.valvovik.sye.syeClient.logging.Logger2

internal class SyeThumbnailImpl private constructor(thumbnailSample: Image2) : ISyeThumbnail {

    override val serverUtcTimeMillis: Long
    override val data: ByteArray
    override val mimeType: String
    override val width: Int
    override val height: Int

    /**
     * Holds the decoded image once a decode succeeds. A failed decode leaves it null.
     */
    private var decodedBitmap: Bitmap? = null

    private val logger = Logger2.getInstance()
    private val tag = SyeThumbnailImpl::class.java.name

    init {
        serverUtcTimeMillis = thumbnailSample.serverUtcTimeMillis
        data = thumbnailSample.data
        mimeType = thumbnailSample.mimeType
        width = thumbnailSample.width
        height = thumbnailSample.height
    }

    // Decoded lazily on first access and cached
    override val bitmap: Bitmap?
        get() {
            // Locking on the instance means concurrent first reads decode only once and all get
            // the same Bitmap.
            synchronized(this) {
                if (decodedBitmap == null) {
                    decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                    // A null result is not remembered, so every later read decodes again and logs
                    // this warning again.
                    if (decodedBitmap == null) {
                        Logger2.warn(tag, "The image could not be decoded by BitmapFactory.")
                    }
                }
                return decodedBitmap
            }
        }

    companion object {
        @JvmStatic
        fun create(thumbnailSample: Image2?): ISyeThumbnail? {
            // A null sample yields null instead of a wrapper.
            thumbnailSample ?: return null
            return SyeThumbnailImpl(thumbnailSample)
        }
    }
}
