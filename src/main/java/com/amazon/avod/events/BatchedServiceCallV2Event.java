package com.amazon.avod.events;

import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for batched filtered events that communicate with V2 service calls.
 */
public abstract class BatchedServiceCallV2Event<T> extends ServiceCallV2Event<T> implements BatchedEvent {

    private final BatchedEventConfig mEventConfig;
    private final BatchedEventHelper mBatchingHelper;

    /**
     * These caches are filled on first use and never cleared. The instance keeps the children as
     * first read from the database.
     */
    @Nullable
    private List<EventData> mCachedChildEvents;
    @Nullable
    private List<EventData> mCachedUnexpiredChildEvents;


    /**
     * Sets up this event.
     *
     * @param eventData The event data associated with this event.
     * @param filterPolicy The filter policy associated with this event.
     * @param eventConfig The batch policy to use for this event.
     */
    public BatchedServiceCallV2Event(
            @Nonnull final EventData eventData,
            @Nonnull final BatchedEventPolicy filterPolicy,
            @Nonnull final BatchedEventConfig eventConfig) {
        super(eventData, filterPolicy);
        mEventConfig = Preconditions.checkNotNull(eventConfig, "eventConfig");
        mBatchingHelper = new BatchedEventHelper(mEventConfig);
    }

    /**
     * @return A list of child events, cached after the first lookup.
     */
    @Override
    public List<EventData> getChildEvents(@Nonnull final EventPersistance database) {
        if (mCachedChildEvents == null) {
            // Only null triggers a query, so an empty list is cached like any other result.
            mCachedChildEvents = mBatchingHelper.getChildEvents(database, this);
        }

        return mCachedChildEvents;
    }

    /**
     * Retrieves the list of child events that have not expired according to the expiration policy.
     */
    @Override
    public List<EventData> getUnexpiredChildEvents(@Nonnull final EventPersistance database) {
        if (mCachedUnexpiredChildEvents == null) {
            // Built from the cached child list, so it never reads the database again.
            mCachedUnexpiredChildEvents = FluentIterable.from(getChildEvents(database))
                    .filter(mBatchingHelper.newUnexpiredFilter())
                    .toList();
        }

        return mCachedUnexpiredChildEvents;
    }

    /**
     * Returns true if it is ready to attempt to process at least one batch.
     *
     * This is either manually forced or is first satisfied by the child count, the age of this event or the
     * total data size of the children.
     */
    private boolean isBatchReady(@Nonnull final EventPersistance database) {
        // The checks run cheapest first. Data size, which encodes every child body, is computed
        // only when the others fail.
        if (mEventConfig.shouldForceProcess()) {
            // manually forced as ready
            return true;
        }

        final List<EventData> unprocessedChildren = getChildEvents(database);
        if (unprocessedChildren.size() >= mEventConfig.getMaxBatchChildCount()) {
            // batch ready based on batch child count
            return true;
        }

        if (getAgeMillis() >= mEventConfig.getMaxBatchAgeMillis()) {
            // batch ready based on event age
            return true;
        }

        // Bodies are measured in the charset of the request media type, falling back to UTF-8 when
        // none is declared.
        final Charset charset = Optional.fromNullable(HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE.charset())
                .or(Charsets.UTF_8);
        float parentDataSizeKb = 0;
        for (final EventData child : unprocessedChildren) {
            final int sizeBytes = child.getBody().getBytes(charset).length;
            parentDataSizeKb += DataUnit.BYTES.toKiloBytes(sizeBytes);
        }

        // batch ready based on batch data size
        return parentDataSizeKb >= mEventConfig.getMaxBatchDataSizeKb();
    }

    /**
     * Skips processing until the batch is ready and fails when all children have expired.
     */
    @Override
    protected EventResponse preProcess(@Nonnull final EventPersistance database) {
        if (!isBatchReady(database)) {
            // wait for next processing event
            return EventResponse.forSkipped();
        }

        // Expiry is checked only after readiness, so a batch that is not ready is skipped even if
        // all its children have expired.
        final List<EventData> unexpiredChildren = getUnexpiredChildEvents(database);

        // An empty list fails as non-retriable instead of sending an empty batch.
        if (unexpiredChildren.isEmpty()) {
            // expire all children
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        } else {
            return super.preProcess(database);
        }
    }
}
