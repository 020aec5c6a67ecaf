/*
 * Adapts an AccountManager future to an SDK Callback. run reads the future's result and passes it,
 * together with the stored callback, to the subclass's handleResult. Each of the four caught
 * failure types is turned into an error code through CallbackErrorHelper.
 */
package com.amazon.identity.auth.device.framework;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import com.amazon.identity.auth.accounts.CallbackErrorHelper;
import com.amazon.identity.auth.device.api.Callback;

import java.io.IOException;

public abstract class AccountFutureCallback<T> implements AccountManagerCallback<T> {
	private final Callback callback;

	public AccountFutureCallback(Callback callback) {
		this.callback = callback;
	}

	public abstract void handleResult(Callback callback, T t);

	@Override
	public void run(AccountManagerFuture<T> future) {
		try {
			T result = future.getResult();
			handleResult(this.callback, result);
		} catch (IllegalArgumentException e) {
			// Illegal arguments and authenticator failures share code 5, cancellation maps to 4
			// and I/O failure to 3.
			CallbackErrorHelper.onError(callback, 5, e.getMessage());
		} catch (OperationCanceledException e) {
			CallbackErrorHelper.onError(callback, 4, e.getMessage());
		} catch (AuthenticatorException e) {
			CallbackErrorHelper.onError(callback, 5, e.getMessage());
		} catch (IOException e) {
			CallbackErrorHelper.onError(callback, 3, e.getMessage());
		}
	}
}
