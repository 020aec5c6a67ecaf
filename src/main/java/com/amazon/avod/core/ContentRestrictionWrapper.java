/*
 * Carries the outcome of a content restriction lookup as either a ContentRestrictionDataModel or a
 * MediaErrorCode. Each constructor fills one Optional and leaves the other absent, so callers
 * check which getter is present.
 */
package com.amazon.avod.core;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

public class ContentRestrictionWrapper {
    private final Optional<ContentRestrictionDataModel> mDataModel;
    private final Optional<MediaErrorCode> mError;

    public ContentRestrictionWrapper(@Nonnull final ContentRestrictionDataModel dataModel) {
        mDataModel = Optional.of(dataModel);
        mError = Optional.absent();
    }

    public ContentRestrictionWrapper(@Nonnull final MediaErrorCode error) {
        mDataModel = Optional.absent();
        mError = Optional.of(error);
    }

    public @Nonnull Optional<ContentRestrictionDataModel> getDataModel() {
        return mDataModel;
    }

    public @Nonnull Optional<MediaErrorCode> getError() {
        return mError;
    }
}
