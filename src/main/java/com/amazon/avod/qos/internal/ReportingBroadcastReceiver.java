package com.amazon.avod.qos.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Contains the logic for handling events and delivering event types to different reporters
 */
public abstract class ReportingBroadcastReceiver<T> extends BroadcastReceiver {
    protected final Context mContext;
    private final String mIntentFilter;
    protected T mReporter;
    /**
     * Tracked so unregister() is a no-op when not registered. Android throws
     * IllegalArgumentException when unregistering a receiver it does not hold.
     */
    protected boolean mIsRegistered = false;

    public ReportingBroadcastReceiver(final Context context, final String intentFilter) {
        this.mContext = context;
        this.mIntentFilter = intentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Null intents are dropped here, so subclass onReceive(Intent) can assume a non-null
        // intent.
        if (intent != null) {
            onReceive(intent);
        }
    }

    /**
     * Subclasses must override this method to implement their custom algorithm when a receiver
     * receives an intent
     */
    protected abstract void onReceive(final Intent intent);

    /**
     * Class will unregister itself if it was previously registered
     */
    public void unregister() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }
    }

    /**
     * registers a receiver that will listen for intents that were passed in from the intent filter
     */
    public void register(final T reporter) {
        // The reporter is set before registering, so any broadcast delivered after registration
        // already sees it.
        this.mReporter = reporter;

        final IntentFilter intentFilter = new IntentFilter(mIntentFilter);
        mContext.registerReceiver(this, intentFilter);
        mIsRegistered = true;
    }
}
