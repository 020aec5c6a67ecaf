/*
 * Bundles what a URL vending call returns for one title: a non-empty list of content URLs, audio
 * track metadata, an optional encode ID, playback setting overrides, an optional failover manager
 * and an optional returned title rendition. The public constructor takes the shared
 * TimeShiftPolicyConfig instance, and the package-private one lets tests inject their own. The
 * three time shift checks each follow the same two-step rule: config override keys must open the
 * control, and then the rendition's time shift policy, if present, wins over the config's default.
 * hasTimeShiftPolicyChanged combines those three checks.
 */
package com.amazon.avod.content.urlvending;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates Video/Audio urls.
 */
public class AudioVideoUrls {
    /**
     * Never empty; the constructor rejects an empty list.
     */
    @Nonnull
    private final ImmutableList<ContentUrl> mContentUrls;

    @Nonnull
    private final ImmutableList<AudioTrackMetadata> mAudioTrackMetadataList;

    @Nullable
    private final String mEncodeId;

    /**
     * Kept as the same reference the caller passed, so later changes to that map show through the
     * getter.
     */
    @Nonnull
    private final Map<String, String> mPlaybackSettingsOverride;

    @Nullable
    private final FailoverManager mFailoverManager;

    @Nullable
    private final ReturnedTitleRendition mReturnedTitleRendition;

    /**
     * Holds the override keys that gate each time shift control and the fallback values used when
     * the rendition has no policy.
     */
    private final TimeShiftPolicyConfig mTimeShiftPolicyConfig;

    /**
     * Constructor that stores the content URLs along with other audio/video related fields.
     *
     * @param contentUrls List of content URLs. Cannot be empty.
     * @param audioTrackMetadataList List of audioTrackMetadata for the content.
     * @param encodeId Encode id of the content.
     * @param playbackSettingsOverride Playback setting overrides.
     * @param failoverManager Failover manager for the content.
     * @param returnedTitleRendition Rendition for the given title.
     */
    public AudioVideoUrls(@Nonnull final ImmutableList<ContentUrl> contentUrls,
                          @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
                          @Nullable final String encodeId,
                          @Nonnull final Map<String, String> playbackSettingsOverride,
                          @Nullable final FailoverManager failoverManager,
                          @Nullable final ReturnedTitleRendition returnedTitleRendition) {
        // Delegates with the global config instance so production callers need not supply one.
        this(contentUrls, audioTrackMetadataList, encodeId, playbackSettingsOverride, failoverManager,
                returnedTitleRendition, TimeShiftPolicyConfig.getInstance());
    }

    /**
     * Constructor for injecting the time shift policy config.
     */
    @VisibleForTesting
    AudioVideoUrls(@Nonnull final ImmutableList<ContentUrl> contentUrls,
                   @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList,
                   @Nullable final String encodeId,
                   @Nonnull final Map<String, String> playbackSettingsOverride,
                   @Nullable final FailoverManager failoverManager,
                   @Nullable final ReturnedTitleRendition returnedTitleRendition,
                   @Nonnull final TimeShiftPolicyConfig timeShiftPolicyConfig) {
        mContentUrls = Preconditions.checkNotNull(contentUrls, "ContentUrls cannot be null.");
        // Uses checkState, so an empty list fails with IllegalStateException rather than
        // IllegalArgumentException.
        Preconditions.checkState(!contentUrls.isEmpty(), "ContentUrls cannot be empty.");
        mAudioTrackMetadataList = Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");
        mEncodeId = encodeId;
        mPlaybackSettingsOverride = Preconditions.checkNotNull(playbackSettingsOverride, "playbackSettingsOverride");
        mFailoverManager = failoverManager;
        mReturnedTitleRendition = returnedTitleRendition;
        mTimeShiftPolicyConfig = Preconditions.checkNotNull(timeShiftPolicyConfig, "timeShiftPolicyConfig");
    }

    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        return mAudioTrackMetadataList;
    }

    /**
     * Gets audit ping url for a given ad agency.
     * @param adAgencyName Ad agency name for which audit ping url needs to fetched
     * @return ad agency vendor audit ping url
     */
    @Nullable
    public String getAuditPingUrl(@Nonnull final String adAgencyName) {
        Preconditions.checkNotNull(adAgencyName, "adAgencyName");

        // Returns null when there is no rendition, it has no audit pings, or no ping's agency
        // matches. Matching ignores case and the first match wins, e.g. "ABC" matches a ping whose
        // agency is "abc".
        if (mReturnedTitleRendition != null) {
            final ImmutableList<AuditPing> listAuditPing = mReturnedTitleRendition.getAuditPings();
            if (listAuditPing != null) {
                for (final AuditPing auditPing : listAuditPing) {
                    if (adAgencyName.equalsIgnoreCase(auditPing.getAdReportingAgency())) {
                        return auditPing.getUrl();
                    }
                }
            }
        }
        return null;
    }

    /**
     * AudioVideoUrls for the asset.
     */
    @Nonnull
    public ImmutableList<ContentUrl> getContentUrls() {
        return mContentUrls;
    }

    /**
     * Encode id for the asset.
     */
    @Nullable
    public String getEncodeId() {
        return mEncodeId;
    }

    /** @return the FailOverManager for the delivery of this asset. */
    @Nullable
    public FailoverManager getFailoverManager() {
        return mFailoverManager;
    }

    @Nonnull
    public Map<String, String> getPlaybackSettingsOverride() {
        return mPlaybackSettingsOverride;
    }

    @Nullable
    public ReturnedTitleRendition getReturnedTitleRendition() {
        return mReturnedTitleRendition;
    }

    /**
     * Returns true if the rendition has a time shift policy and any of the time shift capabilities are disabled. False otherwise
     */
    public boolean hasTimeShiftPolicyChanged() {
        // Only true when the rendition carries a time shift policy. For example, a policy with
        // seek forward disabled gives true. If the override keys are off, every control reads as
        // disabled, so any rendition policy makes this true. Without a rendition policy it is
        // false even when config defaults disable controls.
        return (mReturnedTitleRendition != null && mReturnedTitleRendition.getTimeShiftPolicy() != null)
                && (!isPlayPauseControlEnabled() || !isSeekBackwardEnabled() || !isSeekForwardEnabled());
    }

    public boolean isPlayPauseControlEnabled() {
        // Both the general player control override key and the play/pause key must be on. If
        // either is off, play/pause reports disabled whatever the rendition or config default
        // says.
        final boolean isPlaybackControlChangeEnabled = mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() &&
                mTimeShiftPolicyConfig.isPlayPauseOverrideKeyEnabled();
        if (isPlaybackControlChangeEnabled) {
            // A rendition policy takes precedence; the config's play/pause default applies only
            // when the rendition or its policy is null.
            return mReturnedTitleRendition != null && mReturnedTitleRendition.getTimeShiftPolicy() != null ?
                    mReturnedTitleRendition.getTimeShiftPolicy().isPlayPauseControlEnabled() : mTimeShiftPolicyConfig.isPlayPauseEnabled();
        }
        return false;
    }

    public boolean isSeekBackwardEnabled() {
        // Same gating as play/pause, but with the seek backward override key.
        final boolean isSeekBackwardControlChangeEnabled = mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() &&
                mTimeShiftPolicyConfig.isSeekBackwardOverrideKeyEnabled();
        if (isSeekBackwardControlChangeEnabled) {
            // The rendition's seek backward flag wins when a policy exists; otherwise the config
            // default is used.
            return mReturnedTitleRendition != null && mReturnedTitleRendition.getTimeShiftPolicy() != null ?
                    mReturnedTitleRendition.getTimeShiftPolicy().isSeekBackwardEnabled() : mTimeShiftPolicyConfig.isSeekBackwardEnabled();
        }
        return false;
    }

    public boolean isSeekForwardEnabled() {
        // Same gating again, with the seek forward override key.
        final boolean isSeekForwardControlChangeEnabled = mTimeShiftPolicyConfig.isPlayerControlOverrideKeyEnabled() &&
                mTimeShiftPolicyConfig.isSeekForwardOverrideKeyEnabled();
        if (isSeekForwardControlChangeEnabled) {
            // The rendition's seek forward flag wins when a policy exists; otherwise the config
            // default is used.
            return mReturnedTitleRendition != null && mReturnedTitleRendition.getTimeShiftPolicy() != null ?
                    mReturnedTitleRendition.getTimeShiftPolicy().isSeekForwardEnabled() : mTimeShiftPolicyConfig.isSeekForwardEnabled();
        }
        return false;
    }


    @Override
    public String toString() {
        // The time shift config is left out of the output, so two instances that differ only in
        // config print the same.
        return MoreObjects.toStringHelper(this)
                .add("urls", mContentUrls)
                .add("encodeId", mEncodeId)
                .add("audioTrackMetadataList", mAudioTrackMetadataList)
                .add("playbackSettingsOverride", mPlaybackSettingsOverride)
                .add("failoverManager", mFailoverManager)
                .add("returnedTitleRendition", mReturnedTitleRendition)
                .toString();
    }
}
