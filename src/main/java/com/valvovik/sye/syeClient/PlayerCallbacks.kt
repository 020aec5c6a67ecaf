package com.valvovik.sye.syeClient

/**
 * The player callbacks a configuration carries, delivered through its native callbacks.
 */
class PlayerCallbacks(val nativeCallbacks: NativeCallbacks)
