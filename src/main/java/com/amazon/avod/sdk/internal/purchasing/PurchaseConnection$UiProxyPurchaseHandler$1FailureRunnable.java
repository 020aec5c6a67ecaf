/*
 * Packages a failure callback as a Runnable: it holds the proxy handler and the error, and when
 * run passes that error straight to the proxy's wrapped client handler, without posting it again.
 */
package com.amazon.avod.sdk.internal.purchasing;

import com.amazon.avod.sdk.purchasing.PurchaseErrorResponse;

class PurchaseConnection$UiProxyPurchaseHandler$1FailureRunnable implements Runnable {
    final PurchaseConnection.UiProxyPurchaseHandler handler;
    final PurchaseErrorResponse purchaseError;

    PurchaseConnection$UiProxyPurchaseHandler$1FailureRunnable(PurchaseConnection.UiProxyPurchaseHandler handler, PurchaseErrorResponse purchaseErrorResponse) {
        this.handler = handler;
        this.purchaseError = purchaseErrorResponse;
    }

    public void run() {
        this.handler.mPurchaseHandler.handleFailure(this.purchaseError);
    }
}
