/*
 * Positioned span of caption text: row, column, length, text and style.
 */
package com.valvovik.sye.syeClient.closedCaptions

interface CaptionCell {
    val row: Int
    val column: Int
    val length: Int
    val text: String
    val style: CaptionStyle
}
