package com.amazon.asxr.positano;

import com.amazon.identity.auth.device.api.MAPCallbackErrorException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Contract for calls to the Positano service. executeRequest passes I/O, MAP callback,
 * interruption, execution and timeout failures to the caller as checked exceptions.
 */
public interface PositanoClient
{
	/**
	 * Checks if a device account is registered with the Positano service.
	 * @return True if the account is registered.
	 */
	boolean isAccountRegistered();

	/**
	 * Executes a request to the Positano service using the specified url and returns the response.
	 * @param url request url
	 * @return request response string
	 */
	String executeRequest(String url) throws IOException, MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException;
}
