/*
 * Records which benefit categories are shared for the account named by a directed ID, as a JSON
 * map keyed by the category labels in the KEY_ constants. The share methods set one category each,
 * storing either an array of IDs or JSONObject.NULL. Copies made by the map constructor, deepClone
 * and the Parcel round trip carry only the keys, with every value coming back as JSONObject.NULL.
 */
package com.amazon.alta.h2shared.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Beneficiary implements Parcelable, IDeepCloneable<Beneficiary> {
    private static final String KEY_APP = "APP";
    private static final String KEY_EBOOK = "EBOOK";
    private static final String KEY_MUSIC = "MUSIC";
    private static final String KEY_VIDEO = "VIDEO";



    private static final String TAG = Beneficiary.class.getName();

    private final String mDirectedId;
    /**
     * The field is final, but the map itself is mutable: the share methods write into it, and
     * getBenefitMap hands out this same instance.
     */
    private final JSONObject mBenefitMap;

    /**
     * Reads the layout that writeToParcel writes: the directed ID, then a key count, then that
     * many key strings. Each key is stored with JSONObject.NULL as its value, and a put that fails
     * is logged and that key is dropped.
     */
    protected Beneficiary(Parcel in) {
        mDirectedId = in.readString();
        mBenefitMap = new JSONObject();
        final int numMapEntries = in.readInt();
        for (int i = 0; i < numMapEntries; i++) {
            final String mapKey = in.readString();
            try {
                mBenefitMap.put(mapKey, JSONObject.NULL);
            } catch (JSONException e) {
                Log.e(TAG, "error copying benefit map from parcel", e);
            }
        }
    }

    public Beneficiary(final String directedId) {
        this.mDirectedId = directedId;
        this.mBenefitMap = new JSONObject();
    }

    /**
     * A null map gives an empty benefit map. Otherwise each key of benefitMap is copied with a
     * JSONObject.NULL value, so the argument's values are not kept and later changes to the
     * argument do not reach this object.
     */
    public Beneficiary(final String directedId, final JSONObject benefitMap) {
        this.mDirectedId = directedId;
        this.mBenefitMap = new JSONObject();
        if (benefitMap != null) {
            Iterator<String> iterator = benefitMap.keys();
            while (iterator.hasNext()) {
                try {
                    final String mapKey = iterator.next();
                    this.mBenefitMap.put(mapKey, JSONObject.NULL);
                } catch (JSONException e) {
                    Log.e(TAG, "error building benefit map", e);
                }
            }
        }
    }

    /**
     * Counts keys in benefitMap
     * @return key count
     */
    private int countMapKeys() {
        Iterator<String> iterator = mBenefitMap.keys();
        int result = 0;
        while (iterator.hasNext()) {
            result++;
            iterator.next();
        }
        return result;
    }

    @Override
    public Beneficiary deepClone() {
        final JSONObject bm = new JSONObject();
        if (this.mBenefitMap != null) {
            Iterator<String> iterator = this.mBenefitMap.keys();
            while (iterator.hasNext()) {
                try {
                    final String mapKey = iterator.next();
                    bm.put(mapKey, JSONObject.NULL);
                } catch (JSONException e) {
                    Log.e(TAG, "error building benefit map for deep clone", e);
                }
            }
        }
        // Passing bm through the two-argument constructor copies its keys once more, so the clone
        // ends up with the same keys, all valued JSONObject.NULL.
        return new Beneficiary(mDirectedId, bm);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Beneficiary> CREATOR = new Creator<Beneficiary>() {
        @Override
        public Beneficiary createFromParcel(final Parcel in) {
            return new Beneficiary(in);
        }

        @Override
        public Beneficiary[] newArray(final int size) {
            return new Beneficiary[size];
        }
    };

    public JSONObject getBenefitMap() {
        return mBenefitMap;
    }

    public String getDirectedId() {
        return mDirectedId;
    }

    public void shareApps(String ... asinIds) throws JSONException {
        // With no IDs the category is still present, as APP mapped to JSONObject.NULL. With IDs,
        // for example shareApps("a", "b"), APP maps to ["a","b"]. A repeat call replaces the
        // earlier entry, and shareEBooks, shareMusics and shareVideos follow the same rule for
        // their own keys.
        if (asinIds == null || asinIds.length == 0) {
            mBenefitMap.put(KEY_APP, JSONObject.NULL);
        }
        else {
            final JSONArray array = new JSONArray();
            for (String asin : asinIds) {
                array.put(asin);
            }
            mBenefitMap.put(KEY_APP, array);
        }
    }

    public void shareEBooks(String ... asinIds) throws JSONException {
        if (asinIds == null || asinIds.length == 0) {
            mBenefitMap.put(KEY_EBOOK, JSONObject.NULL);
        }
        else {
            final JSONArray array = new JSONArray();
            for (String asin : asinIds) {
                array.put(asin);
            }
            mBenefitMap.put(KEY_EBOOK, array);
        }
    }

    public void shareMusics(String ... musicIds) throws JSONException {
        if (musicIds == null || musicIds.length == 0) {
            mBenefitMap.put(KEY_MUSIC, JSONObject.NULL);
        }
        else {
            final JSONArray array = new JSONArray();
            for (String musicId : musicIds) {
                array.put(musicId);
            }
            mBenefitMap.put(KEY_MUSIC, array);
        }
    }

    public void shareVideos(String ... asinIds) throws JSONException {
        if (asinIds == null || asinIds.length == 0) {
            mBenefitMap.put(KEY_VIDEO, JSONObject.NULL);
        }
        else {
            final JSONArray array = new JSONArray();
            for (String asin : asinIds) {
                array.put(asin);
            }
            mBenefitMap.put(KEY_VIDEO, array);
        }
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mDirectedId);
        // The count must come before the keys, because the Parcel constructor reads it to know how
        // many key strings follow. No values are written.
        dest.writeInt(countMapKeys());
        Iterator<String> iterator = mBenefitMap.keys();
        while (iterator.hasNext()) {
            final String keyValue = iterator.next();
            dest.writeString(keyValue);
        }
    }
}
