/*
 * Holds ownership and rental details for one title. It can be built from a JSON object, from a few
 * explicit values, or rebuilt from a Parcel. Both public constructors hand off to an overload of
 * init, which fills the fields and applies defaults. The Parcel constructor reads fields back in
 * exactly the order writeToParcel writes them. After construction the object only exposes getters,
 * and no shown method changes its state.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * Parcelable JSON object to store metadata data around ownership for a video.
 */

public class ItemOwnership implements Parcelable {

    /**
     * Interface for Android to create an instance of the ItemOwnership object from a Parcel object.
     */
    public static final Parcelable.Creator<ItemOwnership> CREATOR = new Creator<ItemOwnership>() {
        // Called by the Android framework when unmarshalling; delegates to the private Parcel
        // constructor.
        @Override
        public ItemOwnership createFromParcel(final Parcel in) {
            return new ItemOwnership(in);
        }

        @Override
        public ItemOwnership[] newArray(final int size) {
            return new ItemOwnership[size];
        }
    };

    /**
     * Checked non-null only on the simplified path; from JSON it becomes an empty string when
     * "asin" is absent.
     */
    private String titleId;

    private boolean isPlayable;

    private String notPlayableMessage;

    private String offerType;

    private boolean ownedViaSubscription;

    /**
     * Read with optLong, so it is 0 when the JSON omits it; the simplified path sets -1 instead.
     */
    private long orderDate;

    private String rentalExpiryFromNowFormatted;

    /**
     * Stays 0 unless a rental expiry is supplied with a positive value.
     */
    private long rentalExpiryFromNowValue;

    private boolean rentalStarted;

    /**
     * Set from the offer's limit, not its available count, so it can be true while
     * availableOfferLevelDownloadRights is 0.
     */
    private boolean hasOfferLevelDownloadRights = false;

    private int availableDownloadRights = 0;

    private int availableOfferLevelDownloadRights = 0;

    /**
     * Derived rather than read: true only when availableDownloadRights is above 0.
     */
    private boolean hasAvailableDownloadRights = false;

    /**
     * Reads four strings, two longs, five booleans stored as ints, then two ints, mirroring
     * writeToParcel; reordering either side shifts every later value.
     */
    private ItemOwnership(@Nonnull final Parcel in) {
        titleId = in.readString();
        notPlayableMessage = in.readString();
        offerType = in.readString();
        rentalExpiryFromNowFormatted = in.readString();
        orderDate = in.readLong();
        rentalExpiryFromNowValue = in.readLong();
        isPlayable = in.readInt() == 1;
        ownedViaSubscription = in.readInt() == 1;
        rentalStarted = in.readInt() == 1;
        hasOfferLevelDownloadRights = in.readInt() == 1;
        hasAvailableDownloadRights = in.readInt() == 1;
        availableDownloadRights = in.readInt();
        availableOfferLevelDownloadRights = in.readInt();
    }

    /**
     * Constructs a simplified instance of {@link ItemOwnership}.
     */
    public ItemOwnership(@Nonnull final String titleIdentifier, @Nonnull final String offerTypeParsed,
        final boolean rentalStarted, @Nullable final Long rentalExpiryValue, @Nullable final String rentalExpiryFormatted) {
        init(titleIdentifier, offerTypeParsed, rentalStarted, rentalExpiryValue, rentalExpiryFormatted);
    }

    public ItemOwnership(final JSONObject itemOwnershipJson) {
        init(itemOwnershipJson);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getAvailableDownloadRights() {
        return this.availableDownloadRights;
    }

    public int getAvailableOfferLevelDownloadRights() {
        return this.availableOfferLevelDownloadRights;
    }

    @Nullable
    public String getNotPlayableMessage() {
        return this.notPlayableMessage;
    }

    @Nonnull
    public String getOfferType() {
        return this.offerType;
    }

    public long getOrderDate() {
        return orderDate;
    }

    @Nullable
    public String getRentalExpiryFromNowFormatted() {
        return this.rentalExpiryFromNowFormatted;
    }

    public long getRentalExpiryFromNowValue() {
        return this.rentalExpiryFromNowValue;
    }

    @Nonnull
    public String getTitleId() {
        return this.titleId;
    }

    public boolean hasAvailableDownloadRights() {
        return this.hasAvailableDownloadRights;
    }

    public boolean hasOfferLevelDownloadRights() {
        return this.hasOfferLevelDownloadRights;
    }

    public boolean isOwnedViaSubscription() {
        return this.ownedViaSubscription;
    }

    public boolean isPlayable() {
        return this.isPlayable;
    }

    public boolean isRentalStarted() {
        return this.rentalStarted;
    }

    /**
     *  Constructs a simplified instance of {@link ItemOwnership}.
     */
    private void init(@Nonnull final String titleIdentifier, @Nonnull final String offerTypeParsed,
        final boolean rentalStarted, @Nullable final Long rentalExpiryValue, @Nullable final String rentalExpiryFromNowFormatted) {
        // Both null checks run before any field is set, and a null argument throws
        // NullPointerException naming it.
        this.titleId = Preconditions.checkNotNull(titleIdentifier, "titleIdentifier");
        this.offerType = Preconditions.checkNotNull(offerTypeParsed, "offerTypeParsed");

        // These values are not available on this object, so set them with default values.
        isPlayable = true;
        orderDate = -1;
        notPlayableMessage = null;

        // Case-sensitive match: "SUBSCRIPTION" or "SUBSCRIPTION_3_P" give true, while
        // "subscription" or any other offer type gives false.
        final boolean isSubscription = "SUBSCRIPTION".equals(offerType) ||
            "SUBSCRIPTION_3_P".equals(offerType);
        ownedViaSubscription = isSubscription;

        // Expiry is kept only when positive; for null, 0 or -5 the value stays 0 and the formatted
        // text stays null even if one was passed.
        if ((rentalExpiryValue != null) && (rentalExpiryValue > 0)) {
            this.rentalExpiryFromNowFormatted = rentalExpiryFromNowFormatted;
            this.rentalExpiryFromNowValue = rentalExpiryValue;
        }

        // Stored as given, so a started rental may carry no expiry value.
        this.rentalStarted = rentalStarted;
    }

    /**
     * Initializes a new ItemOwnership Object.
     */
    private void init(final JSONObject itemOwnershipJson) {
        // Remove any null values from the JSONObject so that we don't
        // have to validate upon every call.
        JSONUtils.removeNullValuesFromJSONObject(itemOwnershipJson);

        // The opt getters fall back instead of throwing: missing numbers give 0, booleans false
        // and strings an empty string, so titleId and offerType are never null here.
        orderDate = itemOwnershipJson.optLong("orderDate");
        titleId = itemOwnershipJson.optString("asin");
        isPlayable = itemOwnershipJson.optBoolean("isPlayable");
        notPlayableMessage = itemOwnershipJson.optString("notPlayableMessage");
        offerType = itemOwnershipJson.optString("offerType");
        ownedViaSubscription = itemOwnershipJson.optBoolean("ownedViaSubscription");

        // rental expiry object
        final JSONObject rentalExpiryFromNow = itemOwnershipJson.optJSONObject("rentalExpiryTermFromNow");
        // Without a rentalExpiryTermFromNow object both expiry fields keep their defaults, null
        // and 0.
        if (null != rentalExpiryFromNow) {
            rentalExpiryFromNowFormatted = rentalExpiryFromNow.optString("valueFormatted");
            rentalExpiryFromNowValue = rentalExpiryFromNow.optLong("valueMillis");
        }

        this.rentalStarted = itemOwnershipJson.optBoolean("rentalStarted");

        // availableDownloadRights
        final JSONObject downloadRights = itemOwnershipJson.optJSONObject("downloadRights");
        if (null != downloadRights) {
            // An availableCount of 3 gives 3 and a true flag; 0 or a missing count gives 0 and
            // false. Without a downloadRights object both keep their defaults.
            availableDownloadRights = downloadRights.optInt("availableCount");
            hasAvailableDownloadRights = availableDownloadRights > 0;
        }

        // availableOfferLevelDownloadRights
        final JSONObject offerDownloadRights = itemOwnershipJson.optJSONObject("offerDownloadRights");
        if (null != offerDownloadRights) {
            availableOfferLevelDownloadRights = offerDownloadRights.optInt("availableCount");
            // A limit of 5 with an availableCount of 0 gives true with a count of 0; a missing
            // limit counts as 0 and gives false.
            hasOfferLevelDownloadRights = offerDownloadRights.optInt("limit", 0) > 0;
        }
    }

    /**
     * The write order must match the Parcel constructor; a new field has to go at the same
     * position on both sides.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(titleId);
        dest.writeString(notPlayableMessage);
        dest.writeString(offerType);
        dest.writeString(rentalExpiryFromNowFormatted);
        dest.writeLong(orderDate);
        dest.writeLong(rentalExpiryFromNowValue);
        // Booleans are written as 1 or 0 and read back by comparing with 1.
        dest.writeInt(isPlayable ? 1 : 0);
        dest.writeInt(ownedViaSubscription ? 1 : 0);
        dest.writeInt(rentalStarted ? 1 : 0);
        dest.writeInt(hasOfferLevelDownloadRights ? 1 : 0);
        dest.writeInt(hasAvailableDownloadRights ? 1 : 0);
        dest.writeInt(availableDownloadRights);
        dest.writeInt(availableOfferLevelDownloadRights);
    }
}
