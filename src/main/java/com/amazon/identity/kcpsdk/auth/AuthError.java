/*
 * Immutable pair of an error message and an integer error code, both set at construction.
 */
package com.amazon.identity.kcpsdk.auth;

public class AuthError {
	private final String message;
	private final int error;

	public AuthError(String message, int error) {
		this.message = message;
		this.error = error;
	}

	public int getError() {
		return this.error;
	}

	public String getMessage() {
		return this.message;
	}
}
