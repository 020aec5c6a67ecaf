package com.amazon.asxr.positano.whispercache;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * This is the input to the Whisper Caching system. When a client has one or more WhisperCacheItems
 * this class should be used as a wrapper for the collection of items.
 */
public class WhisperCacheRequest
{
    private final PrepareType mPrepareType;
    private final String mSource;
    private final List<WhisperCacheItem> mWhisperCacheItems;
    private final WhisperCacheSegment mSegment;
    private final boolean mShouldReplaceSegment;

    /**
     * The prepare type, source, segment and replace/append mode are fixed when the builder is
     * created. Only items are added afterwards.
     */
    public static Builder newBuilder(@Nonnull final PrepareType prepareType,
                                     @Nonnull final String source,
                                     @Nonnull final WhisperCacheSegment segment,
                                     final boolean shouldReplaceSegment)
    {
        return new Builder(prepareType, source, segment, shouldReplaceSegment);
    }


    /**
     * The constructor for WhisperCacheRequest which takes in a prepareType and source as well as
     * the list of WhisperCacheItems to cache.
     * @param prepareType The prepare type determined by the caller.
     * @param source A string describing the source of the request.
     * @param whisperCacheItems A list of WhisperCacheItems.
     * @param segment The cache segment the items belong to.
     * @param shouldReplaceSegment true to replace the segment, false to append to it.
     */
    public WhisperCacheRequest(
            @Nonnull final PrepareType prepareType,
            @Nonnull final String source,
            @Nonnull final ImmutableList<WhisperCacheItem> whisperCacheItems,
            @Nonnull final WhisperCacheSegment segment,
            final boolean shouldReplaceSegment)
    {
        mPrepareType = Preconditions.checkNotNull(prepareType);
        mSource = Preconditions.checkNotNull(source);
        // Typed as ImmutableList, so the caller cannot change the items after the request is
        // built.
        mWhisperCacheItems = Preconditions.checkNotNull(whisperCacheItems);
        mSegment = Preconditions.checkNotNull(segment);
        mShouldReplaceSegment = shouldReplaceSegment;
    }

    @Nonnull
    public WhisperCacheSegment getCacheSegment() {
        return mSegment;
    }

    /**
     * Returns the prepareType of WhisperCacheRequest.
     * @return prepare type of WhisperCacheRequest
     */
    @Nonnull
    public PrepareType getPrepareType()
    {
        return mPrepareType;
    }

    /**
     * Returns the source string of WhisperCacheRequest
     * @return source string of WhisperCacheRequest
     */
    @Nonnull
    public String getSource()
    {
        return mSource;
    }

    /**
     * Returns the WhisperCacheItems list
     * @return the items in WhisperRequest
     */
    @Nonnull
    public List<WhisperCacheItem> getWhisperCacheItems()
    {
        return mWhisperCacheItems;
    }

    /**
     * true means the segment's current contents are dropped before these items are added; false
     * keeps them and adds to the front.
     */
    public boolean shouldReplaceSegment() {
        return mShouldReplaceSegment;
    }

    @Override
    @Nonnull
    public String toString()
    {
        return MoreObjects.toStringHelper(WhisperCacheRequest.class)
                .add("Prepare Type", mPrepareType)
                .add("Source", mSource)
                .add("Whisper Cache Items", mWhisperCacheItems)
                .add("Segment", mSegment)
                .add("Mode", mShouldReplaceSegment ? "replace" : "append")
                .toString();
    }

    /**
     * A builder for whispercache request - good for making a whispercache request consisting of several WhisperCacheItems.
     */
    @NotThreadSafe
    public static class Builder
    {
        private final PrepareType mPrepareType;
        private final String mSource;
        private final List<WhisperCacheItem> mWhisperCacheItems;
        private final WhisperCacheSegment mSegment;
        private final boolean mShouldReplaceSegment;

        private Builder(@Nonnull final PrepareType prepareType,
                        @Nonnull final String source,
                        @Nonnull final WhisperCacheSegment segment,
                        final boolean shouldReplaceSegment)
        {
            mPrepareType = Preconditions.checkNotNull(prepareType);
            mSource = Preconditions.checkNotNull(source);
            // A linked list keeps items in the order they were added. That order carries into the
            // built request.
            mWhisperCacheItems = Lists.newLinkedList();
            mSegment = Preconditions.checkNotNull(segment);
            mShouldReplaceSegment = shouldReplaceSegment;
        }

        /**
         * No null check is made here. A null item is accepted, but build() then throws
         * NullPointerException because ImmutableList.copyOf rejects null elements.
         */
        public Builder addWhisperCacheItem(@Nonnull final WhisperCacheItem whisperCacheItem)
        {
            mWhisperCacheItems.add(whisperCacheItem);
            return this;
        }

        public WhisperCacheRequest build()
        {
            // Copies the items, so a later addWhisperCacheItem or reset does not change a request
            // already built. One builder can be reused: build, reset, add more, build again.
            return new WhisperCacheRequest(mPrepareType, mSource, ImmutableList.copyOf(mWhisperCacheItems), mSegment, mShouldReplaceSegment);
        }

        /**
         * build() itself accepts zero items. Check this first to avoid producing an empty request.
         */
        public boolean hasItemsToBuild() {
            return !mWhisperCacheItems.isEmpty();
        }

        public Builder reset() {
            mWhisperCacheItems.clear();
            return this;
        }
    }
}
