package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

import com.amazon.avod.sdk.ConnectionListener;

/**
 * A connection to one binder interface of the Amazon Video service, bound through an intent whose action is the
 * interface's name, in the installed Amazon Video package. Callers may block in {@link #getService()} until the
 * service is connected.
 *
 * @param <T> the binder interface the connection yields.
 */
public class BlockingBindingConnection<T extends IInterface> {
    /**
     * Turns the service's raw binder into the interface, usually with the interface's {@code Stub.asInterface}.
     */
    public interface BinderAsInterface<T> {
        T asInterface(IBinder iBinder);
    }

    private final Context mContext;
    private final Class<T> mInterfaceClass;
    private final SdkServiceConnection<T> mServiceConnection;

    public BlockingBindingConnection(final Context context,
                                     final Class<T> interfaceClass,
                                     final BinderAsInterface<T> binderAsInterface,
                                     final ConnectionListener connectionListener) {
        this(context, interfaceClass, new SdkServiceConnection<T>(context, binderAsInterface, connectionListener));
    }

    public BlockingBindingConnection(final Context context,
                                     final Class<T> interfaceClass,
                                     final SdkServiceConnection<T> serviceConnection) {
        mContext = ArgUtils.verifyNotNull(context, "context");
        mInterfaceClass = ArgUtils.verifyNotNull(interfaceClass, "interfaceClass");
        mServiceConnection = ArgUtils.verifyNotNull(serviceConnection, "serviceConnection");
    }

    /**
     * @return the intent that binds the interface, or null if no Amazon Video package is installed.
     */
    private Intent getServiceIntent() {
        final String aivPackageName = new AivPackageDetector(mContext.getPackageManager()).getAIVPackageName();
        if (aivPackageName == null) {
            return null;
        }
        return new Intent(mInterfaceClass.getName()).setPackage(aivPackageName);
    }

    /**
     * @return true if an installed Amazon Video package offers the interface.
     */
    public boolean canBind() {
        final Intent serviceIntent = getServiceIntent();
        return serviceIntent != null && mContext.getPackageManager().resolveService(serviceIntent, 0) != null;
    }

    /**
     * Starts binding to the service.
     *
     * @return true if binding was started.
     */
    public boolean bind() {
        final Intent serviceIntent = getServiceIntent();
        if (serviceIntent == null) {
            Log.w("AmazonInstantVideoSDK", "Cannot bind " + mInterfaceClass.getSimpleName() + ": AIV app not installed");
            return false;
        }
        return mServiceConnection.bindService(serviceIntent, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds from the service, if bound.
     */
    public void unbind() {
        final Intent serviceIntent = getServiceIntent();
        if (serviceIntent != null) {
            mServiceConnection.disconnect(mContext, serviceIntent);
        }
    }

    /**
     * Blocks until the service is connected.
     */
    public T getService() throws InterruptedException {
        return mServiceConnection.getService();
    }

    public boolean isBinding() {
        return mServiceConnection.isBinding();
    }

    public boolean isConnected() {
        return mServiceConnection.isConnected();
    }
}
