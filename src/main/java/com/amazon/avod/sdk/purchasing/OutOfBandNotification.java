package com.amazon.avod.sdk.purchasing;

/**
 * A message from the Amazon Video service, with a title, to show the user during a purchase.
 */
public class OutOfBandNotification extends DisplayableResponse {
    public OutOfBandNotification(final String title, final String message) {
        super(title, message);
    }
}
