package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates any terms associated with a certain download type. Can hold data on expiration of
 * download itself and after playback is started.
 */
@Immutable
public class ConsumptionTypeTerms implements Parcelable {
    /** The time period from start of viewing session after which downloaded content must be deleted. */
    private final long mExpirationFromStartMillis;
    /** The time period from receiving download after which downloaded content must be deleted. */
    private final long mExpirationMillis;
    /** The singleton which indicates no specific terms and uses defaults. */
    public static final ConsumptionTypeTerms ANY = new ConsumptionTypeTerms();
    /**
     * No-args constructor used for the ANY singleton instance.
     */
    private ConsumptionTypeTerms() {
        // -1 marks "no specific terms" for both periods in the ANY instance.
        mExpirationFromStartMillis = -1L;
        mExpirationMillis = -1L;
    }
    /**
     * Create a ConsumptionTypeTerms from JSON.
     *
     * @param json Json text representing a ConsumptionTypeTerms.
     * @throws JSONException When there is a problem parsing JSON.
     */
    public ConsumptionTypeTerms(final JSONObject json) throws JSONException {
        // getLong throws JSONException when either key is missing or not numeric, so both keys are
        // required.
        mExpirationMillis = json.getLong("expiration");
        mExpirationFromStartMillis = json.getLong("expirationFromStart");
    }
    /**
     * This constructor is called by the inflater when a ConsumptionTypeTerms is being read from a Parcel. This
     * should never be called directly by users.
     *
     * @param parcel Parcel to read object from.
     */
    public ConsumptionTypeTerms(final Parcel parcel) {
        // Read order must match writeToParcel: expiration first, then expiration from start.
        // Swapping the order on only one side silently swaps the two values.
        mExpirationMillis = parcel.readLong();
        mExpirationFromStartMillis = parcel.readLong();
    }
    /**
     * Describes the kinds of special objects contained in this Parcelable's marshaled
     * representation.
     *
     * @return 0 (the default bitmask) this Parcelable does not describe any special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Flattens this object in to a Parcel.
     *
     * @param destination The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or {@link
     *     android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(final Parcel destination, final int flags) {
        // This write order is mirrored by the Parcel constructor, so keep the two in step.
        destination.writeLong(mExpirationMillis);
        destination.writeLong(mExpirationFromStartMillis);
    }
    /**
     * Prints the sum of the default expiration values.
     */
    public static void main(final String[] args) {
        ConsumptionTypeTerms terms = new ConsumptionTypeTerms();

        // With ANY's defaults this is -1 + -1, so it prints "x = -2".
        long x = terms.mExpirationMillis + terms.mExpirationFromStartMillis;

        System.out.println("x = " + x);
    }
    public static final Parcelable.Creator<ConsumptionTypeTerms> CREATOR = new Parcelable.Creator<ConsumptionTypeTerms>() {
        /**
         * This factory method is the Creator instance associated with this class. It is called when
         * an object is inflated from a Parcel.
         *
         * @param parcel The Parcel having stored a ConsumptionTypeTerms.
         * @return An inflated ConsumptionTypeTerms object.
         */
        @Override
        public ConsumptionTypeTerms createFromParcel(final Parcel parcel) {
            // Delegates to the Parcel constructor, which reads the fields in writeToParcel order.
            return new ConsumptionTypeTerms(parcel);
        }
        /**
         * The method is called when an object is inflated from a Parcel.
         *
         * @param size This is the size of the array of ConsumptionTypeTerms objects.
         * @return An array of ConsumptionTypeTerms objects based on the size hint.
         */
        @Override
        public ConsumptionTypeTerms[] newArray(final int size) {
            return new ConsumptionTypeTerms[size];
        }
    };
}
