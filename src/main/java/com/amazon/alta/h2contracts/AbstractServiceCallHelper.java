package com.amazon.alta.h2contracts;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.amazon.alta.h2shared.aidl.IH2ClientService;
import com.amazon.alta.h2shared.models.H2Response;
import com.amazon.alta.h2shared.models.IH2Callback;

/**
 * Abstract IPC Helper makes an IPC call and manages the callback to the client side.
 *
 * This is an abstract helper class to assist in making an IPC call. This can be used
 * to perform the actual IPC through the performServiceCall method, and the postOnMainThread
 * method should be called to post the callback on the main application thread.
 *
 * Different modules will extend this class, and call them using the methods they implement.
 *
 */
public abstract class AbstractServiceCallHelper<CB, RSP extends H2Response> {

    private final IH2Callback<RSP> mCallback;
    private IH2ClientService mService;
    private IBinder.DeathRecipient mDeathRecipient;
    /**
     * Always the main looper, so client callbacks run on the main thread whichever thread made the
     * call.
     */
    private final Looper mCallerLooper = Looper.getMainLooper();

    /**
     * Constructor.
     *
     * @param callback to be triggered upon death of service or completion response from service
     */
    public AbstractServiceCallHelper(IH2Callback<RSP> callback) {
        mCallback = callback;
    }

    /**
     * Returns the Looper on which the client callback is run - the main looper.
     * @return client's looper
     */
    public Looper getCallerLooper() {
        return mCallerLooper;
    }

    /**
     * Returns the default response in case of service death.
     * @return response to send back when death of service is detected
     */
    public abstract RSP getDeathResponse();

    /**
     * Returns the IPC callback object to be used to return results back to the caller. This
     * will vary between different implementations depending on the class functionality
     * requirements.
     * @return ipc callback object
     */
    public abstract CB getIPCCallback();

    /**
     * Performs the IPC on the service side and is responsible for handing the callback to the
     * service.
     *
     * @param service the client service handle to be called
     * @param callback the service callback to be handed to the service
     * @throws RemoteException if there is a failure in sending the request to the server
     */
    public abstract void performServiceCall(
            final IH2ClientService service, final CB callback) throws RemoteException;

    /**
     * Unlinks the death recipient and performs the client callback on the caller's looper,
     * or directly if there is no looper.
     *
     * @param response
     */
    protected void postOnMainThread(final RSP response) {
        // With no callback nothing is unlinked or delivered; linkDeathRecipient skips linking in
        // that case too, so no recipient is left registered.
        if (mCallback != null) {
            // Detach first, so a service death after this point no longer posts a second, death
            // response to the client.
            unlinkDeathRecipient();
            if (mCallerLooper == null) {
                performCallback(response);
            } else {
                // The callback runs later on the looper's thread; this method returns before
                // onResult is called.
                new Handler(mCallerLooper).post(new Runnable() {
                    public void run() {
                        performCallback(response);
                    }
                });
            }
        }
    }

    /**
     * Sets a death recipient on the service so that in the event the service
     * dies, the death response is posted to the client.
     * @param service H2Service to link death recipient to
     * @throws RemoteException
     */
    public void linkDeathRecipient(IH2ClientService service) throws RemoteException {
        if (service != null && mCallback != null) {
            // Kept so unlinkDeathRecipient detaches the same recipient from the same binder.
            mService = service;
            mDeathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    // binderDied runs on a binder thread; postOnMainThread moves delivery onto the
                    // caller looper.
                    postOnMainThread(getDeathResponse());
                }
            };
            // If the binder is already dead this throws RemoteException, and no death response is
            // posted.
            mService.asBinder().linkToDeath(mDeathRecipient, 0);
        }
    }

    /**
     * Unlinks the death recipient from the service.
     */
    public void unlinkDeathRecipient() {
        // Does nothing when linking never happened, because no service or no callback was given.
        if (mService != null && mDeathRecipient != null) {
            mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
        }
    }

    /**
     * Performs the callback on the client side on the current thread.
     *
     * @param response
     */
    public void performCallback(final RSP response) {
        // Called directly, this runs on the current thread and throws NullPointerException if no
        // callback was given.
        mCallback.onResult(response);
    }
}
