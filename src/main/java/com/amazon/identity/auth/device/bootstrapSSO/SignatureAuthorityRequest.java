/*
 * Describes a dependency request for the signature-authority endpoint, and serializes the app
 * signature together with the host package name into JSON.
 */
package com.amazon.identity.auth.device.bootstrapSSO;

import android.content.Context;

import com.amazon.identity.auth.device.dependency.DependencyBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request carrying the app signature and package name for SSO bootstrapping.
 */
public class SignatureAuthorityRequest extends DependencyBase {

    private final String mSignature;

    public SignatureAuthorityRequest(final Context context,
            final String sig
            ) {
        super(context);
        mSignature = sig;
    }

    @Override
    public String getName() {
        return "/auth/authority/signature";
    }

    public JSONObject buildSignatureJson() throws JSONException {
        JSONObject signatureJson = new JSONObject();
        signatureJson.put("appSignature", mSignature);
        // The package name is read through getFramework() each time the JSON is built, rather than
        // being kept in a field by the constructor.
        signatureJson.put("packageName", getFramework().getApplicationContext().getPackageName());
        return signatureJson;
    }
}
