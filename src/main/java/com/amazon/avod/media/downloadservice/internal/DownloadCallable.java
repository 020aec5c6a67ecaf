/*
 * Downloads one request's body over HTTP and hands it to the request's save callback, recording
 * timing and progress in a statistics builder. call() checks connectivity, opens the connection
 * through ConnectionOpener, accepts only a 200 or 206 status, and wraps the body in a cancellable
 * metering stream. When compression is allowed, the body is first read fully into a growing buffer
 * so its real length is known. Otherwise the declared content length is validated before saving.
 * onCancel may run on another thread, flagging the callable and cancelling the live stream, and
 * postRun reports the built statistics to the completion listener.
 */
package com.amazon.avod.media.downloadservice.internal;

import android.net.TrafficStats;
import android.net.Uri;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.executors.TimeoutTask;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A callable that invokes a download request and downloads asset.
 */
@NotThreadSafe
class DownloadCallable implements TimeoutTask.TimeoutCallable<Void> {
    /**
     * Response header read before the status check, so a rejected response can pass its value to
     * NetworkResponseException as the entity URI.
     */
    private static final String X_AMZ_SOURCE_HEADER_FIELD = "x-amz-source";

    private static final String CONTENT_LENGTH_HEADER_FIELD = "content-length";
    /**
     * Sentinel from getContentLengthLong when the header is missing or unparsable; call() treats
     * any length of zero or below as invalid for uncompressed downloads.
     */
    private static final long INVALID_CONTENT_LENGTH = -1L;
    /**
     * Starting capacity of the doubling buffer, one megabyte in bytes; a 3 MB compressed body
     * grows it twice, 1 to 2 to 4 MB.
     */
    private static final int INITIAL_TEMP_BUFFER_SIZE_IN_BYTES = (int)DataUnit.MEGABYTES.toBytes(1);

    private final ConnectionOpener mConnectionOpener;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadCompletedListener mCompletedListener;
    private final DownloadRequest mDownloadRequest;
    private final DownloadServiceConfig mConfig;
    private final DownloadStatistics.DownloadStatisticsBuilder mStatisticsBuilder;
    private final Ticker mTicker;
    /**
     * Written by call() and read by onCancel() from another thread, hence volatile; it is null
     * before the body is opened and after the finally block closes it.
     */
    private volatile CancellableMeteringInputStream mCancellableStream = null;
    /**
     * Set by onCancel; call() checks it before opening the body, and fail() uses it to skip the
     * diagnostic ping for cancelled downloads.
     */
    private volatile boolean mIsCancelled = false;

    /**
     * Takes every collaborator, including the Ticker behind the header and transfer stopwatch, so
     * timing can be driven manually.
     */
    @VisibleForTesting
    DownloadCallable(@Nonnull final ConnectionOpener connectionOpener,
                     @Nonnull final NetworkConnectionManager networkConnectionManager,
                     @Nonnull final DownloadCompletedListener listener,
                     @Nonnull final DownloadRequest request,
                     @Nonnull final DownloadServiceConfig config,
                     @Nonnull final DownloadStatistics.DownloadStatisticsBuilder statisticsBuilder,
                     @Nonnull final Ticker ticker) {
        mConnectionOpener = Preconditions.checkNotNull(connectionOpener, "connectionOpener");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mCompletedListener = Preconditions.checkNotNull(listener, "listner");
        mDownloadRequest = Preconditions.checkNotNull(request, "request");
        mConfig = Preconditions.checkNotNull(config, "config");
        mStatisticsBuilder = Preconditions.checkNotNull(statisticsBuilder, "statisticsBuilder");
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
    }

    /**
     * Constructor.
     *
     * @param config download service config parameters
     */
    public DownloadCallable(@Nonnull final DownloadCompletedListener listener,
                     @Nonnull final DownloadRequest request,
                     @Nonnull final DownloadServiceConfig config
    ) {
        // Uses the shared network manager, a fresh statistics builder and the Android ticker.
        this(new ConnectionOpener(config),
            NetworkConnectionManager.getInstance(),
            listener,
            request,
            config,
            DownloadStatistics.newBuilder(),
            Tickers.androidTicker());
    }

    /**
     * To be called when things fail.
     *
     * @param e The exception to be converted into proper network failure exception.
     * @throws NetworkIOException
     * @throws MediaException
     */
    private void fail(final Exception e)
            throws NetworkIOException, MediaException {

        // The ping runs only for non-cancelled failures and only when configured; its outcome is
        // only logged and never changes the exception thrown below.
        if (!mIsCancelled && mConfig.shouldPingServerAfterDownloadFailure()) {
            final String downloadUrl = mDownloadRequest.getUrl();
            final String diagnosticUrl = mConfig.getPingUrl();
            HttpURLConnection connection = null;
            try {
                // getResponseCode is what actually sends this request, so its failure also lands
                // in the catch below.
                connection = mConnectionOpener.openConnection(diagnosticUrl, Collections.<String, String>emptyMap(), false);
                DLog.warnf("Download/processing failed for url %s, executing HttpGet request for  %s   responseCode: %d",
                        downloadUrl, diagnosticUrl, connection.getResponseCode());
            } catch (final IOException connectionError) {
                // Ping errors are swallowed so the original download failure is still rethrown.
                DLog.warnf("Failed to execute HttpGet request for %s (added to diagnose download timeouts), "
                            + " ErrorMessage : %s", diagnosticUrl, connectionError.getMessage());
            } finally {
                // Runs even when getResponseCode threw, releasing the half-open ping connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // MediaException passes through unchanged; anything else is wrapped, so fail() always
        // throws and never returns normally.
        if (e instanceof MediaException) {
            throw (MediaException)e;
        }

        final String message;
        // Falls back to the class name so the wrapper always carries a message, e.g. a
        // SocketTimeoutException with no message becomes "SocketTimeoutException".
        if (e.getMessage() == null) {
            message = e.getClass().getSimpleName();
        } else {
            message = e.getMessage();
        }
        throw new NetworkIOException(message, e);
    }

    /**
     * Get content length from http connection.
     *
     * @param conn http connection
     * @return content length
     */
    private static long getContentLengthLong(final HttpURLConnection conn) {
        // A missing header gives null, which makes parseLong throw; the catch turns that, or any
        // text like "abc", into -1, while "2048" parses to 2048.
        final String headerValue = conn.getHeaderField(CONTENT_LENGTH_HEADER_FIELD);
        try {
            return Long.parseLong(headerValue);
        } catch (final Exception e) {
            return INVALID_CONTENT_LENGTH;
        }
    }

    /**
     * Drains mCancellableStream, which must already be set, into the buffer and returns how many
     * bytes were stored.
     */
    private int readFully(final GrowableBuffer buffer) throws IOException {
        byte[] bytes = buffer.getBuffer();
        int bufferOffset = 0;
        int bytesRead = 0;
        while (bytesRead != -1) {
            // Adds the previous read's count before the next read; the first pass adds 0, and a
            // final -1 ends the loop before it can be added.
            bufferOffset += bytesRead;

            // When the buffer is full it is doubled and the array fetched again, so reads continue
            // into the larger array at the same offset.
            if (bufferOffset >= bytes.length) {
                //the reading has filled up the buffer, double buffer length
                buffer.doubleSize();
                bytes = buffer.getBuffer();
            }

            // Checked on every pass so a cancel between reads stops the loop; the stream's own
            // read also throws once cancelled.
            if (mCancellableStream.isCancelled()) {
                //stream has been cancelled, abort operation
                throw new IOException("Cancelled while reading from stream!");
            }

            // Requests exactly the space left after the current offset.
            bytesRead = mCancellableStream.read(bytes, bufferOffset, bytes.length - bufferOffset);
        }
        return bufferOffset;
    }

    @Override
    public Void call() throws NetworkIOException,
            NetworkResponseException,
            MediaException,
            NoDataConnectionException,
            InvalidCDNResponseException {
        final Stopwatch stopwatch = Stopwatch.createStarted(mTicker);

        HttpURLConnection connection = null;

        // Read once so the finally block clears the tag only if this call set it.
        final boolean socketTaggingEnabled = mConfig.isSocketTaggingEnabled();
        try {
            // Check for data connection
            if (!mNetworkConnectionManager.hasDataConnection()) {
                // NoDataConnectionException is not caught below, so it skips fail() and the
                // diagnostic ping and propagates as is.
                throw new NoDataConnectionException("Data connection unavailable");
            }
            final String url = mDownloadRequest.getUrl();
            final boolean disableCompression = mDownloadRequest.shouldDisableCompression();

            if (socketTaggingEnabled) {
                // The tag covers sockets this thread opens, so it must be set before opening the
                // connection.
                TrafficStats.setThreadStatsTag(mDownloadRequest.getStatsTag());
            }
            connection = mConnectionOpener.openConnection(url, mDownloadRequest.getHeaders(), disableCompression);

            DLog.logf("DownloadRequest downloading %s | %s", url, mDownloadRequest.getHeaders());

            // Narrowed to int; a value of zero or below disables the length mismatch check further
            // down.
            final int expectedDownloadSize = (int) mDownloadRequest.getExpectedDownloadSize();
            // Open it ...
            final int responseCode = connection.getResponseCode();
            final String entityUri = connection.getHeaderField(X_AMZ_SOURCE_HEADER_FIELD);

            // Stopping here makes the reported time cover everything up to receiving headers.
            mStatisticsBuilder.onHeadersReceived(stopwatch.stop().elapsed(TimeUnit.NANOSECONDS),
                    connection.getHeaderFields(),
                    mDownloadRequest.getUrl());

            // Only 200 and 206 continue; a 404, for example, raises NetworkResponseException with
            // the URL, code and headers.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new NetworkResponseException(String.format(Locale.US, "HttpGet failed for url: %s with response code %d and headers %s",
                        url,
                        responseCode,
                        connection.getHeaderFields()),
                        responseCode,
                        entityUri);
            }
            // Covers a cancel that arrived before any stream existed, when onCancel had nothing to
            // cancel; fail() then skips the ping.
            if (mIsCancelled) {
                throw new IOException("Stream has been cancelled already.");
            }

            final InputStream inputStream = connection.getInputStream();
            long contentLength = getContentLengthLong(connection);

            // The throttled stream's constructor requires a positive length, hence the guard;
            // otherwise the plain stream reports progress on every read.
            if (mConfig.shouldUseThrottledMeteringInputStream() && contentLength > 0) {
                this.mCancellableStream =
                        new CancellableThrottledMeteringInputStream(
                                mDownloadRequest.getListener(),
                                mDownloadRequest,
                                this.mStatisticsBuilder,
                                inputStream,
                                contentLength,
                                mConfig.getThrottledMeteringInputStreamTimeThreshold().getTotalMilliseconds()
                        );
            } else {
                this.mCancellableStream =
                        new CancellableMeteringInputStream(
                                mDownloadRequest.getListener(),
                                mDownloadRequest,
                                this.mStatisticsBuilder,
                                inputStream,
                                contentLength
                        );
            }

            // With compression allowed the header length can't be trusted to match the bytes read,
            // so the body is buffered and its real size replaces it.
            if (!disableCompression) {
                DLog.warnf("DownloadRequest is not disabling compression. Using double-buffering");
                final GrowableBuffer buffer = new DoublingGrowableBuffer(INITIAL_TEMP_BUFFER_SIZE_IN_BYTES);
                contentLength = readFully(buffer);
                // Progress was already reported while buffering; the network-backed stream is
                // closed before being replaced.
                Closeables.closeQuietly(mCancellableStream);
                // An empty buffered body counts as a failed download.
                if (contentLength == 0L) {
                    throw new IOException("Failed to download compressed content.");
                }
                // The limit trims the array's unused tail, e.g. 1.5 MB read into a 2 MB array
                // yields a 1.5 MB stream.
                mCancellableStream = new CancellableMeteringInputStream(
                        mDownloadRequest.getListener(),
                        mDownloadRequest,
                        this.mStatisticsBuilder,
                        ByteStreams.limit(new ByteArrayInputStream(buffer.getBuffer()), contentLength),
                        contentLength
                );
            } else if (contentLength <= 0) {
                // Cleared so the finally block has no stream to close and only disconnects the
                // connection.
                mCancellableStream = null;
                throw new IOException("Invalid content length is returned in the header.");
            } else {
                // Runs only with identity encoding, the config flag and a positive expected size;
                // expected 1000 with a header of 999 throws InvalidCDNResponseException.
                if (mConfig.failOnContentLengthMismatch()
                    && expectedDownloadSize > 0
                    && contentLength != expectedDownloadSize) {
                    final String contentLengthMismatchError = String.format(
                            Locale.US,
                            "Content length returned doesn't match the expected value. entityLength: %s expectedDownloadSize: %s",
                            contentLength,
                            expectedDownloadSize);
                    throw new InvalidCDNResponseException(contentLengthMismatchError);
                }
            }

            // Restarted so onConnectionClosed receives the save duration rather than the header
            // time already reported.
            stopwatch.reset().start();
            mDownloadRequest.getSaveCallback().save(mCancellableStream, (int) contentLength);
        } catch (final MediaException | IOException error) {
            // fail() always throws, so the return below is reached only when the save succeeds.
            fail(error);
        } finally {
            if (stopwatch.isRunning()) {
                stopwatch.stop();
            }
            mStatisticsBuilder.onConnectionClosed(stopwatch.elapsed(TimeUnit.NANOSECONDS));

            // Local copy because onCancel reads the field concurrently; clearing it afterwards
            // leaves a later onCancel nothing to cancel.
            final CancellableMeteringInputStream meteringInputStream = mCancellableStream;
            if (meteringInputStream != null) {
                Closeables.closeQuietly(meteringInputStream);
                mCancellableStream = null;
            }

            // Close the connections ...
            if (connection != null) {
                connection.disconnect();
            }

            if (socketTaggingEnabled) {
                TrafficStats.clearThreadStatsTag();
            }
        }

        return null;
    }

    @Override
    public long getTimeoutInNanos() {
        // Passes the request's own timeout to the surrounding TimeoutTask.
        return mDownloadRequest.getTimeoutInNanos();
    }

    @Override
    public void onCancel() {
        // Local copy avoids the field turning null between the check and cancel(); the flag below
        // also covers a cancel before any stream exists.
        final CancellableMeteringInputStream stream = mCancellableStream;
        if (stream != null) {
            stream.cancel();
        }
        mIsCancelled = true;
    }

    @Override
    public void postRun() {
        // Reports the statistics collected during call(), including header and connection-closed
        // timings.
        mCompletedListener.onDownloadComplete(mDownloadRequest, mStatisticsBuilder.build());
    }

    /**
     * Wraps the {@link java.net.URL} connection.
     *
     * Exposed as package-private to facilitate mocking.
     */
    @VisibleForTesting
    static class ConnectionOpener {

        /**
         * These values are captured once at construction, so later config changes do not reach
         * connections opened by this instance.
         */
        private final int mConnectTimeoutMillis;
        private final int mReadTimeoutMillis;
        private final String mUserAgent;
        private final String mDeviceTypeId;
        private boolean mIsEnabledDTIDInQueryParameter;

        private ConnectionOpener(@Nonnull final DownloadServiceConfig config) {
            mUserAgent = config.getHttpUserAgent();
            mConnectTimeoutMillis = config.getHttpConnectionTimeoutMilliseconds();
            mReadTimeoutMillis = config.getHttpSocketTimeoutMilliseconds();
            mIsEnabledDTIDInQueryParameter = config.shouldAddDTIDForManifestAndFragment();
            // Left null when DeviceProperties is not yet initialized.
            mDeviceTypeId = DeviceProperties.getInstance().isInitialized() ? DeviceProperties.getInstance().getDeviceTypeId() : null;
        }

        @Nonnull
        public HttpURLConnection openConnection(final String url,
                                                final Map<String, String> headers,
                                                final boolean disableCompression
        ) throws IOException {
            // When enabled, the device type id is appended as a query parameter; otherwise the URL
            // is used unchanged.
            final String updatedUrl= mIsEnabledDTIDInQueryParameter
                ? Uri.parse(url).buildUpon().appendQueryParameter("amznDtid", String.valueOf(mDeviceTypeId)).build().toString() : url;
            final HttpURLConnection connection = (HttpURLConnection)(new URL(updatedUrl)).openConnection();

            // Set before the request headers, so an entry with the same name in the headers map
            // replaces it.
            connection.setRequestProperty("User-Agent", mUserAgent);
            connection.setConnectTimeout(mConnectTimeoutMillis);
            connection.setReadTimeout(mReadTimeoutMillis);

            for (final Map.Entry<String, String> header: headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            if (disableCompression) {
                // Asks the server for an uncompressed body, the case in which call() relies on the
                // content-length header.
                connection.setRequestProperty("Accept-Encoding", "identity");
            }
            // Not yet connected; the caller's getResponseCode or getInputStream sends the request.
            return connection;
        }
    }
}
