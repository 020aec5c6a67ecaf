/*
 * A per-attempt context that reads its request through the enclosing request context and takes the
 * time from TimeUtils. It keeps its own attempt count, last exception and policy state in this
 * object.
 */
package com.amazon.bolthttp.policy;

import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.internal.util.TimeUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Context used for policies that operate on a per-attempt basis for a request.
 */
public final class NetworkContext extends BaseAttemptContext {
    private final RequestContext mRequestContext;

    public NetworkContext(@Nonnull final RequestContext context) {
        mRequestContext = Preconditions.checkNotNull(context, "requestContext");
    }

    @Override
    public Request<?> getRequest() {
        return mRequestContext.getRequest();
    }

    @Nonnull
    public RequestContext getRequestContext() {
        return mRequestContext;
    }

    @Override
    protected long getTimeMillis() {
        return TimeUtils.getTimeMillis();
    }
}
