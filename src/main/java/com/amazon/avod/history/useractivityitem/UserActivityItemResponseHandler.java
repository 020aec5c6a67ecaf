package com.amazon.avod.history.useractivityitem;

import com.amazon.avod.cms.LauncherItem;
import com.amazon.avod.core.MissingResponseBodyException;
import com.amazon.bolthttp.HttpResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A {@link HttpResponse.Handler} implementation for {@link UserActivityItemServiceClient}
 */
class UserActivityItemResponseHandler implements HttpResponse.Handler<Optional<LauncherItem.Builder>> {

    private final UserActivityItemObjectMapperParser mDownloadActionObjectParser;

    /**
     * Creates an instance of {@link UserActivityItemResponseHandler}.
     */
    public UserActivityItemResponseHandler() {
        // The default wiring creates a new parser, and with it a new mapper and transformer, for
        // each handler.
        this(new UserActivityItemObjectMapperParser());
    }

    /**
     * Creates an instance of {@link UserActivityItemResponseHandler}.
     *
     * @param downloadActionObjectParser Definition of what to do with the response body.
     */
    @VisibleForTesting
    UserActivityItemResponseHandler(@Nonnull final UserActivityItemObjectMapperParser downloadActionObjectParser) {
        mDownloadActionObjectParser = Preconditions.checkNotNull(downloadActionObjectParser, "downloadActionObjectMapperParser");
    }

    /*
        Runs the body through the parser, which transforms it into the resource we want.
        Returns absent if the body cannot be parsed.
     */
    @Nonnull
    @Override
    public Optional<LauncherItem.Builder> process(@Nonnull HttpResponse<Optional<LauncherItem.Builder>> response)
            throws MissingResponseBodyException {
        Preconditions.checkNotNull(response, "response");

        final byte[] body = response.getBody();

        // A missing body throws, while an unparsable body returns absent. This lets callers tell
        // "no body" apart from "bad body".
        if (body == null) {
            throw new MissingResponseBodyException("No response body");
        }
        final Optional<LauncherItem.Builder> userActivityItem;

        try {
            userActivityItem = mDownloadActionObjectParser.parse(response.getRequest(), response.getHeaders(), body);
        } catch (final IOException e) {
            return Optional.absent();
        }

        return userActivityItem;
    }
}
