package com.amazon.avod.purchase;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.ContentRestrictionWrapper;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.Item;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/** Wrapper for information relating to purchase of a playable offer. */
public class OfferMetadata {
    private final int mEpisodeNumber;
    private final int mSeasonNumber;
    private final ContentType mContentType;
    private final String mAsin;
    private final String mTitle;
    private final ContentRestrictionDataModel mContentRestrictionDataModel;
    /**
     * The supplier is stored but never called in this class; each caller of getModelSupplier
     * decides when a restriction model is produced.
     */
    private final Supplier<ContentRestrictionWrapper> mModelSupplier;

    /**
     * Constructor
     *
     * @param episodeNumber number of the episode, or 0 if not applicable
     * @param seasonNumber number of the season, or 0 if not applicable
     * @param contentType type of the content
     * @param asin asin of the playable offer
     * @param title title of the playable offer
     * @param contentRestrictionDataModel content restriction data model holding data relevant to purchase restriction
     * @param modelSupplier delivers content restriction models
     */
    public OfferMetadata(final int episodeNumber, final int seasonNumber, @Nonnull final ContentType contentType,
                         @Nonnull final String asin, @Nonnull final String title,
                         @Nonnull final ContentRestrictionDataModel contentRestrictionDataModel,
                         @Nonnull final Supplier<ContentRestrictionWrapper> modelSupplier) {
        // Episode and season are not range checked; 0 means not applicable, and any other value,
        // negative included, is stored as given.
        mEpisodeNumber = episodeNumber;
        mSeasonNumber = seasonNumber;
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mAsin = Preconditions.checkNotNull(asin, "asin");
        mTitle = Preconditions.checkNotNull(title, "title");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel, "contentRestrictionDataModel");
        mModelSupplier = Preconditions.checkNotNull(modelSupplier, "modelSupplier");
    }

    /**
     * Constructor, initializing fields from CoverArtTitleModel
     *
     * @param coverArtTitleModel data model from which we derive offer metadata values
     * @param contentRestrictionDataModel content restriction data model holding data relevant to purchase restriction
     * @param modelSupplier delivers content restriction models
     */
    public OfferMetadata(@Nonnull final CoverArtTitleModel coverArtTitleModel,
                         @Nonnull final ContentRestrictionDataModel contentRestrictionDataModel,
                         @Nonnull final Supplier<ContentRestrictionWrapper> modelSupplier) {
        // An absent episode or season becomes 0, so an absent value and a real value of 0 look the
        // same to callers.
        this(coverArtTitleModel.getEpisodeNumber().or(0), coverArtTitleModel.getSeasonNumber().or(0),
                coverArtTitleModel.getContentType(), coverArtTitleModel.getAsin(),
                coverArtTitleModel.getTitle(), contentRestrictionDataModel, modelSupplier);
    }

    /**
     * Constructor, initializing fields from an Item
     *
     * @param item the {@link Item} from which the offer metadata will be derived
     * @param contentRestrictionDataModel content restriction data model holding data relevant to purchase restriction
     * @param modelSupplier delivers content restriction models
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public OfferMetadata(@Nonnull final Item item,
                         @Nonnull final ContentRestrictionDataModel contentRestrictionDataModel,
                         @Nonnull final Supplier<ContentRestrictionWrapper> modelSupplier) {
        // Values pass straight through; if the item returns null for content type, asin or title,
        // the main constructor throws.
        this(item.getEpisodeNumber(), item.getSeasonNumber(), item.getContentType(),
                item.getAsin(), item.getTitle(), contentRestrictionDataModel, modelSupplier);
    }

    /** @return the data model holding the content restriction data relevant to purchase restriction */
    @Nonnull
    public ContentRestrictionDataModel getContentRestrictionDataModel() {
        return mContentRestrictionDataModel;
    }

    /** @return the content type of the offer */
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /** @return the episode number, or 0 if not applicable */
    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /** @return the supplier for content restriction models */
    @Nonnull
    public Supplier<ContentRestrictionWrapper> getModelSupplier() {
        return mModelSupplier;
    }

    /** @return the season number, or 0 if not applicable */
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    /** @return the title of the playable offer */
    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    /** @return the ASIN of the playable offer */
    @Nonnull
    public String getTitleAsin() {
        // The getter name differs from the field; it returns the asin given at construction.
        return mAsin;
    }
}
