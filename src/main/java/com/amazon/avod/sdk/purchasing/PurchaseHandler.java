package com.amazon.avod.sdk.purchasing;

/**
 * Receives the result of a purchase request, on the main (UI) thread.
 */
public interface PurchaseHandler {
    /**
     * The purchase went through.
     */
    void handleSuccess();

    /**
     * The purchase failed.
     *
     * @param purchaseError what the service said went wrong, or null if the cause is unknown.
     */
    void handleFailure(PurchaseErrorResponse purchaseError);

    /**
     * The service has something to tell the user that is neither success nor failure.
     */
    void handleOutOfBandNotification(OutOfBandNotification outOfBandNotification);
}
