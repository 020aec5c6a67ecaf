package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Starts services from the given context.
 */
public class ServiceStarter
{
    /**
     * Protected so subclasses start services from the same context.
     */
    protected final Context mContext;

    public ServiceStarter(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * Method to start a service on pre-Api 26 systems.
     * If the service needs to run on foreground see {@code Api26ServiceStarter#startForegroundService}
     *
     * @param intent Intent object containing the class name and relevant extras
     */
    public void startBackgroundServiceFromForeground(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");
        mContext.startService(intent);
    }

    /**
     * On pre-Api 26 systems, the service is a normal service and the method is the same as startBackgroundServiceFromForeground
     *
     * @param intent Intent object containing the class name and relevant extras of the service.
     */
    public void startForegroundService(@Nonnull final Intent intent) {
        Preconditions.checkNotNull(intent, "intent");
        // Both methods here call startService. They differ only where a subclass overrides them.
        mContext.startService(intent);
    }
}
