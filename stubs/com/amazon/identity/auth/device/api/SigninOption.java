// Stand-in for the sign-in client's com.amazon.identity.auth.device.api.SigninOption (no registry serves it).
package com.amazon.identity.auth.device.api;

/**
 * Which sign-in page a UI flow opens.
 */
public enum SigninOption {
    MyAccountSignin,
    WebviewSignin,
    WebviewConfirmCredentials
}
