package com.valvovik.sye.syeClient

/**
 * The native side of the player callbacks, bound to one native player configuration.
 */
class NativeCallbacks(val configHandle: Long)
