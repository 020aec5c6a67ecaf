/*
 * Byte stream helpers: a close that logs and swallows IOException, a write followed by a close,
 * and reading an input stream fully into a byte array.
 */
package com.amazon.identity.auth.device.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

	public static final String TAG = IoUtils.class.getName();

	private IoUtils() {

	}

	public static void closeQuietly(final Closeable c) {
		if (null != c) {
			try {
				c.close();
			} catch (IOException e) {
				DcpLog.log(TAG, "IOException thrown closing input stream");
			}
		}
	}

	/**
	 * The stream is closed even when the write throws; that exception still reaches the caller,
	 * while a failure on close is only logged.
	 */
	public static void writeAndClose(final OutputStream os, final byte[] is) throws IOException {
		try {
			os.write(is);
		} finally {
			closeQuietly(os);
		}

	}

	/**
	 * A null stream gives null rather than an empty array, and the stream is left open; a
	 * 2500-byte stream may be read as 1024, 1024 and 452 bytes until read returns -1.
	 */
	public static byte[] readStream(final InputStream is) throws IOException {
		if (null != is) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final byte[] buffer = new byte[1024];
			for (;;) {
				final int read = is.read(buffer);
				if (read < 0) {
					break;
				}
				baos.write(buffer, 0, read);
			}
			return baos.toByteArray();
		}
		return null;
	}
}
