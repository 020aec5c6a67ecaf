/*
 * Holds a width and height whose getters, setSize, isValid and toString lock on the instance, so a
 * write on one thread is visible to readers on another.
 */
package com.valvovik.sye.syeClient.video.display

class MutableResolution : VideoResolution2 {
    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    constructor(resolution: VideoResolution2) {
        width = resolution.width
        height = resolution.height
    }

    /**
     * Leaves the size at 0x0, which isValid reports as invalid until setSize is called.
     */
    constructor()

    override var width: Int = 0
        get() {
            synchronized(this) { return field }
        }
        private set

    /**
     * Locking across both assignments keeps toString and isValid from seeing a new width with an
     * old height.
     */
    fun setSize(width: Int, height: Int) {
        synchronized(this) {
            this.width = width
            this.height = height
        }
    }

    override var height: Int = 0
        get() {
            synchronized(this) { return field }
        }
        private set

    fun matchesSize(width: Int, height: Int): Boolean {
        return this.width == width && this.height == height
    }

    fun isValid(): Boolean {
        synchronized(this) { return this.width != 0 && this.height != 0 }
    }

    override fun toString(): String {
        synchronized(this) { return "${width}x$height" }
    }
}
