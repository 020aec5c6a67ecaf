/*
 * Builds request handlers bound to one Android context, either from given Credentials or from the
 * credentials of the account with a directed ID. createRequest and createRequestByName return a
 * CredentialAuthRequest. createCredentialsRequest and createRequestByAccountName return a
 * SignedWebRequestHandler that signs through a RequestSigner wrapping those credentials.
 */
package com.amazon.identity.auth.device.framework;

import android.content.Context;

import com.amazon.identity.auth.device.credentials.Credentials;
import com.amazon.identity.auth.device.credentials.CredentialsFactory;
import com.amazon.identity.kcpsdk.auth.RequestSigner;
import com.amazon.identity.kcpsdk.auth.SignedWebRequestHandler;
import com.amazon.identity.kcpsdk.auth.WebRequestHandler;

public class AuthRequestFactory
{
    private final Context mContext;
    
    public AuthRequestFactory(final Context mContext) {
        this.mContext = mContext;
    }
    
    public CredentialAuthRequest createRequest(final Credentials credentials, final AuthRequestContext authRequestContext) {
        return new CredentialAuthRequest(this.mContext, credentials, authRequestContext);
    }
    
    public WebRequestHandler createCredentialsRequest(final Credentials credentials, final AuthRequestContext authRequestContext) {
        return new SignedWebRequestHandler(this.mContext, new RequestSigner(credentials), authRequestContext);
    }
    
    public CredentialAuthRequest createRequestByName(final String directedId, final AuthRequestContext authRequestContext) {
        // Account lookup is left to the CredentialAuthRequest constructor, which resolves the
        // directed ID through CredentialsFactory.
        return new CredentialAuthRequest(this.mContext, directedId, authRequestContext);
    }
    
    public WebRequestHandler createRequestByAccountName(final String directedId, final AuthRequestContext authRequestContext) {
        // Credentials are resolved once, here, when the handler is created, and that RequestSigner
        // keeps them for every request the handler sends.
        return new SignedWebRequestHandler(this.mContext, new RequestSigner(CredentialsFactory.fromAccount(this.mContext, directedId)), authRequestContext);
    }
}
