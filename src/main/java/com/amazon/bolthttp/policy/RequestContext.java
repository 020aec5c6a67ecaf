package com.amazon.bolthttp.policy;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Context of the request-level attempts of one {@link Request} (each one a round of network
 * attempts followed by response handling).
 */
public final class RequestContext extends BaseAttemptContext {
    private final Request<?> mRequest;

    /**
     * Elapsed time is measured from this construction.
     */
    public RequestContext(@Nonnull final Request<?> request) {
        mRequest = Preconditions.checkNotNull(request, "request");
    }

    @Override
    public Request<?> getRequest() {
        return mRequest;
    }

    /**
     * Runs from the base constructor, so it reads no fields of this class.
     */
    @Override
    protected long getTimeMillis() {
        return TimeUtils.getTimeMillis();
    }
}
