package com.amazon.avod.clickstream.util;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.clickstream.RefData;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RefDataUtils {

    /**
     * This key names the parcelable RefData. With an underscore suffix it also prefixes every
     * flattened analytics extra, e.g. "refData_foo".
     */
    private static final String REF_DATA_EXTRA_KEY = "refData";

    public static final String DEFAULT_REF_MARKER = "sdk";
    public static final String DEFAULT_DEEPLINK_REF_MARKER = "deeplink";

    public static final String REF_MARKER_EXTRA_KEY_V2 = "ref_";
    /**
     * This name serves both as a bundle extra key and as the analytics map key that holds the ref
     * marker.
     */
    static final String REF_MARKER_EXTRA_KEY = "refMarker";

    /**
     * Given a RefData object, this method inserts its analytics entries to a given bundle.
     * 
     * @param extras (modifiable) : Bundle to which analytics may be appended
     * @param refData Input RefData object
     */
    public static void addAnalyticsToBundle(final @Nonnull Bundle extras, final @Nonnull RefData refData) {
        ImmutableMap<String, String> analytics = refData.getAnalytics(); 
        for (String key : analytics.keySet()) {
            // Each analytics entry becomes a string extra "refData_<key>". getAnalyticsFromBundle
            // reverses this by stripping the same prefix.
            extras.putString(REF_DATA_EXTRA_KEY + "_" + key, analytics.get(key));
        }
    }

    /**
     * Scans through a given Bundle/Extras and returns the analytics contained in it.
     * 
     * @param extras Bundle to scan
     * @return ImmutableMap object containing all the analytics in the given Bundle
     */
    @Nonnull
    private static ImmutableMap<String, String> getAnalyticsFromBundle(final @Nonnull Bundle extras) {
        ImmutableMap.Builder<String, String> analyticsBuilder = ImmutableMap.builder();
        // Bundle keys are unique and all lose the same prefix, so the builder never sees a
        // duplicate key. Entries whose value is not a String come back null from getString and are
        // skipped.
        for (String currentKey : extras.keySet()) {
            if (currentKey.startsWith(REF_DATA_EXTRA_KEY + "_")) {
                String value = extras.getString(currentKey);
                if (value != null) {
                    analyticsBuilder.put(currentKey.substring((REF_DATA_EXTRA_KEY + "_").length()), value);
                }
            }
        }
        ImmutableMap<String, String> analytics = analyticsBuilder.build(); 
        return analytics;
    }

    /**
     * Returns a RefData object extracted from a given Intent.
     * <p/>
     * This method can also construct a RefData using a Ref Marker.
     * 
     * @param intent should not be <code>null</code>
     * @return <code>null</code> if the specified <code>Intent</code> contains neither RefMarker-specific nor any other
     *         analytics
     */
    @Nullable
    public static RefData getRefData(final @Nonnull Intent intent) {
        Preconditions.checkNotNull(intent, "intent");
        // getExtras returns null for an intent without extras, and the Bundle overload then
        // returns null.
        Bundle extras = intent.getExtras();
        return getRefData(extras);
    }

    /**
     * Returns RefData object extracted from a given Bundle.
     * <p/>
     * This method can also construct a RefData using a Ref Marker.
     * 
     * @param extras Bundle to look for RefData
     * @return Return RefData object constructed whenever RefData is supported by the Bundle Extra.
     */
    @Nullable
    public static RefData getRefData(final @Nullable Bundle extras) {
        if (extras == null) {
            return null;
        }
        // Sources are tried in order: the parcelable RefData, then the flattened analytics, then a
        // bare ref marker string. The first one that yields data wins.
        RefData refData = extras.getParcelable(REF_DATA_EXTRA_KEY);
        if (refData == null) {
            ImmutableMap<String, String> analytics = getAnalyticsFromBundle(extras);
            if (analytics.size() > 0) {
                refData = RefData.fromAnalytics(analytics);
            } else {
                String refMarker;
                
                // First, all checks to see if we have the V2 key. If so use it instead of the old key.
                if (extras.containsKey(REF_MARKER_EXTRA_KEY_V2)) {
                    refMarker = extras.getString(REF_MARKER_EXTRA_KEY_V2);
                } else {
                    refMarker = extras.getString(REF_MARKER_EXTRA_KEY);
                }
                
                if (refMarker != null) {
                    refData = RefData.fromRefMarker(refMarker);
                }
            }
        }
        return refData;
    }

    /**
     * Returns the RefMarker contained within the provided Intent constructed over a call to
     * {@link #getRefData(Intent)}. Returns null if no RefMarker was found.
     */
    @Nullable
    public static String getRefMarker(final @Nullable Intent sourceIntent) {
        if (sourceIntent != null) {
            RefData refData = getRefData(sourceIntent);
            if (refData != null) {
                // Returns null when the RefData's analytics have no "refMarker" entry, even though
                // a RefData was found.
                String refMarker = refData.getAnalytics().get(REF_MARKER_EXTRA_KEY);
                if (refMarker != null) {
                    return refMarker;
                }
            }
        }
        return null;
    }


    /**
     * Returns a RefMarker contained in a given RefData.
     */
    @Nullable
    public static String getRefMarker(final @Nullable RefData refData) {
        String result = null;
        if (refData != null) {
            result = refData.getAnalytics().get(REF_MARKER_EXTRA_KEY);
        }
        return result;
    }

    /**
     * Sets the specified <code>refData</code> into the specified <code>intent</code>.
     * 
     * @param intent (modifyable) should not be <code>null</code> and its extras should be modifyable
     * @param refData should not be <code>null</code>
     */
    public static void setRefData(final @Nonnull Intent intent, final @Nonnull RefData refData) {
        Preconditions.checkNotNull(intent, "intent");
        Preconditions.checkNotNull(refData, "refData");

        // The values are collected in a fresh bundle and then merged, so the intent's other extras
        // survive and only the keys written here are replaced.
        Bundle extras = new Bundle();
        setRefData(extras, refData);

        intent.putExtras(extras);
    }

    /**
     * Sets the specified <code>refData</code> into the specified <code>extras</code>.
     *
     * @param extras (modifyable)
     * @param refData
     */
    public static void setRefData(final @Nonnull Bundle extras, final @Nonnull RefData refData) {
        Preconditions.checkNotNull(extras, "extras");
        Preconditions.checkNotNull(refData, "refData");

        final String refMarker = refData.getAnalytics().get(REF_MARKER_EXTRA_KEY);

        // The marker may be null and is still written. The "ref_" key is not touched, so a stale
        // V2 value stays in the bundle.
        extras.putString(REF_MARKER_EXTRA_KEY, refMarker);

        // getRefData reads this parcelable first, so it overrides any flattened analytics or
        // marker keys in the same bundle.
        extras.putParcelable(REF_DATA_EXTRA_KEY, refData);
    }

    /**
     * Sets the specified <code>refMarker</code> into the specified <code>intent</code>.
     *
     * @param intent (modifyable)
     * @param refMarker
     */
    public static void setRefMarker(final @Nonnull Intent intent, final @Nonnull String refMarker) {
        Preconditions.checkNotNull(intent, "intent");
        Preconditions.checkNotNull(refMarker, "refMarker");

        setRefData(intent, RefData.fromRefMarker(refMarker));
    }

    /**
     * Sets the specified <code>refMarker</code> into the specified <code>extras</code>.
     *
     * @param extras (modifyable)
     * @param refMarker
     */
    public static void setRefMarker(final @Nonnull Bundle extras, final @Nonnull String refMarker) {
        Preconditions.checkNotNull(extras, "extras");
        Preconditions.checkNotNull(refMarker, "refMarker");

        setRefData(extras, RefData.fromRefMarker(refMarker));
    }
}
