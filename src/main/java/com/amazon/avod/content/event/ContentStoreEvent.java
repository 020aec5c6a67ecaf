package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

/**
 * Posted when a session began on the content store, telling which store holds its fragments and
 * the native memory it got.
 */
public class ContentStoreEvent extends ContentEventBase {
    /**
     * Where the fragments are kept.
     */
    public enum StoreType {
        /** In native memory. */
        MEMSTORE,
        /** On disk, because the store in memory is turned off. */
        FILESTORE,
        /** On disk, because not enough native memory could be had. */
        FILESTORE_FALLBACK
    }

    private final StoreType mStoreType;
    private final int mMemorySizeInBytes;
    private final int mMaxSizeInBytes;
    private final int mMinSizeInBytes;

    public ContentStoreEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final StoreType storeType, final int memorySizeInBytes, final int maxSizeInBytes,
            final int minSizeInBytes) {
        super(content, sessionType);
        mStoreType = storeType;
        mMemorySizeInBytes = memorySizeInBytes;
        mMaxSizeInBytes = maxSizeInBytes;
        mMinSizeInBytes = minSizeInBytes;
    }

    /**
     * @return a note for reporting, e.g. "storeType=MEMSTORE;memorySize=104857600;maxSize=209715200;minSize=52428800".
     */
    @Nonnull
    public String getContentStoreInfo() {
        return String.format("storeType=%s;memorySize=%d;maxSize=%d;minSize=%d",
                mStoreType, mMemorySizeInBytes, mMaxSizeInBytes, mMinSizeInBytes);
    }
}
