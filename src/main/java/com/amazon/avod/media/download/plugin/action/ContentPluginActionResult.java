package com.amazon.avod.media.download.plugin.action;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of a {@link ContentFetcherPluginAction}.
 */
public class ContentPluginActionResult {
    /**
     * Whether the action succeeded.
     */
    public enum ResultStatus {
        Success,
        Failure
    }

    private final ResultStatus mStatus;
    private final String mResultData;

    /**
     * @param status whether the action succeeded
     * @param resultData what the action has to say about its outcome
     */
    public ContentPluginActionResult(@Nonnull final ResultStatus status, @Nullable final String resultData) {
        mStatus = Preconditions.checkNotNull(status, "status");
        mResultData = resultData;
    }

    @Nonnull
    public ResultStatus getStatus() {
        return mStatus;
    }

    @Nullable
    public String getResultData() {
        return mResultData;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("status", mStatus).add("resultData", mResultData).toString();
    }
}
