/*
 * Bundles the inputs of one restricted action: the title, action type, activity and its UI
 * executor, video material type, a supplier of restriction data, an optional known data model and
 * four flags. Instances come only from newBuilder. The required values are passed to newBuilder,
 * optional setters follow, then build. All fields are final, and isTimeRestricted is the only
 * derived value, read from the optional data model.
 */
package com.amazon.avod.contentrestriction;

import android.app.Activity;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.ContentRestrictionWrapper;
import com.amazon.avod.core.constants.RestrictionType;
import com.amazon.avod.threading.activity.ActivityUiExecutor;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

public class ContentRestrictionContext {
    private final boolean mIsChildProfile;
    private final boolean mIsContinuousPlay;
    private final boolean mIsDownload;
    private final boolean mIsFling;

    private final Optional<ContentRestrictionDataModel> mDataModel;
    private final Supplier<ContentRestrictionWrapper> mDataModelRetriever;

    private final Activity mActivity;
    private final ActivityUiExecutor mActivityUiExecutor;
    private final RestrictedActionType mRestrictedActionType;
    private final String mTitleId;
    private final VideoMaterialType mVideoMaterialType;

    /**
     * Private, so only Builder.build creates instances. The null checks repeat the Builder's, and
     * they also cover the data model Optional, which build passes in as absent by default.
     */
    private ContentRestrictionContext(
            final boolean isDownload,
            final boolean isChild,
            final boolean isContinuousPlay,
            final boolean isFling,
            @Nonnull final Optional<ContentRestrictionDataModel> dataModel,
            @Nonnull final Supplier<ContentRestrictionWrapper> dataModelRetriever,
            @Nonnull final Activity activity,
            @Nonnull final ActivityUiExecutor activityUiExecutor,
            @Nonnull final RestrictedActionType restrictedActionType,
            @Nonnull final String titleId,
            @Nonnull final VideoMaterialType videoMaterialType
    ) {
        mIsDownload = isDownload;
        mIsChildProfile = isChild;
        mIsContinuousPlay = isContinuousPlay;
        mIsFling = isFling;

        mDataModel = Preconditions.checkNotNull(dataModel, "dataModel");

        mDataModelRetriever = Preconditions.checkNotNull(dataModelRetriever, "itemOptional");

        mActivity = Preconditions.checkNotNull(activity, "activity");
        mActivityUiExecutor = Preconditions.checkNotNull(activityUiExecutor, "activityUiExecutor");
        mRestrictedActionType = Preconditions.checkNotNull(restrictedActionType, "restrictedActionType");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
    }

    /**
     * The itemOptional argument becomes the data model retriever. Any flag not set stays false,
     * and the data model stays absent unless the builder is given one.
     */
    @Nonnull
    public static Builder newBuilder(
            @Nonnull final String titleId,
            @Nonnull final RestrictedActionType restrictedActionType,
            @Nonnull final Activity activity,
            @Nonnull final ActivityUiExecutor activityUiExecutor,
            @Nonnull final VideoMaterialType videoMaterialType,
            @Nonnull final Supplier<ContentRestrictionWrapper> itemOptional
    ) {
        return new Builder(
                titleId,
                restrictedActionType,
                activity,
                activityUiExecutor,
                videoMaterialType,
                itemOptional
        );
    }

    @Nonnull public Activity getActivity() {
        return mActivity;
    }

    @Nonnull public ActivityUiExecutor getActivityUiExecutor() {
        return mActivityUiExecutor;
    }

    /**
     * Absent unless setContentRestrictionDataModel was called on the builder.
     */
    @Nonnull public Optional<ContentRestrictionDataModel> getContentRestrictionDataModel() {
        return mDataModel;
    }

    /**
     * The supplier is returned without being invoked. This class never calls get on it, so any
     * retrieval happens only when a caller does.
     */
    @Nonnull public Supplier<ContentRestrictionWrapper> getDataModelRetriever() {
        return mDataModelRetriever;
    }

    @Nonnull public RestrictedActionType getRestrictedActionType() {
        return mRestrictedActionType;
    }

    @Nonnull public String getTitleId() {
        return mTitleId;
    }

    @Nonnull public VideoMaterialType getVideoMaterialType() {
        return mVideoMaterialType;
    }

    public boolean isChildProfile() {
        return mIsChildProfile;
    }

    public boolean isContinuousPlay() {
        return mIsContinuousPlay;
    }

    public boolean isDownload() {
        return mIsDownload;
    }

    public boolean isFling() {
        return mIsFling;
    }

    /**
     * Returns false whenever no data model was set. Otherwise the result comes from
     * RestrictionType.needsTimeRestrictedPinEntry on the model's playback restriction.
     */
    public boolean isTimeRestricted() {
        return mDataModel.isPresent()
                && RestrictionType.needsTimeRestrictedPinEntry(mDataModel.get().getPlaybackRestriction());
    }

    /**
     * The required references are fixed in the constructor. The setters change state and return
     * this for chaining. Each build call produces a new context from the values current at that
     * moment.
     */
    public static class Builder {
        private final String mTitleId;
        private final RestrictedActionType mRestrictedActionType;
        private final Activity mActivity;
        private final ActivityUiExecutor mActivityUiExecutor;
        private final VideoMaterialType mVideoMaterialType;

        /**
         * Each flag stays false unless its setter is called before build.
         */
        private boolean mIsDownload = false;
        private boolean mIsChildProfile = false;
        private boolean mIsContinuousPlay = false;
        private boolean mIsFling = false;

        /**
         * Starts absent, so build always passes a non-null Optional to the constructor.
         */
        private Optional<ContentRestrictionDataModel> mContentRestrictionDataModelOptional = Optional.absent();
        private final Supplier<ContentRestrictionWrapper> mDataModelRetriever;

        private Builder(
                @Nonnull final String titleId,
                @Nonnull final RestrictedActionType restrictedActionType,
                @Nonnull final Activity activity,
                @Nonnull final ActivityUiExecutor activityUiExecutor,
                @Nonnull final VideoMaterialType videoMaterialType,
                @Nonnull final Supplier<ContentRestrictionWrapper> dataModelRetriever
        ) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mRestrictedActionType = Preconditions.checkNotNull(restrictedActionType, "RestrictedActionType");
            mActivity = Preconditions.checkNotNull(activity, "activity");
            mActivityUiExecutor = Preconditions.checkNotNull(activityUiExecutor, "activityUiExecutor");
            mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
            mDataModelRetriever = Preconditions.checkNotNull(dataModelRetriever, "dataModelRetriever");
        }

        @Nonnull public ContentRestrictionContext build() {
            return new ContentRestrictionContext(
                    mIsDownload,
                    mIsChildProfile,
                    mIsContinuousPlay,
                    mIsFling,
                    mContentRestrictionDataModelOptional,
                    mDataModelRetriever,
                    mActivity,
                    mActivityUiExecutor,
                    mRestrictedActionType,
                    mTitleId,
                    mVideoMaterialType
            );
        }

        /**
         * Optional.of throws NullPointerException on null, so a null model fails here rather than
         * in build. A second call replaces the earlier model.
         */
        public Builder setContentRestrictionDataModel(
                @Nonnull final ContentRestrictionDataModel dataModel
        ) {
            mContentRestrictionDataModelOptional = Optional.of(dataModel);
            return this;
        }

        /**
         * Stored as the child-profile flag, which the built context exposes through
         * isChildProfile.
         */
        public Builder setIsChild(final boolean isChild) {
            mIsChildProfile = isChild;
            return this;
        }

        public Builder setIsContinuousPlay(final boolean isContinuousPlay) {
            mIsContinuousPlay = isContinuousPlay;
            return this;
        }

        public Builder setIsDownload(final boolean isDownload) {
            mIsDownload = isDownload;
            return this;
        }

        public Builder setIsFling(final boolean isFling) {
            mIsFling = isFling;
            return this;
        }
    }
}
