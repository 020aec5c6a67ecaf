package com.amazon.avod.core.purchase;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.util.MarkedUpStringFormatter;
import com.amazon.avod.util.compare.NullSafeComparator;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Ints;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for all offer kinds. Equality and hashing use the runtime class plus the fields declared
 * here, so two offers of different subclasses are never equal.
 */
public abstract class ContentOffer implements Serializable {
    /**
     * One formatter shared by all instances; it is used both at construction and after
     * deserialization.
     */
    private static final MarkedUpStringFormatter FORMATTER = new MarkedUpStringFormatter();
    private final String mOfferId;
    private final Format mOfferFormat;
    private final Type mOfferType;
    private final String mTitleId;
    private final ContentType mContentType;
    /**
     * The raw button strings are kept because they are the serialized form and are what equals and
     * hashCode compare.
     */
    private final Optional<String> mPurchaseButtonTextRaw;
    private final Optional<String> mPurchaseButtonDescriptionRaw;
    private final Optional<String> mCurrencyCode;
    private final double mPrice;
    private final Optional<String> mLogoUrl;
    
    /**
     * The formatted forms are transient, so they are not serialized and are rebuilt in readObject.
     * They cannot be final because readObject assigns them.
     */
    private transient Optional<CharSequence> mPurchaseButtonText;
    private transient Optional<CharSequence> mPurchaseButtonDescription;

    protected ContentOffer(
            @Nonnull final String offerId,
            @Nonnull final Format offerFormat,
            @Nonnull final Type offerType,
            @Nonnull final String titleId,
            @Nonnull final ContentType contentType,
            @Nonnull final Optional<String> purchaseButtonText,
            @Nonnull final Optional<String> purchaseButtonDescription,
            @Nonnull final Optional<String> currencyCode,
            final double price,
            @Nonnull final Optional<String> logoUrl) {
        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mOfferFormat = Preconditions.checkNotNull(offerFormat, "offerFormat");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mPurchaseButtonTextRaw = Preconditions.checkNotNull(purchaseButtonText, "purchaseButtonText");
        mPurchaseButtonDescriptionRaw = Preconditions.checkNotNull(purchaseButtonDescription, "purchaseButtonDescription");
        mCurrencyCode = Preconditions.checkNotNull(currencyCode, "currencyCode");
        // Price is stored as given. Equality goes through boxed Double, so NaN equals NaN while
        // 0.0 and -0.0 differ.
        mPrice = price;
        mLogoUrl = Preconditions.checkNotNull(logoUrl, "logoUrl");
        // Formatting happens once here so the getters return cached values.
        mPurchaseButtonText = FORMATTER.formatMarkedUpString(mPurchaseButtonTextRaw.orNull());
        mPurchaseButtonDescription = FORMATTER.formatMarkedUpString(mPurchaseButtonDescriptionRaw.orNull());
    }

    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The raw fields must be restored before the transient formatted fields can be derived
        // from them.
        ois.defaultReadObject();
        mPurchaseButtonText = FORMATTER.formatMarkedUpString(mPurchaseButtonTextRaw.orNull());
        mPurchaseButtonDescription = FORMATTER.formatMarkedUpString(mPurchaseButtonDescriptionRaw.orNull());
    }

    @Override
    public boolean equals(final Object rhs) {
        boolean result;
        if (this == rhs) {
            result = true;
        } else if ((rhs == null) || (rhs.getClass() != this.getClass())) {
            result = false;
        } else {
            final ContentOffer rhsOffer = (ContentOffer) rhs;
            result = (Objects.equal(mOfferId, rhsOffer.mOfferId)) && (Objects.equal(mOfferFormat, rhsOffer.mOfferFormat))
                    && (Objects.equal(mOfferType, rhsOffer.mOfferType)) && (Objects.equal(mTitleId, rhsOffer.mTitleId))
                    && (Objects.equal(mContentType, rhsOffer.mContentType))
                    && (Objects.equal(mPurchaseButtonTextRaw, rhsOffer.mPurchaseButtonTextRaw))
                    && (Objects.equal(mPurchaseButtonDescriptionRaw, rhsOffer.mPurchaseButtonDescriptionRaw))
                    && (Objects.equal(mCurrencyCode, rhsOffer.mCurrencyCode))
                    && (Objects.equal(mPrice, rhsOffer.mPrice)) && (Objects.equal(mLogoUrl, rhsOffer.mLogoUrl));
        }
        return result;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public Optional<String> getCurrencyCode() {
        return mCurrencyCode;
    }

    @Nonnull
    public Optional<String> getLogoUrl() {
        return mLogoUrl;
    }

    @Nonnull
    public Format getOfferFormat() {
        return mOfferFormat;
    }

    @Nonnull
    public String getOfferId() {
        return mOfferId;
    }

    @Nonnull
    public Type getOfferType() {
        return mOfferType;
    }

    public double getPrice() {
        return mPrice;
    }

    /**
     * @return a nicely formatted string suitable for display on the client side
     */
    @Nonnull
    public Optional<CharSequence> getPurchaseButtonDescription() {
        return mPurchaseButtonDescription;
    }

    /**
     * @return a nicely formatted string suitable for display on the client side
     */
    @Nonnull
    public Optional<CharSequence> getPurchaseButtonText() {
        return mPurchaseButtonText;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Override
    public int hashCode() {
        // Uses the same field list as equals; change both together.
        return Objects.hashCode(mOfferId, mOfferFormat, mOfferType, mTitleId, mContentType, mPurchaseButtonTextRaw,
                                mPurchaseButtonDescriptionRaw, mCurrencyCode, mPrice, mLogoUrl);
    }

    @Override
    @Nonnull
    public String toString() {
        // Only identifying fields are printed. Price, currency, button text and logo are left out.
        return MoreObjects.toStringHelper(this.getClass().getSimpleName())
                .add("offerId", mOfferId)
                .add("titleId", mTitleId)
                .add("contentType", mContentType)
                .add("offerFormat", mOfferFormat)
                .add("offerType", mOfferType)
                .toString();
    }

    /**
     * {@link ContentOffer} builder.
     */
    public abstract static class Builder<C extends ContentOffer, B extends Builder<C, B>> {

        /**
         * Required fields start null until set. validateContentOfferPreconditions checks them in
         * build().
         */
        protected String mOfferId;
        protected Format mOfferFormat;
        protected Type mOfferType;
        protected String mTitleId;
        protected ContentType mContentType;

        /**
         * Optional fields default to absent. Price defaults to 0.0 when setPrice is never called.
         */
        protected Optional<String> mPurchaseButtonText = Optional.absent();
        protected Optional<String> mPurchaseButtonDescription = Optional.absent();
        protected Optional<String> mCurrencyCode = Optional.absent();
        protected double mPrice;
        protected Optional<String> mLogoUrl = Optional.absent();

        protected Builder() {
        }

        /**
         * @return concrete builder type
         */
        @Nonnull
        @SuppressWarnings("unchecked")
        private B getThis() {
            // Type safe since B extends Builder<C, B>
            return (B) this;
        }

        /**
         * @return a new {@link C} built via the provided builder's parameters.
         */
        @Nonnull
        public abstract C build();

        /**
         * @return this builder with offer's content type set.
         */
        @Nonnull
        public B setContentType(@Nonnull final ContentType contentType) {
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
            return getThis();
        }

        /**
         * @return this builder with offer's currency code set.
         */
        @Nonnull
        public B setCurrencyCode(@Nonnull final Optional<String> currencyCode) {
            mCurrencyCode = Preconditions.checkNotNull(currencyCode, "currencyCode");
            return getThis();
        }

        /**
         * @return this builder with offer's logo url set.
         */
        @Nonnull
        public B setLogoUrl(@Nonnull final Optional<String> logoUrl) {
            mLogoUrl = Preconditions.checkNotNull(logoUrl, "logoUrl");
            return getThis();
        }

        /**
         * @return this builder with offer's format set.
         */
        @Nonnull
        public B setOfferFormat(@Nonnull final Format offerFormat) {
            mOfferFormat = Preconditions.checkNotNull(offerFormat, "offerFormat");
            return getThis();
        }

        /**
         * @return this builder with offer's ID set.
         */
        @Nonnull
        public B setOfferId(@Nonnull final String offerId) {
            mOfferId = Preconditions.checkNotNull(offerId, "offerId");
            return getThis();
        }

        /**
         * @return this builder with offer's type set.
         */
        @Nonnull
        public B setOfferType(@Nonnull final Type offerType) {
            mOfferType = Preconditions.checkNotNull(offerType, "offerType");
            return getThis();
        }

        /**
         * @return this builder with offer's price set.
         */
        @Nonnull
        public B setPrice(final double price) {
            // Any double is accepted; there is no range check.
            mPrice = price;
            return getThis();
        }

        /**
         * @return this builder with offer's purchase button description set.
         */
        @Nonnull
        public B setPurchaseButtonDescription(@Nonnull final Optional<String> purchaseButtonDescription) {
            mPurchaseButtonDescription = Preconditions.checkNotNull(purchaseButtonDescription, "purchaseButtonDescription");
            return getThis();
        }

        /**
         * @return this builder with offer's purchase button text set.
         */
        @Nonnull
        public B setPurchaseButtonText(@Nonnull final Optional<String> purchaseButtonText) {
            mPurchaseButtonText = Preconditions.checkNotNull(purchaseButtonText, "purchaseButtonText");
            return getThis();
        }

        /**
         * @return this builder with offer's title ID set.
         */
        @Nonnull
        public B setTitleId(@Nonnull final String titleId) {
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            return getThis();
        }

        /**
         * Throws exception if the base required members of a ContentOffer (offer id, format, type, title id and content
         * type) were not provided.
         */
        protected void validateContentOfferPreconditions() {
            // Checked in this order, so only the first missing field is reported.
            Preconditions.checkState(mOfferId != null, "OfferId cannot be null");
            Preconditions.checkState(mOfferFormat != null, "OfferFormat cannot be null");
            Preconditions.checkState(mOfferType != null, "OfferType cannot be null");
            Preconditions.checkState(mTitleId != null, "TitleId cannot be null");
            Preconditions.checkState(mContentType != null, "ContentType cannot be null");
        }
    }

    /**
     * Lower priority numbers sort first under PriorityComparator. Sorting [SD, UHD_HDR, HD] gives
     * [UHD_HDR, HD, SD].
     */
    public static enum Format {
        /**
         * Priority 4 puts HDR last in priority order. Both isHD() and isHDR() return true for it.
         */
        HDR(4),

        SD(3),
        
        /**
         * High definition.
         */
        HD(2),
        
        /**
         * Ultra high definition.
         */
        UHD(1),
        
        /**
         * Ultra high definition with high dynamic range.
         */
        UHD_HDR(0);

        /**
         * Labels match the constant names exactly and lookup is case-sensitive, so "hd" is not
         * found.
         */
        private static final ImmutableMap<String, Format> FORMATS = ImmutableMap.<String, Format>builder()
                .put("SD", SD)
                .put("HD", HD)
                .put("UHD", UHD)
                .put("UHD_HDR", UHD_HDR)
                .put("HDR", HDR)
                .build();

        private final int mPriority;

        private Format(final int priority) {
            this.mPriority = priority;
        }
        
        /**
         * @param label the label of the format.
         * @return the format instance that corresponds to the label, or {@code null} if the label does not correspond to a known format.
         */
        @Nullable public static Format lookup(final String label) {
            // A null or unknown label gives null. Passing that to a builder's setOfferFormat
            // throws NullPointerException.
            if ((label != null) && FORMATS.containsKey(label)) {
                return FORMATS.get(label);
            } else {
                return null;    
            }
        }
        
        /** Checks if this format is HD or HDR. */
        public boolean isHD() {
            return ((this == HD) || (this == HDR));
        }
        
        /** Checks if this format has high dynamic range. */
        public boolean isHDR() {
            return ((this == UHD_HDR) || (this == HDR));
        }
        
        /**
         * Checks if this format corresponds to standard quality.
         */
        public boolean isSD() {
            return (this == SD);
        }
        
        /** Checks if this format is ultra high definition. */
        public boolean isUHD() {
            return ((this == UHD) || (this == UHD_HDR));
        }

        /**
         * Implements the comparison of Formats based on priority metadata.
         */
        @SuppressFBWarnings(
        value = "SE_COMPARATOR_SHOULD_BE_SERIALIZABLE",
        justification = "No need to implement serializable here")
        public static class PriorityComparator extends NullSafeComparator<Format> {
            @Override
            protected int compareNonNull( @Nonnull final Format format1, @Nonnull final Format format2 ) {
                // Ascending by priority, so UHD_HDR(0) comes before HDR(4).
                return Ints.compare(format1.mPriority, format2.mPriority);
            }
        }
    }

    public static enum Type {
        PURCHASE, RENTAL, AMAZON_SUBSCRIPTION, TV_PASS, AD_SUPPORTED, SEASON_PURCHASE, SEASON_RENTAL, THIRD_PARTY_SUBSCRIPTION;
        /**
         * Two labels differ from the constant names: "SUBSCRIPTION" maps to AMAZON_SUBSCRIPTION
         * and "SUBSCRIPTION_3_P" maps to THIRD_PARTY_SUBSCRIPTION. Lookup is case-sensitive.
         */
        private static final ImmutableMap<String, Type> TYPES = ImmutableMap.<String, Type>builder()
                .put("PURCHASE", PURCHASE)
                .put("RENTAL", RENTAL)
                .put("SUBSCRIPTION", AMAZON_SUBSCRIPTION)
                .put("TV_PASS", TV_PASS)
                .put("AD_SUPPORTED", AD_SUPPORTED)
                .put("SEASON_PURCHASE", SEASON_PURCHASE)
                .put("SEASON_RENTAL", SEASON_RENTAL)
                .put("SUBSCRIPTION_3_P", THIRD_PARTY_SUBSCRIPTION)
                .build();
        
        /**
        *
        * @param label the label of the type.
        * @return the type instance that corresponds to the label, or {@code null} if the label does not correspond to a known type.
        */
       @Nullable public static Type lookup(final String label) {
           // A null or unknown label gives null rather than an exception.
           if ((label != null) && TYPES.containsKey(label)) {
               return TYPES.get(label);
           } else {
               return null;    
           }
       }

        public boolean isAdSupported() {
            return (this == AD_SUPPORTED);
        }

        /**
         * True only for AMAZON_SUBSCRIPTION; THIRD_PARTY_SUBSCRIPTION returns false.
         */
        public boolean isPrimeSubscription() {
            return (this == AMAZON_SUBSCRIPTION);
        }

        public boolean isPurchase() {
            return (this == PURCHASE);
        }

        public boolean isRental() {
            return (this == RENTAL);
        }
        
        /**
         * Checks if this offer is for a whole season, either purchase or rental.
         */
        public boolean isSeasonOffer() {
            // TV_PASS, PURCHASE and RENTAL are not season offers.
            return isSeasonPurchase() || isSeasonRental();
        }
        
        /**
         * Checks if this offer is a purchase of a whole season of a title.
         */
        public boolean isSeasonPurchase() {
            return (this == SEASON_PURCHASE);
        }
        
        /**
         * Checks if this offer is a rental of a whole season of a title.
         */
        public boolean isSeasonRental() {
            return (this == SEASON_RENTAL);
        }

        public boolean isTVPass() {
            return (this == TV_PASS);
        }
        
        public boolean isThirdPartySubscription() {
            return (this == THIRD_PARTY_SUBSCRIPTION);
        }
        
    }
}
