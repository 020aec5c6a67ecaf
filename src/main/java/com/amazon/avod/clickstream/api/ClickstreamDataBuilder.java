package com.amazon.avod.clickstream.api;

import com.amazon.avod.clickstream.DeviceOrientation;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.PageAction;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.util.ClickstreamDataUtils;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.Weblab;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows you to build up {@link ClickstreamData} piecemeal purely for client readability. Also
 * provides some generation for required ClickstreamData components to remove duplication.
 */
public class ClickstreamDataBuilder {

    /**
     * The filter holds no state, so one instance is shared by all builders.
     */
    private static final AnalyticsSanityFilter ANALYTICS_SANITY_FILTER = new AnalyticsSanityFilter();

    /**
     * This stays null until withSessionId is called. validate rejects null, but Optional.absent
     * from withSessionId(null) is accepted.
     */
    private Optional<String> mSessionId;

    private DeviceOrientation mDeviceOrientation;
    private HitType mHitType;

    private PageAction mPageAction;
    /**
     * HashMap order is undefined, so the order of key:value pairs in the additionalData string can
     * vary between runs.
     */
    private Map<String, String> mAdditionalData = Maps.newHashMap();

    private PageInfo mPageInfo;
    private RefData mRefData;
    private final Set<Weblab> mWeblabs = Sets.newHashSet();
    private String mOrderId;

    /**
     * Prevents this class from instantiation. Use {@link #newBuilder()} instead.
     */
    private ClickstreamDataBuilder() {
    }

    /**
     * Converts the additionalData Map object into a String.
     *
     * @return Additional clickstream data in a String object, in the form of key:value;
     */
    private String convertAdditionalDataToString() {
        final StringBuilder additionalData = new StringBuilder();
        for (final Map.Entry<String, String> stringStringEntry : mAdditionalData.entrySet()) {
            // Keys and values go in as is, so a ':' or ';' inside them is not escaped. For
            // example, {a=1} gives "a:1;or:" followed by the orientation.
            additionalData.append(String.format("%s:%s;",
                    stringStringEntry.getKey(),
                    stringStringEntry.getValue()));
        }
        // The orientation always comes last and has no trailing ';'. This relies on validate
        // having checked it is non-null.
        additionalData.append(formatAdditionalRequestData(mDeviceOrientation));
        return additionalData.toString();
    }

    /**
     * Formats additional request data from the default "additionalData" field in the current
     * standard clickstream request for uploading.
     *
     * @param deviceOrientation The device orientation at the time of the event.
     * @return device orientation in the form of or:value
     */
    private static String formatAdditionalRequestData(@Nonnull final DeviceOrientation deviceOrientation) {
        return "or:" + deviceOrientation.getReportableString();
    }

    private static JSONObject formatWeblab(@Nonnull final Weblab weblab) throws JSONException {
        final JSONObject object = new JSONObject();
        object.put("weblabName", weblab.getName());
        object.put("treatmentName", weblab.getTreatment());
        return object;
    }

    private static JSONArray formatWeblabs(@Nonnull final Set<Weblab> weblabs) throws JSONException {
        JSONArray array = null;
        // An empty set yields null. Putting null under "Weblabs" leaves that key out instead of
        // writing an empty array.
        if (!weblabs.isEmpty()) {
            array = new JSONArray();
            for (final Weblab weblab : weblabs) {
                array.put(formatWeblab(weblab));
            }
        }
        return array;
    }

    private static void insertJsonValues(@Nonnull final JSONObject event,
                                         @Nonnull final JSONObject additionalData) {
        final Iterator<?> iter = additionalData.keys();
        while (iter.hasNext()) {
            final String key = (String) iter.next();
            try {
                // A key that fails is logged and skipped, and the remaining keys are still copied.
                event.put(key, additionalData.get(key));
            } catch (final JSONException e) {
                DLog.warnf("Could not add the following key to clickstream data: %s", key);
            }
        }
    }

    /**
     * @return A new {@link ClickstreamDataBuilder}
     */
    public static ClickstreamDataBuilder newBuilder() {
        return new ClickstreamDataBuilder();
    }

    /**
     * Checks if any of the required fields have been forgotten (incomplete data).
     *
     * @throws IllegalStateException if required field is not set
     */
    private void validate() {
        Preconditions.checkState(null != mPageInfo, "PageInfo is required");
        Preconditions.checkState(null != mRefData, "RefData is required");
        Preconditions.checkState(null != mHitType, "HitType is required");
        Preconditions.checkState(null != mDeviceOrientation, "DeviceOrientation is required");
        Preconditions.checkState(null != mSessionId, "SessionId must be explicitly set");
    }

    /**
     * @return {@link ClickstreamData} instance
     * @throws IllegalStateException if the {@link ClickstreamData} is incomplete
     */
    public ClickstreamData build() {
        // Must run first, because the lines below dereference page info, ref data, hit type,
        // orientation and session ID.
        validate();

        final Map<String, String> data = Maps.newHashMap();

        data.put("hitType", mHitType.getReportableString());
        data.put("action", null == mPageAction ? null : mPageAction.getReportableString());
        data.put("additionalData", convertAdditionalDataToString());
        data.put("orderId", mOrderId);
        // Later putAll calls override earlier keys. Page info can replace hitType, action,
        // additionalData or orderId, and ref analytics can replace page info, except for the
        // filtered keys.
        data.putAll(mPageInfo.getReportableData());
        data.putAll(Maps.filterEntries(mRefData.getAnalytics(), ANALYTICS_SANITY_FILTER));

        // Removes the null action or orderId so those keys are absent from the JSON.
        final JSONObject jso = new JSONObject(Maps.filterValues(data, Predicates.<String>notNull()));

        // Runs after the map is built, so ref JSON values override any key above, including ones
        // the sanity filter would have removed.
        insertJsonValues(jso, mRefData.getJsonValues());

        try {
            // Set at build time and put after the ref JSON values, so this overrides any startTime
            // from the server.
            jso.put("startTime", System.currentTimeMillis());
            jso.put("Weblabs", formatWeblabs(mWeblabs));
            if (null != mRefData.getA9Analytics()) {
                jso.put("A9SearchFields", mRefData.getA9Analytics().getData());
            }
        } catch (final JSONException e) {
            throw new IllegalArgumentException("This should not have been possible with the given data", e);
        }

        // An absent session ID is passed on as null.
        return new ClickstreamData(jso, mSessionId.orNull());
    }

    /**
     * Add additional data (one key-value pair)
     */
    public ClickstreamDataBuilder withAdditionalData(@Nonnull final String key, @Nonnull final String value) {
        mAdditionalData.put(key, value);
        return this;
    }

    public ClickstreamDataBuilder withDeviceOrientation(final DeviceOrientation deviceOrientation) {
        mDeviceOrientation = deviceOrientation;
        return this;
    }

    /**
     * Will assign experiment as a weblab when it is a {@link Weblab} in state
     * {@link Experiment.State#RUNNING} that is not stale.
     *
     * @param experiment Can be null.
     * @return this which allows procedural programming style.
     */
    public ClickstreamDataBuilder withExperiment(@Nullable final Experiment experiment) {
        // Null and non-Weblab experiments fail this check and are ignored without logging.
        if (experiment instanceof Weblab) {
            final Weblab weblab = (Weblab) experiment;
            if (Experiment.State.RUNNING != weblab.getState()) {
                DLog.logf("Not reporting non-running experiment %s to clickstream", weblab);
            } else if (weblab.isStale()) {
                DLog.logf("Ignoring stale weblab %s, a newer treatment is available", weblab);
            } else {
                // Backed by a set, so adding a weblab that is already present has no effect.
                mWeblabs.add(weblab);
            }
        }

        return this;
    }

    public ClickstreamDataBuilder withHitType(final HitType hitType) {
        mHitType = hitType;
        return this;
    }


    public ClickstreamDataBuilder withOrderId(final String orderId) {
        this.mOrderId = orderId;
        return this;
    }

    public ClickstreamDataBuilder withPageAction(final PageAction pageAction) {
        mPageAction = pageAction;
        ClickstreamDataUtils.warnLength(mPageAction, "PageAction", 30);
        return this;
    }

    public ClickstreamDataBuilder withPageInfo(final PageInfo pageInfo) {
        mPageInfo = pageInfo;
        return this;
    }

    public ClickstreamDataBuilder withRefData(final RefData refData) {
        mRefData = refData;
        return this;
    }

    public ClickstreamDataBuilder withRefMarker(final String refMarker) {
        // A null marker keeps any earlier ref data. A non-null marker replaces it.
        if (null != refMarker) {
            ClickstreamDataUtils.warnLength(refMarker, "RefMarker", 32);
            withRefData(RefData.fromRefMarker(refMarker));
        }
        return this;
    }

    public ClickstreamDataBuilder withSessionId(final String sessionId) {
        // Passing null still counts as set for validate.
        mSessionId = Optional.fromNullable(sessionId);
        return this;
    }

    /**
     * Filters out analytics values that are supposed to be client-set. If they come from the
     * server, we ignore them.
     */
    private static class AnalyticsSanityFilter implements Predicate<Map.Entry<String, String>> {
        private static final ImmutableSet<String> INVALID_KEYS = ImmutableSet.of(
                "startTime",
                "additionalData",
                "Weblabs"
        );

        @Override
        public boolean apply(final Map.Entry<String, String> entry) {
            // Only worry about keys we know about.
            final String key = entry.getKey();
            // These keys are written by build itself, so server-sent values for them are dropped.
            if (INVALID_KEYS.contains(key)) {
                // Soft assertion: warn and filter the entry rather than fail.
                DLog.warnf("analytic key %s provided by server; must be client-provided; filtering", key);
                return false;
            }

            return true;
        }
    }
}
