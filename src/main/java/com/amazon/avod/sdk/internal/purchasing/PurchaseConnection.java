package com.amazon.avod.sdk.internal.purchasing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.ConnectionListener;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.internal.ArgUtils;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingResponse;
import com.amazon.avod.sdk.internal.aidl.AivPurchasingSdk;
import com.amazon.avod.sdk.purchasing.OutOfBandNotification;
import com.amazon.avod.sdk.purchasing.PurchaseErrorResponse;
import com.amazon.avod.sdk.purchasing.PurchaseHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client facing manager for PurchaseServices api, provides purchase service bind & communication.
 */
public class PurchaseConnection {
	/**
	 * This should be used as a fallback value if  the AV apk doesn't send down an errorCode string when it responds to a purchase request
	 */
	public static final String AIV_CLIENT_DEFAULT_ERROR_CODE = "AIV_CLIENT_MISSING_CODE_FROM_APK";
	/**
	 * This should be used as a fallback value if  the AV apk doesn't send down a 'errorType' string when it responds to a purchase request
	 */
	public static final String AIV_PURCHASE_DEFAULT_ERROR_TYPE = "AIV_CLIENT_MISSING_ERROR_TYPE";

	/**
	 * Adapts the raw binder to the purchasing interface. It holds no state, so one instance serves
	 * every connection.
	 */
	private static final BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk> BINDER_AS_PURCHASING_SDK =
		new BlockingBindingConnection.BinderAsInterface<AivPurchasingSdk>() {
			@Override
			public AivPurchasingSdk asInterface(final IBinder iBinder) {
				return AivPurchasingSdk.Stub.asInterface(iBinder);
			}
		};

	private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;
	private final ExecutorService mBackgroundExecutor;

	/**
	 * Create a {@link PurchaseConnection} that will use the given {@code context} to get and call the Amazon Video Service.
	 *
	 * @param context Android {@link Context} used to get and call the Amazon Video Service.
	 * @param connectionListener monitors for changes in connection state
	 */
	public PurchaseConnection(final Context context, final ConnectionListener connectionListener) {
		// The executor has no core threads and at most one, with an unbounded queue, so tasks run
		// one at a time in submission order. A disconnect therefore runs after any purchases
		// queued before it. The thread ends after 30 seconds idle.
		this(
			new BlockingBindingConnection<AivPurchasingSdk>(
				context,
				AivPurchasingSdk.class,
				BINDER_AS_PURCHASING_SDK,
				connectionListener),
			new ThreadPoolExecutor(
				0, 1,
				30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>())
		);
	}

	/**
	 * The connection and executor are used as given. Because disconnect shuts this executor down,
	 * it must not be shared with other work.
	 */
	PurchaseConnection(final BlockingBindingConnection<AivPurchasingSdk> serviceConnection,
			final ExecutorService executorService) {
		mServiceConnection = serviceConnection;
		mBackgroundExecutor = executorService;
	}

	/**
	 * Unbind this Purchase Connection from the Amazon Video Service if bound.
	 * This method is safe to call even if not connected.
	 *
	 * Note that this method schedules the disconnection to occur after the current task, so it doesn't happen immediately.
	 */
	public void disconnect() {
		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {

				// Ensure the service is connected, to handle unbinding when connection just came in
				if (mServiceConnection.isBinding()) {
					try {
						// Called only to wait for the pending bind, and the returned interface is
						// discarded. If interrupted, unbind below still runs.
						mServiceConnection.getService();
					} catch (InterruptedException ie) {
						Log.e("AmazonInstantVideoSDK",
								"InterruptedException calling to the service during disconnect", ie);
					}
				}

				// should be a no-op if not really bound
				mServiceConnection.unbind();
			}
		});
		// The queued unbind still runs, but the executor takes no further tasks. Any later
		// purchase or disconnect on this instance is rejected with RejectedExecutionException.
		mBackgroundExecutor.shutdown();
	}

	/**
	 * @return true if this client has a valid connection to the Amazon Video Service, false otherwise
	 */
	public boolean isConnected() {
		return mServiceConnection.isConnected();
	}

	/**
	 * Initiates the purchase of the given offer for the given title.
	 * Note: The {@code purchaseHandler} callbacks will always be on the main (UI) thread.
	 *
	 * @param titleId SDK formatted titleId of Entitlement to Purchase
	 * @param offerId SDK formatted offerId of specific offer to Purchase
	 * @param purchaseHandler Will receive callbacks with the result of the purchase.
	 */
	public void purchase(
			final String titleId,
			final String offerId,
			final PurchaseHandler purchaseHandler) {

		ArgUtils.verifyNotNull(titleId, "titleId");
		ArgUtils.verifyNotNull(offerId, "offerId");
		// Note: It's okay to pass a null purchase handler

		AidlPurchaseResponseHandler aidlResponseHandler = null;
		// With no handler, the service gets a null callback and the caller hears nothing back, not
		// even failures.
		if (purchaseHandler != null) {
			UiProxyPurchaseHandler uiProxyHandler = new UiProxyPurchaseHandler(
					new Handler(Looper.getMainLooper()),
					purchaseHandler);
			// The PurchaseHandler constructor wraps the proxy in another UI proxy
			aidlResponseHandler = new AidlPurchaseResponseHandler((PurchaseHandler) uiProxyHandler);
		}

		final AidlBackgroundPurchaseRunnable backgroundRunnable =
				new AidlBackgroundPurchaseRunnable(
						mServiceConnection,
						titleId,
						offerId,
						aidlResponseHandler);

		// Returns before the service is called, and results arrive only through the handler.
		mBackgroundExecutor.execute(backgroundRunnable);
	}

	/**
	 * Tries to bind this Purchase connection to the Amazon Video Service.
	 *
	 * @return true if the service was bound successfully, false otherwise
	 */
	public boolean tryConnect() {
		final boolean successfullyBound;

		// When binding is unsupported, no bind is attempted.
		if (!mServiceConnection.canBind()) {
			Log.w(
					"AmazonInstantVideoSDK",
					"Cannot connect to the purchase service because it is not supported by " +
					"the installed AV app.");
			successfullyBound = false;
		} else {
			successfullyBound = mServiceConnection.bind();
		}

		return successfullyBound;
	}

	static class AidlBackgroundPurchaseRunnable implements Runnable {
		private final BlockingBindingConnection<AivPurchasingSdk> mServiceConnection;
		private final String mTitleId;
		private final String mOfferId;
		private final AidlPurchaseResponseHandler mResponseHandler;

		/**
		 * @param connection A handle to the connection to the Service
		 * @param responseHandler Will be null if there's no purchaseHandler.
		 */
		public AidlBackgroundPurchaseRunnable(
				final BlockingBindingConnection<AivPurchasingSdk> connection,
				final String titleId,
				final String offerId,
				final AidlPurchaseResponseHandler responseHandler
		) {
			mServiceConnection = ArgUtils.verifyNotNull(connection, "serviceConnection");
			mTitleId = ArgUtils.verifyNotNull(titleId, "titleId");
			mOfferId = ArgUtils.verifyNotNull(offerId, "offerId");
			// Note: It's okay to pass a null responseHandler

			mResponseHandler = responseHandler;
		}

		@Override
		public void run() {
			try {

				// Ensure the service is connected
				if (!mServiceConnection.isConnected()) {
					// The result of bind is not checked. getService below is the call that may
					// throw InterruptedException.
					mServiceConnection.bind();
				}

				mServiceConnection.getService().purchaseV2(
						mTitleId,
						mOfferId,
						mResponseHandler);

			} catch (RemoteException re) {
				Log.e("AmazonInstantVideoSDK",
						"RemoteException calling to the service", re);

				// inform the app that the purchase failed
				if (mResponseHandler != null) {
					// Reported as handleFailure(null), posted to the main thread.
					mResponseHandler.onUnknownFailure();
				}
			} catch (InterruptedException ie) {
				// An interrupted call reaches no handler callback.
				Log.e("AmazonInstantVideoSDK",
						"InterruptedException calling to the service", ie);
			}
		}
	}

	/**
	 * Handles callbacks back from the remote service and forwards the callback on to the actual client-provided handler.
	 */
	static class AidlPurchaseResponseHandler extends AivPurchasingResponse.Stub {
		private final PurchaseHandler mPurchaseHandler;

		/**
		 * A UiProxyPurchaseHandler passed here is stored without another wrap. A plain
		 * PurchaseHandler goes to the public overload instead.
		 */
		AidlPurchaseResponseHandler(final UiProxyPurchaseHandler purchaseHandler) {
			mPurchaseHandler = ArgUtils.verifyNotNull(purchaseHandler, "purchaseHandler");
		}

		public AidlPurchaseResponseHandler(final PurchaseHandler purchaseHandler) {
			this(new UiProxyPurchaseHandler(
					new Handler(Looper.getMainLooper()),
					purchaseHandler));
		}

		public void onUnknownFailure() {
			// A null error response means the cause is unknown, so handleFailure must accept null.
			mPurchaseHandler.handleFailure(null);
		}

		@Override
		public void onOutOfBandNotification(final Bundle bundle) throws RemoteException {
			final String title = bundle.getString("title");
			final String message = bundle.getString("message");

			// A notification needs both title and message. Otherwise it is turned into an unknown
			// failure, not a notification.
			if ((title != null) && (message != null)) {
				final OutOfBandNotification outOfBandNotification = new OutOfBandNotification(title, message);
				mPurchaseHandler.handleOutOfBandNotification(outOfBandNotification);
			} else {
				onUnknownFailure();
			}
		}

		@Override
		public void onPurchaseResponse(final Bundle bundle) throws RemoteException {
			// Is this purchase a success?
			final Constants.CallResponseType callResponseType = ArgUtils.argOrFallback(
					Constants.CallResponseType.fromResponseCode(bundle.getInt("type")),
					Constants.CallResponseType.FAILURE);

			if (Constants.CallResponseType.SUCCESS.equals(callResponseType)) {
				mPurchaseHandler.handleSuccess();
			} else {
				final String title = bundle.getString("title");
				final String message = bundle.getString("message");
				final String errorCode =
					ArgUtils.argOrFallback(
						bundle.getString("errorCode"),
						AIV_CLIENT_DEFAULT_ERROR_CODE);
				final String errorType =
					ArgUtils.argOrFallback(
						bundle.getString("errorActionType"),
						AIV_PURCHASE_DEFAULT_ERROR_TYPE);

				// Without title and message, errorCode and errorType are dropped and the handler
				// gets null.
				if ((title != null) && (message != null)) {
					final PurchaseErrorResponse purchaseError = new PurchaseErrorResponse(title, message, errorCode, errorType);
					mPurchaseHandler.handleFailure(purchaseError);
				} else {
					onUnknownFailure();
				}
			}
		}
	}

	/**
	 * Forwards responses from the client-provided handler across to the UI thread, before forwarding on to the client.
	 */
	static class UiProxyPurchaseHandler implements PurchaseHandler {
		/**
		 * Not private, because the separate runnable classes read this field directly.
		 */
		final PurchaseHandler mPurchaseHandler;

		private final Handler mUiHandler;

		public UiProxyPurchaseHandler(final Handler uiHandler, final PurchaseHandler purchaseHandler) {
			mUiHandler = ArgUtils.verifyNotNull(uiHandler, "uiHandler");
			mPurchaseHandler = ArgUtils.verifyNotNull(purchaseHandler, "purchaseHandler");
		}

		@Override
		public void handleFailure(final PurchaseErrorResponse purchaseError) {
			// Returns at once. The client callback runs later on the looper of mUiHandler, in the
			// order the posts were made.
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mPurchaseHandler.handleFailure(purchaseError);
				}
			});
		}

		@Override
		public void handleOutOfBandNotification(final OutOfBandNotification outOfBandNotification) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mPurchaseHandler.handleOutOfBandNotification(outOfBandNotification);
				}
			});
		}

		@Override
		public void handleSuccess() {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					mPurchaseHandler.handleSuccess();
				}
			});
		}
	}
}
