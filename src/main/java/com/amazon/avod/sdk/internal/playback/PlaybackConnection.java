package com.amazon.avod.sdk.internal.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.avod.sdk.CacheLevel;
import com.amazon.avod.sdk.ConnectionListener;
import com.amazon.avod.sdk.Constants;
import com.amazon.avod.sdk.ParameterKeys;
import com.amazon.avod.sdk.ResponseHandler;
import com.amazon.avod.sdk.internal.ArgUtils;
import com.amazon.avod.sdk.internal.BlockingBindingConnection;
import com.amazon.avod.sdk.internal.aidl.AivPlaybackResponse;
import com.amazon.avod.sdk.internal.aidl.AivPlaybackSdk;
import com.amazon.avod.sdk.playback.FeatureSupportResponse;
import com.amazon.avod.sdk.playback.PlaybackStateEventListener;
import com.amazon.avod.sdk.playback.PlaybackSupportResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Client facing manager for the playback services api, provides playback service bind & communication.
 * Requests are sent one at a time, in order, on a background thread; all callbacks come on the main (UI)
 * thread.
 */
public class PlaybackConnection {
	private static final String TAG = "AmazonInstantVideoSDK";

	/**
	 * Adapts the raw binder to the playback interface. It holds no state, so one instance serves every
	 * connection.
	 */
	private static final BlockingBindingConnection.BinderAsInterface<AivPlaybackSdk> BINDER_AS_PLAYBACK_SDK =
		new BlockingBindingConnection.BinderAsInterface<AivPlaybackSdk>() {
			@Override
			public AivPlaybackSdk asInterface(final IBinder iBinder) {
				return AivPlaybackSdk.Stub.asInterface(iBinder);
			}
		};

	private final BlockingBindingConnection<AivPlaybackSdk> mServiceConnection;
	private final ExecutorService mBackgroundExecutor;
	private final Handler mUiHandler;

	/**
	 * @param context Android {@link Context} used to get and call the Amazon Video Service.
	 * @param connectionListener monitors for changes in connection state
	 */
	public PlaybackConnection(final Context context, final ConnectionListener connectionListener) {
		this(
			new BlockingBindingConnection<AivPlaybackSdk>(
				context,
				AivPlaybackSdk.class,
				BINDER_AS_PLAYBACK_SDK,
				connectionListener),
			new ThreadPoolExecutor(
				0, 1,
				30L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>()),
			new Handler(Looper.getMainLooper())
		);
	}

	PlaybackConnection(final BlockingBindingConnection<AivPlaybackSdk> serviceConnection,
			final ExecutorService executorService,
			final Handler uiHandler) {
		mServiceConnection = ArgUtils.verifyNotNull(serviceConnection, "serviceConnection");
		mBackgroundExecutor = ArgUtils.verifyNotNull(executorService, "executorService");
		mUiHandler = ArgUtils.verifyNotNull(uiHandler, "uiHandler");
	}

	/**
	 * Tries to bind this connection to the Amazon Video Service.
	 *
	 * @return true if the service was bound successfully, false otherwise
	 */
	public boolean tryConnect() {
		if (!mServiceConnection.canBind()) {
			Log.w(TAG, "Cannot connect to the playback service because it is not supported by the installed AV app.");
			return false;
		}
		return mServiceConnection.bind();
	}

	/**
	 * @return true if this client has a valid connection to the Amazon Video Service, false otherwise
	 */
	public boolean isConnected() {
		return mServiceConnection.isConnected();
	}

	/**
	 * Unbinds from the Amazon Video Service, after the requests already queued. Safe to call when not
	 * connected; no request is accepted afterwards.
	 */
	public void disconnect() {
		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mServiceConnection.isBinding()) {
					try {
						// Waits for the pending bind, so that it is the one undone below.
						mServiceConnection.getService();
					} catch (final InterruptedException ie) {
						Log.e(TAG, "InterruptedException calling to the service during disconnect", ie);
					}
				}
				mServiceConnection.unbind();
			}
		});
		mBackgroundExecutor.shutdown();
	}

	/**
	 * Asks the service to play; see {@link com.amazon.avod.sdk.ParameterKeys.PlaybackKeys} for the request.
	 */
	public void startPlayback(final Bundle request) {
		send(AivPlaybackSdk.REQUEST_PLAY, ArgUtils.verifyNotNull(request, "request"), null);
	}

	/**
	 * @param responseHandler told only of a failure; may be null
	 */
	public void prepareVideo(final String titleId, final ResponseHandler responseHandler, final Constants.UrlType urlType) {
		final Bundle request = new Bundle();
		request.putString(ParameterKeys.EXTRA_TITLE_ID, ArgUtils.verifyNotNull(titleId, "titleId"));
		request.putString(ParameterKeys.EXTRA_PREPARE_URL_TYPE, ArgUtils.verifyNotNull(urlType, "urlType").getValue());
		send(AivPlaybackSdk.REQUEST_PREPARE_VIDEO, request, newFailureResponse(responseHandler));
	}

	/**
	 * @param responseHandler told only of a failure; may be null
	 */
	public void teardownPreparedVideo(final ResponseHandler responseHandler) {
		send(AivPlaybackSdk.REQUEST_TEARDOWN_PREPARED_VIDEO, new Bundle(), newFailureResponse(responseHandler));
	}

	public void cacheContent(final List<String> titleIds, final CacheLevel cacheLevel, final Constants.UrlType urlType) {
		final Bundle request = new Bundle();
		request.putStringArrayList(ParameterKeys.EXTRA_TITLE_LIST,
				new ArrayList<String>(ArgUtils.verifyNotNull(titleIds, "titleIds")));
		request.putString(ParameterKeys.EXTRA_WHISPER_CACHE_LEVEL, ArgUtils.verifyNotNull(cacheLevel, "cacheLevel").getLevel());
		request.putString(ParameterKeys.EXTRA_WHISPER_CACHE_URL_TYPE, ArgUtils.verifyNotNull(urlType, "urlType").getValue());
		send(AivPlaybackSdk.REQUEST_CACHE_CONTENT, request, null);
	}

	public void queryFeatureSupport(final FeatureSupportResponse callback) {
		ArgUtils.verifyNotNull(callback, "callback");
		send(AivPlaybackSdk.REQUEST_QUERY_FEATURE_SUPPORT, new Bundle(), new UiResponse() {
			@Override
			void onUiResponse(final Bundle bundle) {
				callback.onFeatureSupport(FeatureSupportResponse.FeatureSupport.Factory.fromBundle(bundle));
			}
		});
	}

	public void queryPlaybackSupport(final PlaybackSupportResponse callback) {
		ArgUtils.verifyNotNull(callback, "callback");
		send(AivPlaybackSdk.REQUEST_QUERY_PLAYBACK_SUPPORT, new Bundle(), new UiResponse() {
			@Override
			void onUiResponse(final Bundle bundle) {
				callback.onPlaybackSupport(PlaybackSupportResponse.PlaybackSupport.Factory.fromBundle(bundle));
			}
		});
	}

	/**
	 * Registers the listener with the service; it then hears of every playback state event.
	 */
	public void attachPlaybackStateEventListener(final PlaybackStateEventListener eventListener) {
		ArgUtils.verifyNotNull(eventListener, "eventListener");
		send(AivPlaybackSdk.REQUEST_ATTACH_PLAYBACK_STATE_LISTENER, new Bundle(), new UiResponse() {
			@Override
			void onUiResponse(final Bundle bundle) {
				eventListener.onPlaybackStateEvent(bundle.getString(ParameterKeys.PlaybackKeys.TYPE), bundle);
			}
		});
	}

	/**
	 * @return a response that tells the handler of any non-success answer, or null without a handler.
	 */
	private UiResponse newFailureResponse(final ResponseHandler responseHandler) {
		if (responseHandler == null) {
			return null;
		}
		return new UiResponse() {
			@Override
			void onUiResponse(final Bundle bundle) {
				// A missing or unknown response type counts as a failure.
				final Constants.CallResponseType callResponseType = ArgUtils.argOrFallback(
						Constants.CallResponseType.fromResponseCode(bundle.getInt(
								ParameterKeys.EXTRA_CALL_RESPONSE_TYPE,
								Constants.CallResponseType.FAILURE.getResponseCode())),
						Constants.CallResponseType.FAILURE);
				if (!Constants.CallResponseType.SUCCESS.equals(callResponseType)) {
					responseHandler.onFailure(bundle.getString(ParameterKeys.EXTRA_CALL_ERROR_CODE),
							bundle.getString(ParameterKeys.EXTRA_CALL_RESPONSE_MESSAGE));
				}
			}
		};
	}

	/**
	 * Queues the request; in the background it binds if needed and calls the service. A failed call is
	 * answered to the response as a failure.
	 */
	private void send(final String request, final Bundle arguments, final UiResponse response) {
		mBackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!mServiceConnection.isConnected()) {
						mServiceConnection.bind();
					}
					mServiceConnection.getService().call(request, arguments, response);
				} catch (final RemoteException re) {
					Log.e(TAG, "RemoteException calling " + request + " on the service", re);
					if (response != null) {
						response.onResponse(new Bundle());
					}
				} catch (final InterruptedException ie) {
					Log.e(TAG, "InterruptedException calling " + request + " on the service", ie);
				}
			}
		});
	}

	/**
	 * Receives the service's answers and hands them on to the main (UI) thread.
	 */
	private abstract class UiResponse extends AivPlaybackResponse.Stub {
		@Override
		public void onResponse(final Bundle bundle) {
			final Bundle response = bundle != null ? bundle : new Bundle();
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					onUiResponse(response);
				}
			});
		}

		abstract void onUiResponse(Bundle bundle);
	}
}
