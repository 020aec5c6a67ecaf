package com.amazon.avod.identity;

import android.app.IntentService;
import android.content.Intent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Intent service that hands the extras of MAP broadcast intents to
 * {@link AVODMAPBroadcastProcessingDelegate} for processing off the main thread.
 */
public class AVODMAPBroadcastProcessingIntentService extends IntentService {
    private final Identity mIdentity;

    public AVODMAPBroadcastProcessingIntentService() {
        this(Identity.getInstance());
    }

    /**
     * For unit testing
     */
    @VisibleForTesting
    AVODMAPBroadcastProcessingIntentService(@Nonnull final Identity identity) {
        // IntentService uses this name for its worker thread.
        super(AVODMAPBroadcastProcessingIntentService.class.getSimpleName());
        mIdentity = Preconditions.checkNotNull(identity, "identity");

        // Ensure we don't lose any intents as we may be relying on them to perform initialization
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent passes null extras on to the delegate.
        AVODMAPBroadcastProcessingDelegate.processBroadcast((intent != null) ? intent.getExtras() : null, mIdentity);
    }
}
