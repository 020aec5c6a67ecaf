/*
 * Exposes a bound service that talks to clients through a Messenger. The first bind creates one
 * Messenger, backed by a handler that wraps a PositanoServiceHelper, and every later bind returns
 * that same binder. Each incoming Message goes to the helper, and a non-null Bundle result is sent
 * back only when the caller set replyTo.
 */
package com.amazon.asxr.positano.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.amazon.avod.util.DLog;

/**
 * A remote service that other apps can bind to in order to communicate with and
 * launch the Positano client.
 */
public class PositanoService extends Service {
    public PositanoService() {
        DLog.logf("[PositanoService] Starting ...");
    }

    /**
     * Null until the first onBind, then shared by every client, so all clients go through one
     * handler and one helper.
     */
    private Messenger mMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        if (mMessenger == null) {
            // A single Messenger is created lazily and shared by every bind.
            mMessenger = new Messenger(new IncomingMessageHandler(new PositanoServiceHelper(this)));
        }
        return mMessenger.getBinder();
    }

    static class IncomingMessageHandler extends Handler {
        private final PositanoServiceHelper mPositanoServiceHelper;
        IncomingMessageHandler(PositanoServiceHelper positanoServiceHelper) {
            mPositanoServiceHelper = positanoServiceHelper;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle response = mPositanoServiceHelper.onHandleMessage(msg);
            // A reply is sent only when there is both a result and a return Messenger. A failed
            // send is only logged, because the client has already gone.
            if (response != null && msg.replyTo != null) {
                try {
                    Message respMsg = Message.obtain();
                    respMsg.setData(response);
                    msg.replyTo.send(respMsg);
                } catch (RemoteException e) {
                    DLog.logf("[PositanoService]  IncomingMessageHandler no more client listening ...");
                }
            }
        }
    }
}
