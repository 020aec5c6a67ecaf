package com.amazon.avod.session;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable configuration object (POJO) for different properties using in sessionId retrieval.
 */
@Immutable
public class SessionConfig {
    /**
     * All fields are final, so a supplier can swap in a whole new instance without readers seeing
     * a mix of old and new values.
     */
    private final SessionRetrieverType mRetrieverType;
    private final long mDcmRetrievalTimeoutMillis;
    private final long mDcmRetryIntervalMillis;
    
    /**
     * Constructs a new {@link SessionConfig} object.
     * @param retrieverType The type of retriever to use - must not be {@code null}
     * @param dcmRetrievalTimeoutMillis The time to wait while retrying a DCM sessionId retrieval from 
     * <em>metrics factory</em>. Must not be negative.
     * @param dcmRetryIntervalMillis The time interval to use for retrying between sessionId retrievals
     * from <em>metrics factory</em>. Must not be negative.
     * @throws NullPointerException If {@code retrieverType} is {@code null}
     * @throws IllegalArgumentException If {@code dcmRetrievalTimeoutMillis} is negative OR
     * {@code dcmRetryIntervalMillis} is negative.
     */
    public SessionConfig(@Nonnull final SessionRetrieverType retrieverType,
                         final long dcmRetrievalTimeoutMillis,
                         final long dcmRetryIntervalMillis) {
        Preconditions.checkNotNull(retrieverType);
        // Zero is allowed. A timeout of 0 means one read and no retries.
        Preconditions.checkArgument(dcmRetrievalTimeoutMillis >= 0);
        // An interval of 0 makes retries follow each other with no pause.
        Preconditions.checkArgument(dcmRetryIntervalMillis >= 0);
        
        this.mRetrieverType = retrieverType;
        this.mDcmRetrievalTimeoutMillis = dcmRetrievalTimeoutMillis;
        this.mDcmRetryIntervalMillis = dcmRetryIntervalMillis;
    }

    /**
     * @return The time to wait while retrying a DCM sessionId retrieval from {@code MetricsFactory}.
     */
    public long getDcmRetrievalTimeoutMillis() {
        return mDcmRetrievalTimeoutMillis;
    }

    /**
     * @return The time to wait between retries of a DCM sessionId retrieval from {@code MetricsFactory}.
     */
    public long getDcmRetryIntervalMillis() {
        return mDcmRetryIntervalMillis;
    }

    /**
     * @return The type of retriever to use - DCM, cookie-based, or none.
     */
    @Nonnull
    public SessionRetrieverType getRetrieverType() {
        return mRetrieverType;
    }

    @Override
    public String toString() {
        // The simple class name is used, so subclasses print under their own name.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("retrieverType", mRetrieverType)
                .add("dcmRetrievalTimeoutMillis", mDcmRetrievalTimeoutMillis)
                .add("dcmRetryIntervalMillis", mDcmRetryIntervalMillis)
                .toString();
    }
}
