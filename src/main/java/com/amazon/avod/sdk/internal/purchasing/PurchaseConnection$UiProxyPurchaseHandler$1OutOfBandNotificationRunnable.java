/*
 * Packages an out-of-band notification callback as a Runnable: it holds the proxy handler and the
 * notification, and when run forwards the notification to the proxy's wrapped client handler
 * directly, skipping the proxy's own posting.
 */
package com.amazon.avod.sdk.internal.purchasing;

import com.amazon.avod.sdk.purchasing.OutOfBandNotification;

class PurchaseConnection$UiProxyPurchaseHandler$1OutOfBandNotificationRunnable implements Runnable {
    final PurchaseConnection.UiProxyPurchaseHandler handler;
    final OutOfBandNotification outOfBandNotification;

    PurchaseConnection$UiProxyPurchaseHandler$1OutOfBandNotificationRunnable(PurchaseConnection.UiProxyPurchaseHandler handler, OutOfBandNotification outOfBandNotification) {
        this.handler = handler;
        this.outOfBandNotification = outOfBandNotification;
    }

    public void run() {
        this.handler.mPurchaseHandler.handleOutOfBandNotification(this.outOfBandNotification);
    }
}
