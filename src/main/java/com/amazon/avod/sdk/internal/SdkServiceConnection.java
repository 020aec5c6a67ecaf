package com.amazon.avod.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.amazon.avod.sdk.ConnectionListener;

import java.lang.reflect.InvocationTargetException;

/**
 * This class handles the connection to the service being offered
 *
 * @param <T> The type of IInterface that this connection to the service will yield.
 */
public class SdkServiceConnection<T extends IInterface> extends ForegroundUserServiceConnection
{
    /**
     * Guards the bound and holder transitions and is the monitor that getService waits on.
     */
    private final Object mConnectionNotifier = new Object();

    protected volatile T mServiceHolder = null;
    private final BlockingBindingConnection.BinderAsInterface<T> mBinderAsInterface;
    private volatile boolean mBound = false;
    private volatile boolean mBinding = false;
    private final ConnectionListener mConnectionListener;
    private final Context mContext;

    protected SdkServiceConnection(final Context context,
            final BlockingBindingConnection.BinderAsInterface<T> binderAsInterface,
            final ConnectionListener connectionListener)
    {
        mContext = context;
        mBinderAsInterface = binderAsInterface;
        mConnectionListener = connectionListener;
    }

    /**
     * Binds for the service
     *
     * @param serviceIntent The intent for the service to bind
     * @param bindFlags The value to be used for the parameter when calling bindService or bindServiceOfProfile
     * @return True if binding was started, false otherwise
     */
    boolean bindService(final Intent serviceIntent, final int bindFlags)
    {
        // Cleared only in onServiceConnected, so it stays true when binding fails or returns
        // false.
        mBinding = true;
        boolean wasBound;

        try
        {
            // A false result from the profile bind is returned as is; only an exception leads to
            // the plain bind.
            wasBound = bindForForegroundUser(mContext, serviceIntent, this, bindFlags);
        }
        catch (NoSuchMethodException | ClassNotFoundException |
                IllegalAccessException | InvocationTargetException | IllegalStateException e)
        {
            // If binding to the profile fails, bind for the current profile
            wasBound = mContext.bindService(serviceIntent, this, bindFlags);
        }

        return wasBound;
    }

    public void disconnect(final Context context, final Intent serviceIntent)
    {
        synchronized (mConnectionNotifier)
        {
            // Set only in onServiceConnected, so nothing is unbound before a connection was
            // delivered.
            if (mBound)
            {
                try
                {
                    context.unbindService(this);
                }
                catch (IllegalArgumentException iae)
                {
                    Log.w("AmazonInstantVideoSDK",
                            "SDK attempted to unbind a service that was no longer bound");
                }

                // Runs even when unbindService threw, so the service is always stopped once it was
                // bound.
                mBound = false;
                context.stopService(serviceIntent);
            }
        }
    }

    /**
     * Gets the remote interface, waiting on it to connect
     *
     * @throws InterruptedException Thrown in waiting for the service to connect is interrupted
     */
    T getService() throws InterruptedException
    {
        T service;
        synchronized (mConnectionNotifier)
        {
            // The loop handles spurious wakeups and a holder reset to null by a disconnect. This
            // blocks indefinitely if no connection ever arrives.
            while (mServiceHolder == null)
            {
                mConnectionNotifier.wait();
            }
            service = mServiceHolder;
        }
        // The hook runs outside the lock, after the service was captured, so the returned service
        // may already be disconnected.
        getServiceInner();

        return service;
    }

    protected void getServiceInner()
    {
        // do nothing, hook for subclasses
    }

    /**
     * Checks whether the connection is in the process of binding
     *
     * @return True if the connection is binding, false otherwise
     */
    boolean isBinding()
    {
        return mBinding;
    }

    /**
     * Check if the connection has been opened and is bound. Can be used as a call from other threads
     *
     * @return True if we are bound, or false if we are unbound, in the middle of binding, or
     * unbinding
     */
    boolean isConnected()
    {
        // Both checks are needed: after onServiceDisconnected the holder is null while mBound
        // stays true.
        return mServiceHolder != null && mBound;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder serviceBinder)
    {
        Log.i("AmazonInstantVideoSDK",
                String.format("SDK connected to AIV: %s", className.toShortString()));

        synchronized (mConnectionNotifier)
        {
            mBound = true;
            mBinding = false;
            // Set before notifyAll so that woken waiters see a non-null holder.
            mServiceHolder = mBinderAsInterface.asInterface(serviceBinder);
            // The listener callback runs while the lock is held.
            onServiceConnectedInner();
            // Wake every thread waiting in getService
            mConnectionNotifier.notifyAll();
        }
    }

    protected void onServiceConnectedInner()
    {
        mConnectionListener.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(final ComponentName className)
    {
        Log.w("AmazonInstantVideoSDK",
                String.format("SDK disconnected from AIV: %s", className.toShortString()));

        synchronized (mConnectionNotifier)
        {
            // mBound is left true, so a later disconnect still unbinds and stops the service.
            mServiceHolder = null;
            mConnectionListener.onServiceDisconnected();
        }
    }
}
