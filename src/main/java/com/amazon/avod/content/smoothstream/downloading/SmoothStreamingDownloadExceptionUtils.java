package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.exceptions.InvalidCDNResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkIOException;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.exceptions.NoDataConnectionException;
import com.amazon.avod.media.framework.retry.RetryStopException;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.net.URL;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Utility to help in translating http downloading infra layer exceptions
 *  into proper content errors. See translateException for details.
 */
public class SmoothStreamingDownloadExceptionUtils {
    /**
     * Prefix error message for fragment downloads with this information.
     */
    private static final String MESSAGE_PREFIX_FRAGMENT = "Fragment: ";

    /**
     * Prefix error message for manifest downloads with this information.
     */
    private static final String MESSAGE_PREFIX_MANIFEST = "Manifest: ";

    /** Maps exception types to the content errors they are reported with. */
    private static final Map<Class<? extends Exception>, ContentError> RECOGNIZED_EXCEPTIONS = Maps.newLinkedHashMap();

    static {
        // Exception types reported with a specific content error
        RECOGNIZED_EXCEPTIONS.put(NoDataConnectionException.class, ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR);
        // Types listed here that are also tested explicitly in translateException() are handled by
        // those earlier branches first.
        RECOGNIZED_EXCEPTIONS.put(NetworkIOException.class, ContentError.NETWORK_ERROR);
        RECOGNIZED_EXCEPTIONS.put(NetworkResponseException.class, ContentError.CDN_ERROR);
        RECOGNIZED_EXCEPTIONS.put(InvalidCDNResponseException.class, ContentError.INVALID_CONTENT_LENGTH);
        RECOGNIZED_EXCEPTIONS.put(TimeoutException.class, ContentError.NETWORK_ERROR);
    }

    /**
     * Prepend the error message with the given prefix. In case no message override is given, the
     * message of the thrown exception is used, or an empty string if it has none.
     *
     * @param thrownException Thrown exception.
     * @param messageOverride (optional) Message override.
     * @param messagePrefix Message prefix.
     * @return Prefixed message.
     */
    private String getPrefixedMessage(@Nonnull final Exception thrownException,
                                      @Nullable final String messageOverride,
                                      @Nonnull final String messagePrefix) {
        // The message is built before translateException() runs, even when a ContentException is
        // then returned unchanged and the message is never used.
        Preconditions.checkNotNull(thrownException, "thrownException parameter cannot be null.");
        Preconditions.checkNotNull(messagePrefix, "messagePrefix parameter cannot be null.");
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(messagePrefix);
        if (messageOverride == null) {
            // A null message yields the bare prefix, for example "Fragment: ".
            stringBuilder.append(MoreObjects.firstNonNull(thrownException.getMessage(), ""));
        } else {
            // The override replaces the exception's message, but the prefix is still added. For
            // example, an override of "timed out" becomes "Manifest: timed out".
            stringBuilder.append(messageOverride);
        }
        return stringBuilder.toString();
    }

    /**
     * Translates exceptions thrown during http requests into exceptions meant for reporting as
     * ContentException, using information from downloadStatistics. Returns ContentException thrown
     * directly, or a new ContentException with a specific ContentError and the prefixed message.
     *
     * @param thrownException Thrown exception.
     * @param prefixedMessage Prefixed message.
     * @param downloadStatistics Download statistics.
     * @return The most fitting GRANULAR ContentException.
     */
    private ContentException translateException(@Nonnull final Exception thrownException,
            @Nonnull final String prefixedMessage,
            @Nullable final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(thrownException, "thrownException parameter cannot be null.");
        Preconditions.checkNotNull(prefixedMessage, "prefixedMessage parameter cannot be null.");

        // A ContentException passes through unchanged. It gets no prefixed message and no final
        // URL.
        ContentException translatedException = CastUtils.castTo(thrownException, ContentException.class);

        // finalUrl is null when there are no statistics or the URL is malformed.
        final URL finalUrl = URLUtils.nullWhenMalformed(downloadStatistics != null ? downloadStatistics.getURL() : null);

        if (translatedException == null) { // Map the recognized exceptions to the corresponding ContentError
            // Intercepts RetryStopException and replaces it with a ContentException of ContentError RETRY_STOP
            final RetryStopException retryStopException = CastUtils.castTo(thrownException, RetryStopException.class);

            if (retryStopException != null) {
                // RETRY_STOP carries no cause, so the RetryStopException itself is not chained.
                translatedException = new ContentException(ContentError.RETRY_STOP, prefixedMessage, null, finalUrl);
            } else if (thrownException instanceof NetworkResponseException) {
                final int status = ((NetworkResponseException)thrownException).getResponseCode();
                // Keeps the HTTP status and response source and passes the statistics along, but
                // attaches no URL.
                translatedException = new ContentException(ContentError.CDN_ERROR,
                                                   prefixedMessage,
                                                   thrownException.getCause(),
                                                   /* Url */ null,
                                                   ((NetworkResponseException)thrownException).getResponseSource(),
                                                   status,
                                                   downloadStatistics);
            } else if (thrownException instanceof TimeoutException) {
                // A TimeoutException is reported as ContentError.CDN_ERROR with -2 as an unknown response code
                translatedException = new ContentException(ContentError.CDN_ERROR,
                                                    prefixedMessage,
                                                    thrownException.getCause(),
                                                    /* Url */ null,
                                                    /* responseSource */ null,
                                                    /* Unknown response code */ -2,
                                                    downloadStatistics);
            } else {
                // Iterate over the list of recognized exceptions types to check if we support reporting it with a specific code.
                for (final Entry<Class<? extends Exception>, ContentError> entry : RECOGNIZED_EXCEPTIONS.entrySet()) {
                    if (entry.getKey().isAssignableFrom(thrownException.getClass())) {
                        // Only the thrown exception's cause is chained, not the thrown exception
                        // itself.
                        translatedException = new ContentException(entry.getValue(),
                                                          prefixedMessage,
                                                          thrownException.getCause(),
                                                          finalUrl);
                        break;
                    }
                }

                // Unlike the recognized types, the original exception is kept as the cause here.
                if (translatedException == null) {
                    // If we still don't have an exception, it means that we don't support reporting this particular
                    // thrown type with a specific code. Default to UNKNOWN_ERROR.
                    translatedException = new ContentException(ContentError.UNKNOWN_ERROR,
                                                       prefixedMessage,
                                                       thrownException,
                                                       finalUrl);
                }
            }
        }

        return translatedException;
    }

    /**
     * Transforms the thrownException into a ContentException with a more descriptive message.
     *
     * @param thrownException Thrown exception.
     * @param messageOverride Message override.
     * @param downloadStatistics (Optional) Download statistics.
     * @return Transformed exception with error details.
     */
    public ContentException translateExceptionForFragment(@Nonnull final Exception thrownException,
                                                     @Nullable final String messageOverride,
                                                     @Nullable final DownloadStatistics downloadStatistics) {
        // Fragment and manifest translation differ only in the message prefix.
        return translateException(thrownException,
                                  getPrefixedMessage(thrownException, messageOverride, MESSAGE_PREFIX_FRAGMENT),
                                  downloadStatistics);
    }

    /**
     * Transforms the thrownException into a ContentException with a more descriptive message.
     *
     * @param thrownException Thrown exception.
     * @param messageOverride Message override.
     * @param downloadStatistics (Optional) Download statistics.
     * @return Transformed exception with error details.
     */
    public ContentException translateExceptionForManifest(@Nonnull final Exception thrownException,
                                                      @Nullable final String messageOverride,
                                                      @Nullable final DownloadStatistics downloadStatistics) {
        return translateException(thrownException,
                                  getPrefixedMessage(thrownException, messageOverride, MESSAGE_PREFIX_MANIFEST),
                                  downloadStatistics);
    }
}
