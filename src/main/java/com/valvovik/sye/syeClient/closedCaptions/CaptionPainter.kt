/*
 * Strategy for drawing one caption cell onto an Android Canvas.
 */
package com.valvovik.sye.syeClient.closedCaptions

import android.graphics.Canvas

interface CaptionPainter {
    fun draw(cell: CaptionCell, canvas: Canvas)
}
