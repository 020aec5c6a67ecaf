package com.valvovik.sye.syeClient

/**
 * Factory for the HTTP transports used by the native code.
 */
@Suppress("KotlinJniMissingFunction")
interface IHTTPTransportFactoryWrapper {

    /**
     * Native code calls this to get a transport for its HTTP requests.
     */
    fun createHttpTransport(): IHTTPTransportWrapper

}
