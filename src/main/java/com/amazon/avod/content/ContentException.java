/*
 * Exception that pairs a ContentError code with optional details: a failover source, a status
 * code, download statistics and a pre-cache flag. The many constructors chain down to the
 * eight-argument one. Missing details are filled with null, with -1 for the status code and with
 * false for pre-cache. Each ContentError maps to an external MediaErrorCode exposed through
 * getExternalCode. toString appends the URL held by the superclass.
 */
package com.amazon.avod.content;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Narrows MediaException so that getErrorCode returns ContentError. The narrowing works because
 * every constructor here hands a ContentError to the superclass.
 */
public class ContentException extends MediaException {
    private static final long serialVersionUID = -2257576882496994497L;

    /**
     * Negative sentinel distinct from the -1 used when no status code is given, so the two cases
     * can be told apart.
     */
    public static final int TIMEOUT_STATUS_CODE = -2;

    /**
     * Null unless one of the two longest constructors received a failover source.
     */
    private final String mFailoverSource;
    private final int mStatusCode;
    /**
     * Null unless supplied through the seven- or eight-argument constructor; getDownloadStatistics
     * returns it as stored.
     */
    private final DownloadStatistics mDownloadStatistics;

    /**
     * False for every constructor that lacks an isPreCache parameter.
     */
    private final boolean mIsPreCache;

    public ContentException(final ContentError error) {
        // The String cast selects the (ContentError, String) overload. A bare null would be
        // ambiguous with the (ContentError, Throwable) constructor.
        this(error, (String) null);
    }

    public ContentException(final ContentError error, final String message) {
        this(error, message, null);
    }

    public ContentException(final ContentError error, final String message, final Throwable cause) {
        this(error, message, cause, (URL)null);
    }

    public ContentException(final ContentError error, final String message, final Throwable cause, @Nullable final URL url) {
        // Uses -1 as the "no status code" value that getStatusCode documents, and null for
        // failover source and statistics.
        this(error, message, cause, url, null, -1, null);
    }

    public ContentException(final ContentError error,
            final String message, final Throwable cause, @Nullable final URL url, @Nullable final String failoverSource,
            final int statusCode, @Nullable final DownloadStatistics downloadStatistics) {
        this(error, message, cause, url, failoverSource, statusCode, downloadStatistics, false);
    }

    public ContentException(final ContentError error,
            final String message, final Throwable cause, @Nullable final URL url, @Nullable final String failoverSource,
            final int statusCode, @Nullable final DownloadStatistics downloadStatistics, final boolean isPreCache) {
        // The superclass keeps the error, message, cause and URL; toString reads the URL back
        // through getUrl.
        super(error, message, cause, url);
        mFailoverSource = failoverSource;
        mStatusCode = statusCode;
        mDownloadStatistics = downloadStatistics;
        mIsPreCache = isPreCache;
    }

    public ContentException(final ContentError error,  final String message, final Throwable cause, @Nullable final URL url, final boolean isPreCache) {
        // Pre-cache variant that still leaves failover source, status code and statistics at their
        // empty defaults.
        this(error, message, cause, url, null, -1, null, isPreCache);
    }

    public ContentException(final ContentError error,  final String message, final boolean isPreCache) {
        this(error, message, null, null, null, -1, null, isPreCache);
    }

    public ContentException(final ContentError error, final Throwable cause) {
        this(error, null, cause);
    }

    public ContentException(final ContentError error, final Throwable cause, @Nullable final URL url) {
        this(error, null, cause, url);
    }

    public ContentException(final ContentError error, final boolean isPreCache) {
        this(error, null, null, null, null, -1, null, isPreCache);
    }

    public ContentException(final String message) {
        // Message-only exceptions get UNKNOWN_ERROR, which reports the external code
        // StandardErrorCode.CONTENT_ERROR.
        this(ContentError.UNKNOWN_ERROR, message);
    }

    @Nullable
    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    @Override
    public ContentError getErrorCode() {
        // Every constructor passes a ContentError up to MediaException, so the stored code is cast
        // back to that type.
        return (ContentError) super.getErrorCode();
    }

    @Nullable
    public String getFailoverSource() {
        return mFailoverSource;
    }

    /**
     * The status code given at construction, or -1 if none was given.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isPreCache() {
        return mIsPreCache;
    }

    @Override
    public final String toString() {
        // With no URL given the output ends in "| URL: null", because String.format renders a null
        // argument as "null".
        return String.format("%s | URL: %s", super.toString(), getUrl());
    }

    @SuppressWarnings("PMD.CyclomaticComplexity")
    public enum ContentError implements MediaInternalErrorCode {
        LICENSE_MISSING(DrmErrorCode.OFFLINE_LICENSE_MISSING),
        CDN_ERROR(StandardErrorCode.CDN_ERROR),
        NETWORK_ERROR(StandardErrorCode.NETWORK_ERROR),
        SERVICE_ERROR(ServiceErrorCode.SERVICE_ERROR),
        MALFORMED_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        LIVE_STALE_MANIFEST(ServiceErrorCode.SERVICE_ERROR),
        DISK_ERROR(StandardErrorCode.DISK_IO_ERROR),
        OVERLAPPING_FRAGMENT(StandardErrorCode.OVERLAPPING_FRAGMENT),
        LOW_MEMORY_ERROR(StandardErrorCode.LOW_MEMORY_ERROR),
        MEMORY_ACCESS_ERROR(StandardErrorCode.MEMORY_ACCESS_ERROR),
        DISK_FULL(StandardErrorCode.DISK_FULL),
        FILE_MISSING(StandardErrorCode.FILE_MISSING),
        INVALID_CONTENT_LENGTH(ServiceErrorCode.URL_ERROR),
        DOWNLOAD_NOT_OWNED(ServiceErrorCode.DOWNLOAD_NOT_OWNED),
        STREAMING_NOT_OWNED(ServiceErrorCode.SERVICE_ERROR),
        NO_AVAILABLE_ONLINE_STREAMS(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS),
        NO_AVAILABLE_DOWNLOAD_RIGHTS(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS),
        INVALID_GEO_IP(ServiceErrorCode.INVALID_GEO_IP),
        TEMPORARILY_UNAVAILABLE(ServiceErrorCode.TEMPORARILY_UNAVAILABLE),
        SERVICE_CALL_LOAD_SHED(ServiceErrorCode.SERVICE_ERROR),
        DATA_CONNECTION_UNAVAILABLE_ERROR(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE),
        /**
         * UNKNOWN_ERROR and SESSION_BEGIN_FAILED use the no-argument constructor, so both report
         * StandardErrorCode.CONTENT_ERROR.
         */
        UNKNOWN_ERROR,
        SESSION_BEGIN_FAILED,
        CANNOT_GET_SAMPLE_ENCRYPTION_INFO(StandardErrorCode.SAMPLE_ERROR),
        SAMPLE_TOO_LARGE(StandardErrorCode.SAMPLE_ERROR),
        CANNOT_WRITE_ADAPTED_SAMPLE(StandardErrorCode.SAMPLE_ERROR),
        INVALID_BASE64_DATA(StandardErrorCode.DECRYPTION_FAILURE),
        UNKNOWN_AUDIO_TRACK(StandardErrorCode.MANIFEST_ERROR),
        ERROR_LOADING_NATIVE_LIBRARIES(StandardErrorCode.NATIVE_PLAYBACK_ERROR),
        FAILED_TO_PARSE_MANIFEST(StandardErrorCode.MANIFEST_ERROR),
        RETRY_STOP(ServiceErrorCode.SERVICE_ERROR),
        VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE(StandardErrorCode.SAMPLE_ERROR),
        HTTP_PROXY_ERROR(ServiceErrorCode.HTTP_PROXY_ERROR),
        GAME_BLACKOUT(ServiceErrorCode.GAME_BLACKOUT),
        CANNOT_GET_PROTECTION_HEADER(ServiceErrorCode.SERVICE_ERROR),
        ;

        private final MediaErrorCode mExternalError;

        /**
         * Default used by constants that name no external code.
         */
        ContentError() {
            this(StandardErrorCode.CONTENT_ERROR);
        }

        ContentError(final MediaErrorCode externalError) {
            mExternalError = externalError;
        }


        @Override
        public MediaErrorCode getExternalCode() {
            return mExternalError;
        }

        @Override
        @Nonnull
        public String toReportableString() {
            // Built from the enum constant name, not the external code; for example, DISK_FULL
            // yields "ContentError:DISK_FULL".
            return String.format("ContentError:%s", name());
        }
    }
}
