/*
 * Runs an AuthenticatedWebRequest on a worker thread and delivers its listener events on the main
 * thread. The constructor builds a Handler on the main looper and wraps the given listener in one
 * that posts every callback to that handler as a Runnable. start hands the delegate's start to
 * Threads.execute. All events go to one handler in the order they arrive, so the listener sees
 * them in the order the delegate reported them. The signer and request settings pass unchanged to
 * the delegate.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.utils.HandlerUtils;
import com.amazon.identity.auth.device.utils.Threads;
import com.amazon.identity.kcpsdk.auth.AsyncRequest;
import com.amazon.identity.kcpsdk.auth.AuthenticatedWebRequest;
import com.amazon.identity.kcpsdk.auth.RequestListener;
import com.amazon.identity.kcpsdk.auth.RequestSigner;
import com.amazon.identity.kcpsdk.common.RequestError;
import com.amazon.identity.kcpsdk.common.WebRequest;

public class MainThreadAuthRequest implements AsyncRequest
{
    final AuthenticatedWebRequest delegate;
    /**
     * The anonymous listener reads this field through MainThreadAuthRequest.this each time it
     * posts, so it must be set before the delegate is built.
     */
    Handler mHandler;
    private final Context mContext;
    private final AuthRequestContext settings;
    
    public MainThreadAuthRequest(final Context mContext, final WebRequest request, final RequestListener listener, final RequestSigner signer, final AuthRequestContext settings) {
        this.mContext = mContext;
        this.settings = settings;
        final Looper mainLooper = Looper.getMainLooper();
        // If there is no main looper, Handler() binds to the constructing thread's looper, and
        // Android throws if that thread has none.
        if (mainLooper != null) {
            this.mHandler = new Handler(mainLooper);
        }
        else {
            this.mHandler = new Handler();
        }
        // Forwards every listener event to the main thread handler
        this.delegate = new AuthenticatedWebRequest(this.mContext, request, new RequestListener() {
            @Override
            public void forwardError(final RequestError authError) {
                HandlerUtils.post(MainThreadAuthRequest.this.mHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.forwardError(authError);
                    }
                });
            }
            
            @Override
            public void onData(final byte[] data, final int length) {
                // The task keeps a reference to data, not a copy, so the sender must not reuse
                // that buffer before the posted task has run.
                HandlerUtils.post(MainThreadAuthRequest.this.mHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onData(data, length);
                    }
                });
            }
            
            @Override
            public void onComplete() {
                HandlerUtils.post(MainThreadAuthRequest.this.mHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
            
            @Override
            public void onAuthFailed() {
                HandlerUtils.post(MainThreadAuthRequest.this.mHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onAuthFailed();
                    }
                });
            }
            
            @Override
            public void onNetworkError() {
                HandlerUtils.post(MainThreadAuthRequest.this.mHandler, new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworkError();
                    }
                });
            }
        }, signer, this.settings);
    }
    
    @Override
    public void start() {
        // start returns at once; the network work runs on a Threads worker, and listener calls
        // arrive later on the handler's thread.
        Threads.execute(new Runnable() {
            @Override
            public void run() {
                // The delegate calls its listener from this worker thread, and the posts set up in
                // the constructor move each call onto the handler's thread.
                MainThreadAuthRequest.this.delegate.start();
            }
        });
    }
}
