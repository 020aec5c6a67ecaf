/*
 * Starts signed web requests for one set of credentials. Each startRequest may swap credentials
 * that need a refresh for the device defaults from CredentialsFactory. It then builds a
 * MainThreadAuthRequest that signs with the current RequestSigner and reports to a
 * ParsingRequestListener wrapping the caller's handler and callback. The signer and credentials
 * are mutable fields shared across calls, so a refresh in one call holds for all later ones.
 * Requests come in through startParsedRequest, while parse always throws.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.credentials.Credentials;
import com.amazon.identity.auth.device.credentials.CredentialsFactory;
import com.amazon.identity.kcpsdk.auth.AsyncRequest;
import com.amazon.identity.kcpsdk.auth.ParseErrorException;
import com.amazon.identity.kcpsdk.auth.ParsingRequestListener;
import com.amazon.identity.kcpsdk.auth.RequestSigner;
import com.amazon.identity.kcpsdk.auth.ResponseCallback;
import com.amazon.identity.kcpsdk.auth.ResponseReader;
import com.amazon.identity.kcpsdk.auth.WebRequestHandler;
import com.amazon.identity.kcpsdk.auth.WebResponseParserHandler;
import com.amazon.identity.kcpsdk.common.ResponseHandler;
import com.amazon.identity.kcpsdk.common.WebRequest;
import com.amazon.identity.kcpsdk.common.WebResponseParser;

import java.io.IOException;

public class CredentialAuthRequest implements WebRequestHandler
{
    private RequestSigner signer;
    private Credentials credentials;
    private Context mContext;
    private final AuthRequestContext settings;
    
    public CredentialAuthRequest(final Context mContext, final Credentials credentials, final AuthRequestContext settings) {
        this.signer = null;
        this.credentials = null;
        this.mContext = null;
        this.mContext = mContext;
        this.credentials = credentials;
        // The signer wraps these same credentials, so the two fields have to be replaced together,
        // as startRequest does.
        this.signer = new RequestSigner(this.credentials);
        this.settings = settings;
    }
    
    public CredentialAuthRequest(final Context context, final String directedId, final AuthRequestContext authRequestContext) {
        this(context, CredentialsFactory.fromAccount(context, directedId), authRequestContext);
    }
    
    public MainThreadAuthRequest startRequest(final WebRequest request, final WebResponseParser webResponseParser, final ResponseCallback callback) {
        return this.startRequest(request, new WebResponseParserHandler(webResponseParser), callback);
    }
    
    public MainThreadAuthRequest startRequest(final WebRequest request, final ResponseHandler handler, final ResponseCallback callback) {
        // Replace credentials that need a refresh, keeping the signer's setting
        if (this.credentials != null && this.credentials.needsRefresh()) {
            // The replacement comes from the device default credentials, not from a new lookup of
            // the account first used.
            this.credentials = CredentialsFactory.createDefault(this.mContext);
            // The flag is read from the old signer before it is replaced, so a caller who disabled
            // signing keeps it disabled after a refresh.
            final boolean enabled = this.signer.isEnabled();
            (this.signer = new RequestSigner(this.credentials)).setEnabled(enabled);
        }
        // The returned request is not yet running; nothing is sent until its start is called.
        return new MainThreadAuthRequest(this.mContext, request, new ParsingRequestListener(handler, callback, request.getRequestInfo()), this.signer, this.settings);
    }
    
    @Override
    public Object parse(final WebRequest request, final ResponseReader reader) throws IOException, ParseErrorException {
        // Parsing is done by the ParsingRequestListener built in startRequest, so any call to
        // parse fails with a RuntimeException.
        throw new RuntimeException("This should not be called!");
    }
    
    @Override
    public AsyncRequest startParsedRequest(final WebRequest request, final WebResponseParser webResponseParser, final ResponseCallback callback) {
        return this.startRequest(request, webResponseParser, callback);
    }
}
