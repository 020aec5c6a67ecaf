package com.amazon.identity.auth.request;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Request backed by an {@link HttpURLConnection}.
 * 
 * @param <T>
 *            The type of connection this instance encapsulates.
 */
public abstract class UrlConnectionRequest<T extends HttpURLConnection> implements HttpRequest {

	/**
	 * This connection to be used for performing the request.
	 */
	private final T connection;

	/**
	 * Initializes this instance.
	 * 
	 * @param connection
	 *            The connection to encapsulate.
	 */
	public UrlConnectionRequest(final T connection) {
		this.connection = connection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHeader(final String key) {
		// Request properties can only be read or set before the connection is made; afterwards
		// these calls throw IllegalStateException.
		return connection.getRequestProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, List<String>> getHeaders() {
		return connection.getRequestProperties();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHttpVerb() {
		return connection.getRequestMethod();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Uri getUri() {
		// Converted through the URL string because java.net.URL and android.net.Uri are unrelated
		// types.
		return Uri.parse(connection.getURL().toString());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract byte[] getBody();

	/**
	 * Gets the connection.
	 * 
	 * @return The connection.
	 */
	public T getUrlConnection() {
		return connection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setHeader(String key, String value) {
		connection.setRequestProperty(key, value);
	}
}
