package com.valvovik.sye.syeClient

/**
 * Interface to a Http implementation used by the native code.
 * Requests and headers are passed as Strings.
 */
@Suppress("KotlinJniMissingFunction")
interface IHTTPTransportWrapper {

    /**
     * Take the inputs from JNI for a HTTP GET
     *
     * @param url                   is a String of the URL to be requested
     * @param httpResultHandlerPointer native callback pointer
     */
    fun doGET(url: String, httpResultHandlerPointer: Long)

    /**
     * Take the inputs from JNI for a HTTP POST
     *
     * @param url                   is a String of the URL to be requested
     * @param headersJsonMap        is a String of headers as JSON
     * @param body                  is a String of body for POST requests
     * @param httpResultHandlerPointer native callback pointer
     */
    fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long)

}
