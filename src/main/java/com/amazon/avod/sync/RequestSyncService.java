package com.amazon.avod.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.framework.R;
import com.amazon.avod.util.DLog;

import javax.annotation.Nullable;

/**
 * Requests a sync of the app's data with the extras of the intent that started it; used below API
 * 26, where {@link RequestSyncJobService} is scheduled instead.
 */
public class RequestSyncService extends IntentService {
    public RequestSyncService() {
        super("RequestSyncService");
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            DLog.warnf("RequestSyncService started without extras; no sync requested");
            return;
        }
        RequestSyncDelegate.requestSync(getApplicationContext(), getString(R.string.sync_authority), extras);
    }
}
