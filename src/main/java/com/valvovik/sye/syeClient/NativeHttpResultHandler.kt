package com.valvovik.sye.syeClient

/**
 * Delivers an HTTP result back to the native callback.
 *
 * @param callbackPointer is the pointer to the native callback.
 */
@Suppress("KotlinJniMissingFunction", "CanBeParameter")
class NativeHttpResultHandler(private val callbackPointer: Long) {

    /**
     * The native side takes a non-null String, so null never reaches it from Kotlin.
     */
    private external fun onResult(callbackPointer: Long, responseBody: String, responseCode: Int)

    /**
     * Delivers the response to the native callback; a null body is passed on as an empty string.
     *
     * @param responseBody is a String of the responseBody
     * @param responseCode is an Int of the responseCode
     */
    fun deliverResult(responseBody: String?, responseCode: Int) {

        // A missing body is sent as an empty string, and the response code is passed through
        // unchanged. For example, a null body with code 404 arrives natively as ("", 404).
        val data = responseBody ?: ""

        onResult(callbackPointer, data, responseCode)

    }

}
