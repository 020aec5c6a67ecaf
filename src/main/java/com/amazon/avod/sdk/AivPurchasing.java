package com.amazon.avod.sdk;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.sdk.internal.purchasing.PurchaseConnection;
import com.amazon.avod.sdk.purchasing.PurchaseHandler;

import static com.amazon.avod.sdk.AmazonInstantVideo.TAG;
import static com.amazon.avod.sdk.internal.ArgUtils.verifyNotNull;

/**
 * This class deals with purchase related features
 */
public class AivPurchasing {

    private final PurchaseConnection mPurchaseConnection;

    /**
     * The context is checked but not kept here. Only the connection holds it.
     */
    AivPurchasing(final Context context, final ConnectionListener connectionListener) {
        verifyNotNull(context, "context must not be null");
        verifyNotNull(connectionListener, "connectionListener must not be null");
        mPurchaseConnection = new PurchaseConnection(context, connectionListener);
    }

    /**
     * AppNotConnectedException is a checked Throwable, so every caller must declare or catch it.
     */
    private void verifyIsConnected() throws AppNotConnectedException {
        if (!isConnected()) {
            throw new AppNotConnectedException();
        }
    }

    /**
     * Cleans up all underlying processes to prevent a memory leak;
     * Do this when done using AivPurchasing.
     */
    public void cleanup() {
        // After this, isConnected() decides whether purchase can be called again. connect() may be
        // needed first.
        mPurchaseConnection.disconnect();
    }

    /**
     * Makes a connection attempt. Should not be used more than once, unless the
     * connection becomes disconnected.
     *
     * @return true if the connection attempt was made, false otherwise. (Typically this could be
     * because the serviceConnection has already been created.
     */
    public boolean connect() {
        return mPurchaseConnection.tryConnect();
    }

    /**
     * Used for detecting whether the AivPurchasing has connected to the AIV app.
     * @return The connection status.
     */
    public boolean isConnected() {
        return mPurchaseConnection.isConnected();
    }

    /**
     * purchases a given title
     *
     * @param titleId id of the title that is being purchased
     * @param purchaseHandler for handling the purchase state
     * @return returns boolean to indicate that service has been called successfully
     * @throws AppNotConnectedException The app is not connected.
     */
    public boolean purchase(final String titleId, final PurchaseHandler purchaseHandler)
            throws AppNotConnectedException {
        return purchase(titleId, titleId, purchaseHandler);
    }

    /**
     * purchases a given title using the directedId to attribute it to a directed Profile instead
     * of the default user profile
     *
     * @param titleId id of the title that is being purchased
     * @param directedId The id of the directed child profile for attributing the purchase. null if
     *                   no attribution is desired.
     * @param purchaseHandler for handling the purchase state
     * @return returns boolean to indicate that service has been called successfully
     * @throws AppNotConnectedException The app is not connected.
     */
    public boolean purchase(final String titleId, final String directedId,
                            final PurchaseHandler purchaseHandler) throws AppNotConnectedException {

        // Only the connection is checked here. titleId, directedId and purchaseHandler are passed
        // on as given.
        verifyIsConnected();

        Log.i(TAG, "Purchase called in ClientSDK");
        // The purchase result reaches the caller through purchaseHandler, not through the return
        // value.
        mPurchaseConnection.purchase(titleId, directedId, purchaseHandler);

        // There is no false path. True only means the request was handed to the connection.
        return true;
    }
}
