/*
 * Sends one WebRequest over an HttpURLConnection on the calling thread and reports what happens to
 * a RequestListener. start signs the request, then opens a connection with the library's defaults,
 * copies the headers and body into it, and sorts the response by status. 401 and 403 go to
 * onAuthFailed, and any other status of 400 or above goes to forwardError. Any other status has
 * its body streamed to onData, followed by onComplete. An IOException from any step, signing
 * included, ends in onNetworkError. A ParsingRequestListener also gets the status and headers
 * before this sorting.
 */
package com.amazon.identity.kcpsdk.auth;

import android.content.Context;

import com.amazon.identity.auth.device.framework.AuthRequestContext;
import com.amazon.identity.auth.device.framework.ConnectionBuilder;
import com.amazon.identity.auth.device.framework.RetryLogic;
import com.amazon.identity.auth.device.utils.DcpLog;
import com.amazon.identity.auth.device.utils.IoUtils;
import com.amazon.identity.kcpsdk.common.RequestError;
import com.amazon.identity.kcpsdk.common.ResponseInfo;
import com.amazon.identity.kcpsdk.common.WebRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.Map;

/**
 * Sends a signed request on the calling thread and tells the listener what came back: the body in
 * chunks then completion, an error status, a refused authentication (401, 403) or a network failure.
 */
public class AuthenticatedWebRequest {
    private static final String TAG = AuthenticatedWebRequest.class.getName();
    private static final int DEFAULT_TIMEOUT_MS = AuthRequestContext.DEFAULT_TIMEOUT_MS;
    private static final String USER_AGENT = "MAPClientLib";

    private final Context mContext;
    private final WebRequest mRequest;
    private final RequestListener mListener;
    private final RequestSigner mSigner;
    private final AuthRequestContext mSettings;

    public AuthenticatedWebRequest(final Context context, final WebRequest request, final RequestListener listener,
                                   final RequestSigner signer, final AuthRequestContext settings) {
        mContext = context;
        mRequest = request;
        mListener = listener;
        mSigner = signer;
        // A null settings object is replaced by a default AuthRequestContext, so the connection
        // code below never has to check it.
        mSettings = settings == null ? new AuthRequestContext() : settings;
    }

    /**
     * Gives a connection the library's defaults: timeouts where none are set, and its user agent.
     */
    public static <T extends URLConnection> T wrapConnection(final T connection) {
        // URLConnection treats a timeout of zero as waiting forever, so only unset timeouts get
        // the default; a caller's own values are kept, and the same goes for an existing
        // User-Agent.
        if (connection.getConnectTimeout() == 0) {
            connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
        }
        if (connection.getReadTimeout() == 0) {
            connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
        }
        if (connection.getRequestProperty("User-Agent") == null) {
            connection.setRequestProperty("User-Agent", USER_AGENT);
        }
        return connection;
    }

    public void start() {
        HttpURLConnection connection = null;
        try {
            // A null signer sends the request unsigned. Signing must come before the headers are
            // copied into the connection below, because it adds its headers to the request.
            if (mSigner != null) {
                mSigner.sign(mRequest);
            }
            connection = wrapConnection(ConnectionBuilder.createConnection(mRequest.getUrl(),
                    RetryLogic.noRetry(), mSettings, mContext));
            connection.setRequestMethod(mRequest.getVerb());
            for (final Map.Entry<String, String> header : mRequest.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            final byte[] body = mRequest.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                final OutputStream out = connection.getOutputStream();
                IoUtils.writeAndClose(out, body);
            }

            final int status = connection.getResponseCode();
            final ResponseInfo info = new ResponseInfo(status, connection.getHeaderFields());
            // The status and headers reach a parsing listener before the status is sorted, so its
            // parser sees them even for 401, 403 and error statuses.
            if (mListener instanceof ParsingRequestListener) {
                ((ParsingRequestListener) mListener).onResponseInfo(info);
            }
            // This is checked before the 400-and-above branch, so 401 and 403 never reach
            // forwardError. For example, 404 goes to forwardError with the server's reason phrase,
            // while 204 falls through to the body loop.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                mListener.onAuthFailed();
                return;
            }
            if (status >= 400) {
                mListener.forwardError(new RequestError(info, connection.getResponseMessage()));
                return;
            }
            final InputStream in = connection.getInputStream();
            try {
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    // The buffer is reused by every read, so each chunk is cloned so that a
                    // listener can keep its copy; only the first read bytes are valid, and read
                    // returns -1 at the end of the stream.
                    mListener.onData(buffer.clone(), read);
                }
            } finally {
                // The stream is closed even when a listener call throws.
                IoUtils.closeQuietly(in);
            }
            mListener.onComplete();
        } catch (final IOException e) {
            DcpLog.logException(TAG, "Request failed: " + mRequest.getRequestInfo(), e);
            mListener.onNetworkError();
        } finally {
            // This runs on every path, including the early returns for refused authentication and
            // error statuses, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
