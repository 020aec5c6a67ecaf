/*
 * Converts one JSON object from a playback-resources response into a ReturnedTitleRendition,
 * reading five string fields, a list of audit pings and a time-shift policy. Missing string keys
 * come back from optString as empty strings. A null input object instead yields a rendition whose
 * fields are all null. The time-shift part is handed to the injected TimeShiftPolicyParser, which
 * is reused for every parse call.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.content.urlvending.AuditPing;
import com.amazon.avod.content.urlvending.ReturnedTitleRendition;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class takes a JSON string that represents ReturnedTitleRendition object from PRS response.
 * It is a JSON translator that is able to parse a JSON string into ReturnedTitleRendition.
 */
@Deprecated
public class ReturnedTitleRenditionParser {
    private static final String AD_REPORTING_AGENCY = "adReportingAgency";
    private static final String URL = "url";
    private static final String AUDIO_QUALITY_KEY = "audioQuality";
    static final String CONTENT_ID_KEY = "contentId";
    private static final String VIDEO_QUALITY_KEY = "videoQuality";
    private static final String VIDEO_MATERIAL_TYPE_KEY = "videoMaterialType";
    @VisibleForTesting
    static final String TITLE_ID_KEY = "titleId";
    private static final String AUDIT_PINGS = "auditPings";
    private static final String TIME_SHIFT_POLICY_KEY = "timeShift";

    private final TimeShiftPolicyParser mTimeShiftPolicyParser;

    ReturnedTitleRenditionParser() {
        this(new TimeShiftPolicyParser());
    }

    /**
     * Constructor used for dependency injection.
     *
     * @param timeShiftPolicyParser {@link TimeShiftPolicyParser} that handles parsing {@link TimeShiftPolicy}
     * to {@link ReturnedTitleRendition}
     */
    @VisibleForTesting
    ReturnedTitleRenditionParser(@Nonnull final TimeShiftPolicyParser timeShiftPolicyParser) {
        mTimeShiftPolicyParser = Preconditions.checkNotNull(timeShiftPolicyParser, "timeShiftPolicyParser");
    }

    @Nullable
    private static ImmutableList<AuditPing> parseAuditPings(@Nullable final JSONObject json) {
        // A null object gives null. An object without auditPings gives an empty list, and a ping
        // missing its agency or url gets an empty string for that value.
        if (json != null) {
            final ImmutableList.Builder<AuditPing> listBuilder = ImmutableList.builder();

            try {
                if (json.has(AUDIT_PINGS)) {
                    final JSONArray jsonArray = json.getJSONArray(AUDIT_PINGS);
                    final int numberOfAuditPings = jsonArray.length();

                    for (int i = 0; i < numberOfAuditPings; i++) {
                        final JSONObject jsonObject = jsonArray.getJSONObject(i);
                        final String agency = jsonObject.optString(AD_REPORTING_AGENCY);
                        final String url = jsonObject.optString(URL);

                        listBuilder.add(new AuditPing(agency, url));
                    }
                }

                return listBuilder.build();
            } catch (JSONException e) {
                DLog.warnf("Error Parsing Audit Ping response, exception: %s", e.getMessage());
            }
        }

        return null;
    }

    @Nonnull
    public ReturnedTitleRendition parse(@Nullable final JSONObject json) {
        final ReturnedTitleRendition returnedTitleRendition;
        if (json != null) {
            final String audioQuality = json.optString(AUDIO_QUALITY_KEY);
            final String contentId = json.optString(CONTENT_ID_KEY);
            final String videoQuality = json.optString(VIDEO_QUALITY_KEY);
            final String videoMaterialType = json.optString(VIDEO_MATERIAL_TYPE_KEY);
            final String titleId = json.optString(TITLE_ID_KEY);
            final ImmutableList<AuditPing> auditPingList = parseAuditPings(json);
            // optJSONObject returns null when timeShift is absent or not an object. The time-shift
            // parser then builds the policy from the flags it already holds instead of from this
            // response.
            final JSONObject timeShiftPolicyJSON = json.optJSONObject(TIME_SHIFT_POLICY_KEY);
            final TimeShiftPolicy timeShiftPolicy = mTimeShiftPolicyParser.parse(timeShiftPolicyJSON);
            returnedTitleRendition = new ReturnedTitleRendition(audioQuality, contentId, videoQuality, videoMaterialType,
                    titleId, auditPingList, timeShiftPolicy);
        } else {
            DLog.warnf("ReturnedTitleRendition is absent in PRS response");
            // The rendition is still built, so parse never returns null; callers must handle null
            // fields in this case.
            returnedTitleRendition = new ReturnedTitleRendition(null, null, null, null, null, null, null);
        }

        return returnedTitleRendition;
    }
}
