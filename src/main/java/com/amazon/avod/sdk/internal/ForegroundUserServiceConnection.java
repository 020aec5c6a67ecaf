/*
 * Binds to a service under the device's foreground profile by calling a platform helper class
 * through reflection, and detects when that profile has changed. The constructor looks up the
 * foreground profile id once and keeps it for the object's lifetime. bindForForegroundUser passes
 * that stored id to the helper's bindServiceOfProfile. checkForegroundUserHasNotChanged compares a
 * fresh lookup against it, so subclasses should bind first and check before reconnecting.
 */
package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utilities to help manage the service connection to Amazon Video on a device which has multiple logical users.  Higher
 * level classes which want to manage foreground user service connections should extend this class.
 */
public abstract class ForegroundUserServiceConnection implements ServiceConnection
{
    private static final String MULTIPLE_PROFILE_HELPER_PACKAGE_NAME =
            "com.amazon.android.os.MultipleProfileHelper";
    private static final int CANNOT_CONNECT_AS_FOREGROUND_PROFILE = -1;

    private final int mForegroundProfileId;

    protected ForegroundUserServiceConnection()
    {
        int profile;
        try
        {
            profile = getForegroundProfileId();
        }
        catch (final IllegalStateException e)
        {
            // When the helper class or its method is missing, or returns something other than an
            // Integer, -1 is stored instead. This makes checkForegroundUserHasNotChanged skip its
            // comparison.
            profile = CANNOT_CONNECT_AS_FOREGROUND_PROFILE;
        }
        mForegroundProfileId = profile;
    }

    protected boolean bindForForegroundUser(final Context context, final Intent serviceIntent,
            final ServiceConnection conn, final int flags)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException
    {
        final Class<?> multipleProfileHelperClass
                = Class.forName(MULTIPLE_PROFILE_HELPER_PACKAGE_NAME);
        final Method bindServiceOfProfile = multipleProfileHelperClass.getMethod(
                "bindServiceOfProfile",
                Context.class, Intent.class, ServiceConnection.class, int.class, int.class);
        final Object bindServiceResult = bindServiceOfProfile.invoke(multipleProfileHelperClass,
                context, serviceIntent, conn, flags, mForegroundProfileId);
        // A result that is not a Boolean, including null, is reported as a failed bind rather than
        // throwing.
        return (bindServiceResult instanceof Boolean) ? (Boolean) bindServiceResult
                : false;
    }

    protected void checkForegroundUserHasNotChanged()
    {
        if (mForegroundProfileId != CANNOT_CONNECT_AS_FOREGROUND_PROFILE)
        {
            // A fresh lookup can itself throw IllegalStateException here. This method does not
            // catch it.
            if (getForegroundProfileId() != mForegroundProfileId)
            {
                throw new RuntimeException("SDK attempted to reconnect with a different profile");
            }
        }
    }

    private static int getForegroundProfileId()
    {
        int profileId;
        try
        {
            final Class<?> multipleProfileHelperClass
                    = Class.forName(MULTIPLE_PROFILE_HELPER_PACKAGE_NAME);
            final Method getForegroundProfileId
                    = multipleProfileHelperClass.getMethod("getForegroundProfileId");
            final Object result = getForegroundProfileId.invoke(multipleProfileHelperClass);
            if (result instanceof Integer)
            {
                profileId = ((Integer) result).intValue();
            }
            else
            {
                throw new IllegalStateException("Could not fetch foreground profile ID");
            }
        }
        catch (final Exception e)
        {
            // This catch also receives the IllegalStateException thrown just above for a
            // non-Integer result and wraps it again. Callers therefore see an
            // IllegalStateException for every failure.
            throw new IllegalStateException(e);
        }

        return profileId;
    }
}
