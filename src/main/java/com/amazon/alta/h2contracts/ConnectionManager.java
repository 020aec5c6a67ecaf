package com.amazon.alta.h2contracts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.alta.h2shared.aidl.IH2ClientService;
import com.amazon.alta.h2shared.models.H2Response;
import com.amazon.alta.h2shared.utils.NotifyFuture;
import com.amazon.alta.h2shared.utils.Utils;

/**
 * Connection manager used to establish a connection to the client service
 * on the server side.
 *
 * This is a singleton class that is used to manage the connection to the service.
 *
 */
public final class ConnectionManager {

    /**
     * Created by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ConnectionManager mInstance;
    private final Context mAppContext;
    private static final String TAG = Utils.getTag(ConnectionManager.class);
    private volatile IH2ClientService mService;
    private ServiceConnection mServiceConnection;

    private ConnectionManager(Context context) {
        // Holding the application context keeps this long-lived singleton from retaining a
        // shorter-lived context.
        this.mAppContext = context.getApplicationContext();
    }

    public static synchronized ConnectionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ConnectionManager(context);
        }

        return mInstance;
    }

    /**
     * Closes the connection and unbinds the service from the server.
     */
    public void closeConnection() {
        // Also reached from onServiceDisconnected; a second call only logs.
        if (mServiceConnection != null) {
            mAppContext.unbindService(mServiceConnection);
            mServiceConnection = null;
            // Clearing the service makes the next ensureConnection bind again.
            mService = null;
            Log.d(TAG, "Connection closed.");
        } else {
            Log.d(TAG, "Connection was already closed.");
        }
    }

    /**
     * Ensures a connection before a service call is performed.
     *
     * Will possibly be called on the main thread, so offload calling the binder to
     * another thread before calling the blocking method.
     *
     * @param helper the call helper that actual performs the service call
     */
    public <CB, RSP extends H2Response> void ensureAndCallService(
            final AbstractServiceCallHelper<CB, RSP> helper) {
        try {
            IH2ClientService service = mService;
            // Already connected: the call is made on the current thread with no blocking.
            if (service != null) {
                helper.linkDeathRecipient(service);
                helper.performServiceCall(service, helper.getIPCCallback());
            } else if (Looper.getMainLooper().equals(helper.getCallerLooper())) {
                new Thread(new Runnable() {
                    public void run() {
                        // If connecting fails, the service is not called and the client receives
                        // no callback.
                        IH2ClientService service;
                        if (ensureConnection() && (service = mService) != null) {
                            try {
                                helper.linkDeathRecipient(service);
                                helper.performServiceCall(service,
                                        helper.getIPCCallback());
                            } catch (RemoteException re) {
                                // The exception is only logged; the client receives no callback.
                                Log.e(TAG, "RemoteException occurred when calling "
                                        + "service through IPC on background thread.");
                            }
                        }
                    }
                }).start();
            } else {
                // Connects on the current thread, which therefore must not be the main thread.
                if (ensureConnection() && (service = mService) != null) {
                    helper.linkDeathRecipient(service);
                    helper.performServiceCall(service, helper.getIPCCallback());
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException occurred when trying to call service through IPC.");
        }
    }

    /**
     * Checks for an existing connection, and if there isn't one, establishes a connection
     * synchronously.
     *
     * This method is blocking until a connection is established, and must be called from
     * within another thread than the main thread.
     *
     * @return true if the connection already exists or a connection was established successfully,
     *         otherwise false.
     */
    public boolean ensureConnection() {
        // Serialises callers so only one binds at a time; a waiting caller then finds mService
        // already set.
        synchronized (this) {
            // ServiceConnection callbacks arrive on the main thread, so blocking it here would
            // wait for onServiceConnected forever.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                throw new RuntimeException("Cannot call ensureConnection on Main thread.");
            }

            // openConnection runs only when no service is held.
            return (mService != null || openConnection());
        }
    }

    public IH2ClientService getService() {
        return mService;
    }

    /**
     * Checks to see if a connection has been established between this library and the server.
     *
     * @return false if a connection is not established, true otherwise.
     */
    public boolean isConnected() {
        return mService != null;
    }

    /**
     * Binds to the service and waits for the connection, returning a true value upon success.
     *
     * This call can block while waiting for the connection to resolve, and should not be
     * called on the main thread as it could potentially hang the main application thread.
     *
     * @return true if a connection is opened, otherwise false.
     */
    public boolean openConnection() {

        // Completed by onServiceConnected; openConnection blocks on it below.
        final NotifyFuture<Boolean> future = new NotifyFuture<Boolean>();

        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "Connection opened");
                mService = IH2ClientService.Stub.asInterface(service);
                future.notify(true);
            }

            public void onServiceDisconnected(ComponentName name) {
                // Unbinding stops the system from reconnecting this binding; the next
                // ensureConnection binds anew.
                closeConnection();
            }
        };

        // The explicit component makes the intent reach exactly that service.
        Intent intent = new Intent(IH2ClientService.class.getName());
        intent.setComponent(new ComponentName("com.amazon.alta.h2clientservice",
                "com.amazon.alta.h2clientservice.H2ClientService"));

        Boolean result;
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (mAppContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.d(TAG, "Service bound.");
            // Blocks until onServiceConnected notifies the future.
            result = future.get();
        } else {
            Log.e(TAG, "Failed to bind to service.");
            result = false;
        }

        return result;

    }
}
