/*
 * Error callbacks: onError for a plain error, and onErrorRetry when the error comes with a retry
 * delay in milliseconds.
 */
package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.generated.enums.SyePlayerError

interface IErrorListener {
    fun onError(error: SyePlayerError, message: String)

    fun onErrorRetry(error: SyePlayerError, message: String, retryAfterMillis: Int)
}
