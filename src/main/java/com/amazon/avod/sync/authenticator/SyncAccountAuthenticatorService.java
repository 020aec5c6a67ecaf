package com.amazon.avod.sync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which the system binds the {@link SyncAccountAuthenticator} (manifest: action
 * {@code android.accounts.AccountAuthenticator}, meta-data {@code @xml/authenticator}).
 */
public class SyncAccountAuthenticatorService extends Service {
    private SyncAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new SyncAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
