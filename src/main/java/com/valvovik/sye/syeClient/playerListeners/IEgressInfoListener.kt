package com.valvovik.sye.syeClient.playerListeners

/**
 * Timings of the player's contact with the egress server, in milliseconds.
 */
interface IEgressInfoListener {
    fun onEgressAllocated(allocationTimeMillis: Int)

    fun onEgressContact(timeToResponseMillis: Int)

    fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
}
