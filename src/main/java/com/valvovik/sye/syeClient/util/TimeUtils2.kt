/*
 * Time source for measuring intervals in microseconds.
 */
package com.valvovik.sye.syeClient.util

class TimeUtils2 {
    companion object {
        @JvmStatic
        fun currentMicros(): Long {
            // Based on the monotonic nanoTime clock, so not wall-clock time. For example,
            // 5,000,000 ns gives 5000.
            return System.nanoTime() / 1000
        }
    }
}
