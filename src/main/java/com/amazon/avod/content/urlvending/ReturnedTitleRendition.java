/*
 * Holds one title rendition read from JSON by Jackson. The annotated constructor maps the listed
 * properties and ignores any other JSON properties. The five string fields never hold null because
 * missing values are stored as empty strings. The audit pings and the time-shift policy stay null
 * when absent, so callers must check those two getters.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReturnedTitleRendition {
    private final String mAudioQuality;
    private final String mContentId;
    private final String mVideoQuality;
    private final String mVideoMaterialType;
    private final String mTitleId;
    private final List<AuditPing> mAuditPings;
    private final TimeShiftPolicy mTimeShiftPolicy;

    @JsonCreator
    public ReturnedTitleRendition(
            @Nullable @JsonProperty("audioQuality") final String audioQuality,
            @Nullable @JsonProperty("contentId") final String contentId,
            @Nullable @JsonProperty("videoQuality") final String videoQuality,
            @Nullable @JsonProperty("videoMaterialType") final String videoMaterialType,
            @Nullable @JsonProperty("titleId") final String titleId,
            @Nullable @JsonProperty("auditPings") final List<AuditPing> auditPings,
            @Nullable @JsonProperty("timeShiftPolicy") final TimeShiftPolicy timeShiftPolicy){

        // Strings.nullToEmpty turns a missing or null property into "" here, which is what lets
        // each string getter carry @Nonnull.
        mAudioQuality = Strings.nullToEmpty(audioQuality);
        mContentId = Strings.nullToEmpty(contentId);
        mVideoQuality = Strings.nullToEmpty(videoQuality);
        mVideoMaterialType = Strings.nullToEmpty(videoMaterialType);
        mTitleId = Strings.nullToEmpty(titleId);

        // The list reference is stored as passed in. A copy is made only when getAuditPings is
        // called.
        mAuditPings = auditPings;
        mTimeShiftPolicy = timeShiftPolicy;

    }

    @Nonnull
    public String getAudioQuality() {
        return mAudioQuality;
    }

    @Nullable
    public ImmutableList<AuditPing> getAuditPings() {
        // Each call builds a new ImmutableList, so callers cannot change the stored list through
        // the result. ImmutableList.copyOf throws NullPointerException if any element is null. If
        // no list was given, the result is null rather than an empty list.
        return mAuditPings != null ? ImmutableList.copyOf(mAuditPings) : null;
    }

    @Nonnull
    public String getContentId() {
        return mContentId;
    }

    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() {
        return mTimeShiftPolicy;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public String getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nonnull
    public String getVideoQuality() {
        return mVideoQuality;
    }

    @Override
    public String toString() {
        // Audit pings are printed through getAuditPings, which copies the list on each call. The
        // time-shift policy is printed through its own toString, or as null when absent.
        return MoreObjects.toStringHelper(this)
                .add("audioQuality", mAudioQuality)
                .add("contentId", mContentId)
                .add("videoQuality", mVideoQuality)
                .add("videoMaterialType", mVideoMaterialType)
                .add("titleId", mTitleId)
                .add("auditPings", getAuditPings())
                .add("timeShiftPolicy", getTimeShiftPolicy() != null ? getTimeShiftPolicy().toString() : null)
                .toString();
    }
}
