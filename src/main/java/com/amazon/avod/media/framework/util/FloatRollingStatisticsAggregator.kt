/*
 * Keeps the last size float samples in a circular buffer and updates their mean in constant time
 * on each addSample.
 */
package com.amazon.avod.media.framework.util

class FloatRollingStatisticsAggregator {
    val size: Int
    private var total = 0f
    private var rollingCounter = 0
    var sampleCount: Int = 0
        private set
    private val samples: FloatArray
    var average = 0f
        private set

    constructor(size: Int) {
        this.size = size
        rollingCounter = 0
        samples = FloatArray(size)
    }

    private fun calculateAverage(oldValue: Float, newValue: Float): Float {
        // Until the buffer fills, the overwritten slot still holds 0f, so nothing is subtracted
        // from total.
        total += newValue - oldValue
        return total / sampleCount
    }

    fun addSample(sample: Float) {
        synchronized(samples) {
            val oldValue = samples[rollingCounter]
            samples[rollingCounter] = sample
            rollingCounter++
            if (rollingCounter >= size) {
                rollingCounter = 0
            }
            // For size 3 and samples 1, 2, 3, 4, the fourth sample replaces 1, so total becomes 9
            // and average becomes 3.
            if (sampleCount < samples.size) {
                sampleCount++
            }
            average = calculateAverage(oldValue, sample)
        }
    }
}
