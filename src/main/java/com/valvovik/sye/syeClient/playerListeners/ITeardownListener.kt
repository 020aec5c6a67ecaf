package com.valvovik.sye.syeClient.playerListeners

interface ITeardownListener {
    /**
     * Called once when the player has been torn down.
     */
    fun onTeardown()
}
