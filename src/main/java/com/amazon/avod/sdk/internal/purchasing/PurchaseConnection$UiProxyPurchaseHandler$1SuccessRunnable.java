/*
 * Packages a success callback as a Runnable that, when run, calls handleSuccess on the proxy's
 * wrapped client handler directly, without posting again.
 */
package com.amazon.avod.sdk.internal.purchasing;

class PurchaseConnection$UiProxyPurchaseHandler$1SuccessRunnable implements Runnable {
    final PurchaseConnection.UiProxyPurchaseHandler handler;

    PurchaseConnection$UiProxyPurchaseHandler$1SuccessRunnable(PurchaseConnection.UiProxyPurchaseHandler handler) {
        this.handler = handler;
    }

    public void run() {
        this.handler.mPurchaseHandler.handleSuccess();
    }
}
