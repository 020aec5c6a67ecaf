/*
 * Parses Licensing Release responses by wrapping another parser, IgnoreResponseParser by default.
 * A CDP.Internal error whose message names the no-issued-rights exception is turned into a null,
 * successful result, since no rights remain to release. Normal results and all other exceptions
 * pass through unchanged.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.Parser;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Response parser for {@link ReleaseRightsEvent}.
 */
class ReleaseRightsResponseParser implements Parser<Void> {
    private static final String CDP_INTERNAL_ERROR_CODE = "CDP.Internal";
    private static final String NO_ISSUED_RIGHTS_EXCEPTION_NAME = "ATVQueueIssuedContentRightNotFoundException";

    /**
     * Used with matches(), the surrounding ".*" lets the exception name appear anywhere in the
     * message. Because "." does not match line breaks by default, the whole message must sit on
     * one line.
     */
    private final Pattern mErrorMessagePattern = Pattern.compile(
            String.format(".*(%s).*", NO_ISSUED_RIGHTS_EXCEPTION_NAME));

    private final Parser<Void> mDelegateParser;

    public ReleaseRightsResponseParser() {
        this(new IgnoreResponseParser());
    }

    /**
     * Package-visible so tests can inject a delegate that throws chosen remote exceptions.
     */
    @VisibleForTesting
    ReleaseRightsResponseParser(Parser<Void> delegateParser) {
        mDelegateParser = delegateParser;
    }

    @Override
    public Void parse(@Nonnull final Request<Void> request,
                      @Nonnull final Headers headers,
                      @Nonnull final byte[] body)
            throws Exception {

        try {
            return mDelegateParser.parse(request, headers, body);
        } catch (final AVODRemoteException e) {
            // Swallow these exceptions; there's nothing to release since they represent the state we're trying to
            // enforce.
            if (CDP_INTERNAL_ERROR_CODE.equals(e.getErrorCode()) && mErrorMessagePattern.matcher(e.getMessage()).matches()) {
                DLog.warnf("DWNLD Call to licensing/Release failed with no issued rights to release; treating as successful");
                return null;
            }

            // Any remote error that fails either condition is rethrown unchanged, so callers still
            // see real release failures.
            throw e;
        }
    }
}
