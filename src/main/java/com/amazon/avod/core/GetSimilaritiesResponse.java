/*
 * Holds a list of similar titles plus an optional human-readable carousel label, and carries both
 * across Android parcels. The public constructor rejects null arguments, while the parcel
 * constructor rebuilds both fields by reading the label first and then the typed item list, the
 * same order writeToParcel writes them. An absent label travels as a null string and comes back as
 * an absent Optional.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Model object for a GetSimilarities response.
 */
public class GetSimilaritiesResponse implements Parcelable {

    public static final Parcelable.Creator<GetSimilaritiesResponse> CREATOR = new Parcelable.Creator<GetSimilaritiesResponse>() {

        @Override
        public GetSimilaritiesResponse createFromParcel(final Parcel source) {
            return new GetSimilaritiesResponse(source);
        }

        @Override
        public GetSimilaritiesResponse[] newArray(final int size) {
            return new GetSimilaritiesResponse[size];
        }
    };

    private final ImmutableList<CoverArtTitleModel> mItemList;
    private final Optional<String> mSimsCarouselLabel;

    /**
     * Creates a GetSimilaritiesResponse object
     *
     * @param itemList list of similar items
     * @param carouselLabel human-readable label of similar items
     */
    public GetSimilaritiesResponse(@Nonnull final ImmutableList<CoverArtTitleModel> itemList,
                                   @Nonnull final Optional<String> carouselLabel) {
        mItemList = Preconditions.checkNotNull(itemList, "itemList");
        mSimsCarouselLabel = Preconditions.checkNotNull(carouselLabel, "carouselLabel");
    }

    private GetSimilaritiesResponse(final Parcel source) {
        // The label is read first because writeToParcel writes it first; a null string, written
        // when the label was absent, maps back to Optional.absent().
        mSimsCarouselLabel = Optional.fromNullable(source.readString());

        final ArrayList<CoverArtTitleModel> list = new ArrayList<>();
        // Each item is rebuilt through CoverArtTitleModel.CREATOR, so this read must stay paired
        // with writeTypedList in writeToParcel.
        source.readTypedList(list, CoverArtTitleModel.CREATOR);
        mItemList = ImmutableList.copyOf(list);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Optional<String> getSimsCarouselLabel() {
        return mSimsCarouselLabel;
    }

    public ImmutableList<CoverArtTitleModel> getSimsItemList() {
        return mItemList;
    }

    @Override
    public String toString() {
        if (mItemList == null) {
            return "empty";
        } else {
            // Joins each item's own string form; with two items A and B this gives "2 items: A,
            // B".
            return String.format(Locale.US, "%d items: %s", mItemList.size(), TextUtils.join(", ", mItemList));
        }
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // orNull writes null for an absent label, which the parcel constructor turns back into
        // absent.
        out.writeString(mSimsCarouselLabel.orNull());
        out.writeTypedList(mItemList);
    }
}
