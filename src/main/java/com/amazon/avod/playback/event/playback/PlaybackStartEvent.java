/*
 * Carries the details captured when playback begins: DRM asset and scheme, renderer scheme, info
 * and status flag, heuristics settings id, the audio adaptation set switch context, the stream
 * selections, an HDR flag, and an optional audio track and language. The event time and the
 * optional playback session id go to the PlaybackEvent superclass. The constructor stores
 * everything else in final fields, which are read back only through getters. Required arguments
 * are checked up front, so a consumer can rely on every @Nonnull getter returning a value.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This event indicates the playback just started.
 */
public class PlaybackStartEvent extends PlaybackEvent {

    /**
     * Optional; stays null when the caller passes none, as its getter notes.
     */
    private final String mDrmAssetId;
    private final DeviceCapability mDeviceCapability;
    /**
     * Stored as given, with no range check, and returned unchanged by getRendererStatusFlags.
     */
    private final int mRendererStatusFlag;
    private final String mRendererScheme;
    private final String mDrmScheme;
    private final String mRendererInfo;
    private final String mHeuristicsSettingsId;
    private final AudioAdaptationSetSwitchContext mAudioAdaptationSetSwitchContext;
    @Nonnull
    private final StreamSelections mStreamSelections;
    private final boolean mIsHdr;

    /**
     * Both are nullable and unchecked, so a missing audio track or language reaches consumers as
     * null.
     */
    private final String mAudioTrackId;
    private final String mLanguageCode;

    /**
     * Constructor with validation.
     *
     * @param streamSelections the selections the stream selector made during this event
     */
    public PlaybackStartEvent(@Nonnull TimeSpan eventTime,
                              @Nullable DeviceCapability deviceCapability,
                              @Nullable String drmAssetId,
                              int rendererStatusFlag,
                              @Nonnull String rendererScheme,
                              @Nonnull String drmScheme,
                              @Nonnull String rendererInfo,
                              @Nonnull String heuristicsSettingsId,
                              @Nonnull AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext,
                              @Nonnull StreamSelections streamSelections,
                              final boolean isHdr,
                              @Nullable final String playbackSessionId,
                              @Nullable final String audioTrackId,
                              @Nullable final String languageCode) {
        // The superclass handles eventTime and the nullable session id before any field here is
        // assigned.
        super(eventTime, playbackSessionId);
        mDrmAssetId = drmAssetId;
        mDeviceCapability = deviceCapability;
        mRendererStatusFlag = rendererStatusFlag;
        // checkNotNull throws NullPointerException with the argument name as its message, so a
        // null stops construction at the first failing check. The four strings, the switch context
        // and the stream selections are all required this way.
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mRendererInfo = Preconditions.checkNotNull(rendererInfo, "rendererInfo");
        mHeuristicsSettingsId = Preconditions.checkNotNull(heuristicsSettingsId, "heuristicsSettingsId");
        mAudioAdaptationSetSwitchContext = Preconditions.checkNotNull(audioAdaptationSetSwitchContext,
                "audioAdaptationSetSwitchContext");
        mStreamSelections = Preconditions.checkNotNull(streamSelections, "streamSelections");
        mIsHdr = isHdr;
        mAudioTrackId = audioTrackId;
        mLanguageCode = languageCode;
    }

    /**
     * @return this holds all info about Audio adaptation set switches at current position
     */
    @Nonnull
    public AudioAdaptationSetSwitchContext getAudioAdaptationSetSwitchContext() {
        return mAudioAdaptationSetSwitchContext;
    }

    @Nullable
    public String getAudioTrackId() {
        return mAudioTrackId;
    }

    @Nullable
    public DeviceCapability getDeviceCapability() {
        return mDeviceCapability;
    }

    /**
     * @return Drm Asset Id, can be null.
     */
    @Nullable
    public String getDrmAssetId() {
        return mDrmAssetId;
    }

    @Nonnull
    public String getDrmScheme() {
        return mDrmScheme;
    }

    @Nonnull
    public String getHeuristicsSettingsId() {
        return mHeuristicsSettingsId;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nonnull
    public String getRendererInfo() {
        return mRendererInfo;
    }

    @Nonnull
    public String getRendererScheme() {
        return mRendererScheme;
    }

    /**
     * Named in the plural, though it returns the single int passed in as rendererStatusFlag.
     */
    public int getRendererStatusFlags() {
        return mRendererStatusFlag;
    }

    @Nonnull
    public StreamSelections getStreamSelections() {
        return mStreamSelections;
    }

    public boolean isHdr() {
        return mIsHdr;
    }
}
