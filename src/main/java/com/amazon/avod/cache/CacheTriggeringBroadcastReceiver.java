package com.amazon.avod.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A broadcast receiver that can be used to trigger a {@link TriggerableExpiryEvent} from outside the code.
 */
public class CacheTriggeringBroadcastReceiver extends BroadcastReceiver {
    private final CacheExpiryTriggerer mCacheExpiryTriggerer;

    /**
     * @param cacheExpiryTriggerer The purpose of this broadcast receiver. It will trigger cache expired events on the CacheExpiryTriggerer that is given to it.
     */
    public CacheTriggeringBroadcastReceiver(@Nonnull final CacheExpiryTriggerer cacheExpiryTriggerer) {
        mCacheExpiryTriggerer = Preconditions.checkNotNull(cacheExpiryTriggerer, "cacheExpiryTriggerer");
    }

    /**
     * Will attempt to convert the given string into a TriggerableExpiryEvent to give to the CacheExpiryTriggerer.
     *
     * @param context        broadcast receiver context.  Won't be null.
     * @param intent         the broadcast intent.  Won't be null.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");

        // An intent without extras is treated like one without userInfo
        final Bundle extras = intent.getExtras();
        // Missing extras are passed as null, so they take the same branch as a missing userInfo
        // entry.
        final Optional<Map> userInfoOptional = Preconditions2.checkCastNonnullWeakly(Map.class, extras == null ? null : extras.get("userInfo"), "extras['userInfo']");

        if (!userInfoOptional.isPresent()) {
            DLog.errorf("Unable to trigger expiry event because the userInfo object was not provided or was null");
        } else {
            @SuppressWarnings("rawtypes") final Map userInfoMap = userInfoOptional.get();
            final Object cacheRefreshEventTypeObj = userInfoMap.get("cacheRefreshEventType");
            if (cacheRefreshEventTypeObj == null) {
                // Without an event name nothing is triggered; the broadcast is only logged.
                DLog.errorf("Unable to trigger expiry event because the cacheRefreshEventTYpe was not provided");
            } else {
                final TriggerableExpiryEvent cacheRefreshEventType;
                try {
                    // valueOf is case-sensitive, so the value must match a TriggerableExpiryEvent
                    // constant name exactly. Unknown names are logged and the broadcast is
                    // dropped.
                    cacheRefreshEventType = TriggerableExpiryEvent.valueOf(Preconditions2.checkCastNonnull(String.class, cacheRefreshEventTypeObj, "userInfo['cacheRefreshEventType']"));
                } catch (final IllegalArgumentException e) {
                    DLog.exceptionf(e, "String provided for cacheRefreshEventType (%s) did not match a TriggerableExpiryEvent value", cacheRefreshEventTypeObj);
                    return;
                }
                // Reached only with a valid constant.
                mCacheExpiryTriggerer.trigger(cacheRefreshEventType);
            }
        }
    }
}
