package com.valvovik.sye.syeClient

/**
 * Passed to [ISyePlayer.synchronize]; the native player calls back through it to fetch the wanted
 * state.
 */
interface ISyePlayerSynchronizationCallback
