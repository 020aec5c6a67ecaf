package com.amazon.avod.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service through which the system binds the app's {@link SyncAdapter} (manifest: action
 * {@code android.content.SyncAdapter}, meta-data {@code @xml/syncadapter}).
 */
public class SyncAdapterService extends Service {
    /** One adapter for the process, however often the service is created. */
    private static final Object ADAPTER_LOCK = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (ADAPTER_LOCK) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), SyncScheduler.getInstance());
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        synchronized (ADAPTER_LOCK) {
            return sSyncAdapter.getSyncAdapterBinder();
        }
    }
}
