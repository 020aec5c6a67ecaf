package com.amazon.avod.contentrestriction;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents all types of Content Restrictions, and optionally the pin length associated with them.
 * Instances of this class should be built using the {@link RestrictionsBuilder}.
 * <p/>
 * Pin Lengths are optional, as the pin length is not always know.  If a pin length is not known,
 * or not applicable, it is left at 0 to indicate that it is not valid.
 */
@Immutable
public class Restrictions implements Parcelable, Serializable {

    /**
     * 0 means the PIN length is unknown or does not apply. No other value is treated specially.
     */
    public static final int NO_PIN_LENGTH_PROVIDED = 0;

    public static final Restrictions NO_RESTRICTIONS = new Restrictions(
            RestrictionType.NONE,
            RestrictionType.NONE,
            RestrictionType.NONE,
            NO_PIN_LENGTH_PROVIDED,
            NO_PIN_LENGTH_PROVIDED
    );

    /**
     * Used while restrictions are not yet known. Both PIN lengths are 0, the not-provided
     * sentinel.
     */
    public static final Restrictions UNDETERMINED_RESTRICTIONS = new Restrictions(
            RestrictionType.UNDETERMINED,
            RestrictionType.UNDETERMINED,
            RestrictionType.UNDETERMINED,
            NO_PIN_LENGTH_PROVIDED,
            NO_PIN_LENGTH_PROVIDED
     );

    /**
     * Only playback is marked as already validated. Purchase and details page are left at NONE.
     */
    public static final Restrictions BYPASS_RESTRICTIONS = new Restrictions(
            RestrictionType.BYPASS_PIN_PREVIOUSLY_VALIDATED,
            RestrictionType.NONE,
            RestrictionType.NONE,
            NO_PIN_LENGTH_PROVIDED,
            NO_PIN_LENGTH_PROVIDED
     );

    private final RestrictionType mPlaybackRestriction;
    private final RestrictionType mPurchaseRestriction;
    private final RestrictionType mDetailsPageRestriction;
    private final int mPlaybackPinLength;
    private final int mPurchasePinLength;

    /**
     * Reconstructs an object from a Parcel
     */
    private Restrictions(final Parcel in) {
        // Each enum field travels as its ordinal, so RestrictionType must keep the same constant
        // order on the writing and reading sides. An ordinal outside the array throws
        // ArrayIndexOutOfBoundsException.
        final RestrictionType[] values = RestrictionType.values();
        // The read order must match writeToParcel exactly: playback, purchase, details page, then
        // the playback and purchase PIN lengths.
        mPlaybackRestriction = values[in.readInt()];
        mPurchaseRestriction = values[in.readInt()];
        mDetailsPageRestriction = values[in.readInt()];
        mPlaybackPinLength = in.readInt();
        mPurchasePinLength = in.readInt();
    }

    /**
     * Creates a new instance of the {@link Restrictions} class, using the information
     * provided by the Arguments.
     * <p/>
     * Note: This constructor is package private. To get a properly configured
     * {@link Restrictions} object, use a {@link RestrictionsBuilder}.
     * 
     * @param playbackRestriction The {@link RestrictionType} for the Playback Action. Must not be
     * null.
     * @param purchaseRestriction The {@link RestrictionType} for the Purchase Action. Must not be
     * null.
     * @param detailsPageRestriction The {@link RestrictionType} for the Action of loading the
     * details page. Must not be null.
     * @param playbackPinLength The length that the PIN needs to be to access the playback action.
     * Optional, 0 means not provided.
     * @param purchasePinLength The length that the PIN needs to be to access the purchase action.
     * Optional, 0 means not provided.
     */
    Restrictions(@Nonnull final RestrictionType playbackRestriction,
                 @Nonnull final RestrictionType purchaseRestriction,
                 @Nonnull final RestrictionType detailsPageRestriction,
                 final int playbackPinLength,
                 final int purchasePinLength) {
        mPlaybackRestriction = Preconditions.checkNotNull(playbackRestriction, "playbackRestriction");
        mPurchaseRestriction = Preconditions.checkNotNull(purchaseRestriction, "purchaseRestriction");
        mDetailsPageRestriction = Preconditions.checkNotNull(detailsPageRestriction, "detailsPageRestriction");
        // PIN lengths are stored as given. No range check is made, so a negative value passes
        // through.
        mPlaybackPinLength = playbackPinLength;
        mPurchasePinLength = purchasePinLength;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints and no file descriptors.
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Restrictions)) {
            return false;
        }
        final Restrictions other = (Restrictions) obj;

        // All five fields take part, matching hashCode. Compare with the shared constants using
        // equals, not ==, because createFromParcel always returns a new object.
        return Objects.equal(mPlaybackRestriction, other.mPlaybackRestriction)
                && Objects.equal(mPurchaseRestriction, other.mPurchaseRestriction)
                && Objects.equal(mDetailsPageRestriction, other.mDetailsPageRestriction)
                && Objects.equal(mPlaybackPinLength, other.mPlaybackPinLength)
                && Objects.equal(mPurchasePinLength, other.mPurchasePinLength);

    }

    public @Nonnull RestrictionType getDetailsPageRestriction() {
        return mDetailsPageRestriction;
    }

    public int getPlaybackPinLength() {
        return mPlaybackPinLength;
    }

    public @Nonnull RestrictionType getPlaybackRestriction() {
        return mPlaybackRestriction;
    }

    public int getPurchasePinLength() {
        return mPurchasePinLength;
    }

    public @Nonnull RestrictionType getPurchaseRestriction() {
        return mPurchaseRestriction;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mPlaybackRestriction,
                mPurchaseRestriction,
                mDetailsPageRestriction,
                mPlaybackPinLength,
                mPurchasePinLength);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order here must stay the same as the read order in the Parcel constructor.
        dest.writeInt(mPlaybackRestriction.ordinal());
        dest.writeInt(mPurchaseRestriction.ordinal());
        dest.writeInt(mDetailsPageRestriction.ordinal());
        dest.writeInt(mPlaybackPinLength);
        dest.writeInt(mPurchasePinLength);
    }

    /**
     * Android requires this public static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<Restrictions> CREATOR = new Parcelable.Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(final Parcel in) {
            return new Restrictions(in);
        }

        @Override
        public Restrictions[] newArray(final int size) {
            return new Restrictions[size];
        }
    };
}
