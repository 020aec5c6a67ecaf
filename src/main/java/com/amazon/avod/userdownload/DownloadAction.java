/*
 * Holds the outcome of a download-eligibility check: whether the download right is available, the
 * entitlement data, and failure details present only when the right is unavailable. Instances are
 * made through Builder, and the private constructor validates the builder's optional fields,
 * throwing DownloadActionException when required values are missing. The object can also pass
 * through an Android Parcel, and writeToParcel and the Parcel constructor handle the same three
 * fields in the same order. equals and hashCode both cover exactly those three fields.
 */
package com.amazon.avod.userdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to encapsulate different components of a DownloadAction: download right availability data,
 * entitlement type, and any errors that were returned in the call to the DownloadEligibility endpoint.
 */
public class DownloadAction implements Parcelable, Serializable {
    private final Optional<DownloadActionFailureData> mFailureData;
    private final DownloadActionEntitlementData mEntitlementData;
    private final boolean mIsDownloadRightAvailable;

    /**
     * Creates the instance of a download action with the given parameters.
     *
     * @param builder the builder representation of this object to be built.
     */
    private DownloadAction(@Nonnull final Builder builder) throws DownloadActionException {
        // Builder setters store null as absent, so passing null for the flag fails here just like
        // never setting it.
        final Optional<Boolean> isDownloadRightAvailable = builder.mIsDownloadRightAvailable;
        if (!isDownloadRightAvailable.isPresent()) {
            throw new DownloadActionException("isDownloadRightAvailable cannot be absent");
        }
        mIsDownloadRightAvailable = isDownloadRightAvailable.get();

        final Optional<String> predictedOfferType = builder.mPredictedOfferTypeFromEntitlement;
        if (!predictedOfferType.isPresent()) {
            throw new DownloadActionException("entitlement type cannot be absent");
        }
        // windowEnd may be absent here; DownloadActionEntitlementData decides whether the
        // entitlement type requires it and throws otherwise.
        mEntitlementData = new DownloadActionEntitlementData(predictedOfferType.get(), builder.mWindowEnd.orNull());

        // When the right is unavailable, failure, header and body must all be set on the builder,
        // because DownloadActionFailureData throws on any null. When the right is available, those
        // builder values are ignored.
        if (!mIsDownloadRightAvailable) {
            mFailureData = Optional.of(new DownloadActionFailureData(builder.mFailure.orNull(),
                                                                     builder.mFailureMessageHeader.orNull(),
                                                                     builder.mFailureMessageBody.orNull()));
        } else {
            mFailureData = Optional.absent();
        }
    }

    private DownloadAction(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");
        // Order must match writeToParcel: the flag as an int, then the entitlement, then the
        // failure data.
        mIsDownloadRightAvailable = in.readInt() == 1;
        mEntitlementData = in.readParcelable(DownloadActionEntitlementData.class.getClassLoader());
        // A null parcelable, written when failure data was absent, becomes Optional.absent again.
        mFailureData = Optional.fromNullable((DownloadActionFailureData) in.readParcelable(DownloadActionFailureData.class.getClassLoader()));
    }

    @Override
    @Nonnegative
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadAction)) {
            return false;
        }
        final DownloadAction rhs = (DownloadAction) obj;
        // Must stay aligned with hashCode, which hashes the same three fields.
        return Objects.equal(mIsDownloadRightAvailable, rhs.mIsDownloadRightAvailable)
                && Objects.equal(mEntitlementData, rhs.mEntitlementData)
                && Objects.equal(mFailureData, rhs.mFailureData);
    }

    @Nonnull
    public DownloadActionEntitlementData getEntitlementData() {
        return mEntitlementData;
    }

    @Nonnull
    public Optional<DownloadActionFailureData> getFailureData() {
        return mFailureData;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mIsDownloadRightAvailable, mEntitlementData, mFailureData);
    }

    public boolean isDownloadRightAvailable() {
        return mIsDownloadRightAvailable;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        Preconditions.checkNotNull(out, "out");
        out.writeInt(mIsDownloadRightAvailable ? 1 : 0);
        out.writeParcelable(mEntitlementData, 0);
        // orNull writes null for absent failure data, which the Parcel constructor turns back into
        // absent.
        out.writeParcelable(mFailureData.orNull(), 0);
    }

    /**
     * Required by Parcelable; Android uses it to rebuild instances from parcels.
     */
    public static final Creator<DownloadAction> CREATOR = new Creator<DownloadAction>() {
        @Override
        public DownloadAction createFromParcel(final Parcel source) {
            return new DownloadAction(source);
        }

        @Override
        public DownloadAction[] newArray(@Nonnegative final int size) {
            // Rejects negative sizes before allocating the array.
            Preconditions2.checkNonNegative(size, "size");
            return new DownloadAction[size];
        }
    };

    /**
     * The builder pattern for constructing the class.  This is useful if we want to indicate true optional parameters.
     */
    public static class Builder {
        /**
         * Every field starts absent, and build fails unless the download-right flag and the
         * predicted offer type were set to non-null values. For example, new
         * Builder().setIsDownloadRightAvailable(true).build() throws because the offer type is
         * absent.
         */
        private Optional<Boolean> mIsDownloadRightAvailable = Optional.absent();
        private Optional<String> mFailure = Optional.absent();
        private Optional<String> mFailureMessageBody = Optional.absent();
        private Optional<String> mFailureMessageHeader = Optional.absent();
        private Optional<String> mPredictedOfferTypeFromEntitlement = Optional.absent();
        /**
         * Passed on to the entitlement data as a nullable millisecond value.
         */
        private Optional<Long> mWindowEnd = Optional.absent();

        @Nonnull
        public DownloadAction build() throws DownloadActionException {
            return new DownloadAction(this);
        }

        @Nonnull
        public Builder setFailure(@Nullable final String failure) {
            this.mFailure = Optional.fromNullable(failure);
            return this;
        }

        @Nonnull
        public Builder setFailureMessageBody(@Nullable final String failureMessageBody) {
            this.mFailureMessageBody = Optional.fromNullable(failureMessageBody);
            return this;
        }

        @Nonnull
        public Builder setFailureMessageHeader(@Nullable final String failureMessageHeader) {
            this.mFailureMessageHeader = Optional.fromNullable(failureMessageHeader);
            return this;
        }

        @Nonnull
        public Builder setIsDownloadRightAvailable(@Nullable final Boolean isDownloadRightAvailable) {
            this.mIsDownloadRightAvailable = Optional.fromNullable(isDownloadRightAvailable);
            return this;
        }

        @Nonnull
        public Builder setPredictedOfferTypeFromEntitlement(@Nullable final String predictedOfferType) {
            this.mPredictedOfferTypeFromEntitlement = Optional.fromNullable(predictedOfferType);
            return this;
        }

        @Nonnull
        public Builder setWindowEnd(@Nullable final Long windowEnd) {
            this.mWindowEnd = Optional.fromNullable(windowEnd);
            return this;
        }
    }
}
