/*
 * Log categories, each with a one-bit mask.
 */
package com.valvovik.sye.syeClient.util

interface LogCategories {
    enum class LogCategory(private val mask: Int) {
        Audio(1 shl 0),
        Video(1 shl 1),
        Transport(1 shl 2),
        /**
         * 7 is 1|2|4, the masks of all three categories.
         */
        AllLog(7);
    }
}
