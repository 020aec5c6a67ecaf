package com.amazon.identity.auth.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * This output stream will buffer all outputs until committed to the output stream of
 * {@link URLConnection#getOutputStream()}.
 */
public class ConnectionOutputStream extends OutputStream {

	/**
	 * The connection from which our streams are created.
	 */
	private final URLConnection connection;

	/**
	 * The output stream buffer.
	 */
	private final ByteArrayOutputStream buffer;

	/**
	 * This lock performs all of the synchronization for this class.
	 */
	private final Object[] lock = new Object[0];

	/**
	 * The committed stream. If <code>null</code>, this is considered to be uncommitted and writing
	 * will be appended to the {@link #buffer}. Once set, this will be the definitive sink for all
	 * write and flush operations.
	 */
	private OutputStream delegate;

	/**
	 * Creates a delegating output stream from a connection.
	 *
	 * @param connection
	 *                   The connection from which the output stream is to be created.
	 */
	public ConnectionOutputStream(final URLConnection connection) {
		this.connection = connection;
		this.buffer = new ByteArrayOutputStream();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException {

		if (null != delegate) {
			delegate.close();
		}

		super.close();
	}

	/**
	 * Gets the bytes which have been buffered thus far for this output stream.
	 *
	 * @return The bytes. This is a copy of the actual buffered array.
	 */
	public byte[] getBufferedBytes() {

		synchronized (lock) {
			return buffer.toByteArray();
		}
	}

	/**
	 * Commits all writes that have been buffered thus far. The commit phase will write all currently
	 * buffered data and any future data to the output stream of the connection.
	 * 
	 * @throws IOException
	 *             Thrown when an I/O error occurs when writing the buffer to the (now active) connection.
	 */
	public void commit() throws IOException {

		synchronized (lock) {
			// Getting the output stream can open the connection, after which request headers can
			// no longer change; until commit the body stays in memory and can be read with
			// getBufferedBytes.
			delegate = connection.getOutputStream();
			// The buffer is not cleared, so getBufferedBytes keeps returning the bytes written
			// before commit.
			delegate.write(buffer.toByteArray());
			flush();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() throws IOException {

		// Before commit there is no delegate, so flushing sends nothing.
		if (null != delegate) {
			delegate.flush();
		}

		super.flush();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(final int b) throws IOException {

		synchronized (lock) {
			// After commit, bytes go straight to the connection and never reach the buffer.
			if (delegate != null) {
				delegate.write(b);
			} else {
				buffer.write(b);
			}
		}
	}
}
