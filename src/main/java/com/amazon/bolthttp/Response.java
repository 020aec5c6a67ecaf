package com.amazon.bolthttp;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of a {@link Request}: either a value or an exception, along with download statistics.
 * 
 */
public final class Response<T> {
	
	/**
	 * Callback interface for I/O responses.
	 * 
	 */
    public interface Callback<T> {
    	/**
    	 * Passes the parsed HTTP response as a {@link Response} object.
    	 */
        void onResponse(@Nonnull Response<T> response);
    }

    /**
     * Request object.
     */
    private final Request<T> mRequest;
    
    /**
     * Value returned for request or null;
     */
    @Nullable private final T mValue;
    
    /**
     * Exception raised for request or null if none was (check value rather).
     */
    @Nullable private final BoltException mException;

    /**
     * Download statistics for {@link #mRequest}.
     */
    @Nonnull
    private final DownloadStatistics mDownloadStatistics;

    /**
     * Constructor.
     */
    private Response(
            @Nonnull final Request<T> request,
            @Nullable final T value,
            @Nullable final BoltException exception,
            @Nonnull final DownloadStatistics downloadStatistics) {
        // The value and the exception are not checked against each other here. The factories below
        // decide which of the two is set.
        mRequest = checkNotNull(request, "request");
        mValue = value;
        mException = exception;
        mDownloadStatistics = checkNotNull(downloadStatistics, "downloadStatistics");
    }
    
    /**
     * Creates {@link Response} instance holding an exception.
     *
     * @param request for response
     * @param exception for response
     * @param downloadStatistics Stats of the download.
     * @param <T2> Type of content for response
     * @return Response instance.
     */
    public static <T2> Response<T2> create(
            @Nonnull final Request<T2> request,
            @Nonnull final BoltException exception,
            @Nonnull final DownloadStatistics downloadStatistics) {
    	// Only this factory enforces a non-null exception. The value is always null for an
    	// exception response.
    	return new Response<>(request, null, checkNotNull(exception, "exception"), downloadStatistics);
    }

    /**
     * Creates {@link Response} instance.
     * 
     * @param request for response
     * @param value for response
     * @param downloadStatistics Stats of the download.
     * @param <T2> Type of response content
     * @return Response instance.
     */
    public static <T2> Response<T2> create(
            @Nonnull final Request<T2> request,
            @Nullable final T2 value,
            @Nonnull final DownloadStatistics downloadStatistics) {
    	// The value may be null, which still counts as a success: both the value and the exception
    	// are null and hasException() is false.
    	return new Response<>(request, value, null, downloadStatistics);
    }
    
    /**
     * Gets the {@link com.amazon.avod.media.downloadservice.DownloadStatistics} object for this
     *  download.
     */
    @Nonnull
    public DownloadStatistics getDownloadStatistics() {
    	return mDownloadStatistics;
    }

    /**
     * @return possible exception from {@link Response}. If return null, then try {@link #getValue()}.
     */
    @Nullable
    public BoltException getException() {
    	return mException;
    }

    /**
     * @return {@link com.amazon.bolthttp.Request}.
     */
    @Nonnull
    public Request<T> getRequest() {
    	return mRequest;
    }

    /**
     * @return value returned for {@link Response} or null. If null, try {@link #getException()}.
     */
    @Nullable
    public T getValue() {
    	return mValue;
    }

    /**
     * @return True if there was an exception. False otherwise.
     */
    public boolean hasException() {
    	// Use this, not a null value, to tell failure from success, because a successful response
    	// may hold a null value.
    	return (mException != null);
    }

    @Override
    public String toString() {
        // Leaves out the request and the download statistics.
        return String.format("Response[value=%s, exception=%s]", mValue, mException);
    }
}
