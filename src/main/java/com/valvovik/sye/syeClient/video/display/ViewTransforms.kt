/*
 * Non-instantiable holder for ViewTransform, an immutable scale and translation on each axis,
 * exposed as plain Java fields.
 */
package com.valvovik.sye.syeClient.video.display

class ViewTransforms private constructor() {
    class ViewTransform(
        @JvmField val scaleX: Float,
        @JvmField val scaleY: Float,
        @JvmField val translateX: Float,
        @JvmField val translateY: Float
    )

    companion object
}
