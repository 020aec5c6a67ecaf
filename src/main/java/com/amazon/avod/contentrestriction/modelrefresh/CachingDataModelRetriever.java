package com.amazon.avod.contentrestriction.modelrefresh;

import com.amazon.avod.core.ContentRestrictionWrapper;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Retrieves {@link com.amazon.avod.core.ContentRestrictionWrapper} by calling an injectable
 * {@link Supplier} of an injectable service response type T. It also
 * retains a {@link #mCachedServiceResponse} that can be queried and combined with the
 * {@link #mServiceResponseToDataModel} function to recompute
 * ContentRestrictionWrapper as needed.
 */
public class CachingDataModelRetriever<T> implements Supplier<ContentRestrictionWrapper> {
    private final Supplier<T> mServiceResponseSupplier;
    private final Function<T, ContentRestrictionWrapper> mServiceResponseToDataModel;
    @Nonnull
    private Optional<T> mCachedServiceResponse = Optional.absent();

    CachingDataModelRetriever(@Nonnull final Supplier<T> serviceResponseSupplier,
                              @Nonnull final Function<T, ContentRestrictionWrapper> serviceResponseToDataModel) {
        mServiceResponseSupplier = Preconditions.checkNotNull(serviceResponseSupplier, "serviceResponseSupplier");
        mServiceResponseToDataModel = Preconditions.checkNotNull(serviceResponseToDataModel, "serviceResponseToDataModel");
    }

    @Override
    public ContentRestrictionWrapper get() {
        // Every call queries the supplier again and replaces the cache, so a null response clears
        // it to absent. The cache is only recorded here and never used to skip a fetch.
        mCachedServiceResponse = Optional.fromNullable(mServiceResponseSupplier.get());
        // The mapping function receives null when the supplier returned null, so it has to accept
        // null.
        return mServiceResponseToDataModel.apply(mCachedServiceResponse.orNull());
    }

    @Nonnull
    public Optional<T> getCachedServiceResponse() {
        // Absent until get() has run at least once, and absent after any null response.
        return mCachedServiceResponse;
    }
}
