package com.amazon.avod.sdk;

/**
 * Told when a request to the Amazon Video app fails: when the service answers with a non-success call
 * response, or the call to the service itself fails. Calls come on the main (UI) thread.
 */
public interface ResponseHandler {
    /**
     * @param errorCode the service's error code, or null if it sent none
     * @param message the service's message, or null if it sent none
     */
    void onFailure(String errorCode, String message);
}
