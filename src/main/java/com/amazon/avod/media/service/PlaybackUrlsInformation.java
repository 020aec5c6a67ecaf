/*
 * Collects the per-title and per-device options for a playback resources request and exposes them
 * through the AdditionalParams interface as query-string and post-body maps. The constructors copy
 * four device-info flags from PlaybackResourceConfig once and build the post-body map at once, so
 * both stay fixed for the object's lifetime. getQueryStringParams builds a fresh map on every call
 * by asking PlaybackSupportEvaluator and AVODServiceConfig about the device and the chosen
 * renderer scheme. addRequestOverrides is the step in that build that adds DASH/CENC streaming
 * overrides, or reports an inconsistent server config through the optional event reporter.
 */
package com.amazon.avod.media.service;

import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackUrlsInformation implements AdditionalParams
{
    /**
     * These four flags are copied from PlaybackResourceConfig in the constructor, so a later
     * change to that config does not affect an existing instance.
     */
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final QoSConfig mQoSConfig;
    private final String mTitleId;
    private final Optional<String> mAudioTrackId;
    private final ConsumptionType mConsumptionType;
    private final ContentType mContentType;
    private final Optional<String> mUserWatchSessionId;
    private final Optional<String> mVersion;
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final boolean mForceDash;
    private final PlaybackSupportEvaluator mPlaybackSupportEvaluator;
    private final RendererSchemeType mRendererSchemeType;
    /**
     * Joins lists into one comma-separated query value and writes null elements as empty strings,
     * so ["a", null, "b"] becomes "a,,b" and an empty list becomes "".
     */
    private final Joiner mJoiner = Joiner.on(",").useForNull("");
    private final AVODServiceConfig mAVODServiceConfig;
   
    @Nullable
    private final String mTerminatorId;
    @Nullable
    private final String mPlaybackToken;

    /**
     * Assigned only in the constructor, from buildPostBodyParams, and holds an immutable map.
     */
    @Nonnull
    private Map<String, String> mPostBodyParamsMap;
    
    @VisibleForTesting
    PlaybackUrlsInformation(final @Nonnull AVODServiceConfig avodServiceConfig,
                            final @Nonnull PlaybackResourceConfig playbackResourceConfig,
                            final @Nonnull QoSConfig qoSConfig,
                            final @Nonnull String titleId,
                            final @Nonnull Optional<String> audioTrackId,
                            final @Nonnull ConsumptionType consumptionType,
                            final @Nonnull ContentType contentType,
                            final @Nonnull Optional<String> userWatchSessionId,
                            final @Nonnull Optional<String> version,
                            final @Nullable PlaybackEventReporter playbackEventReporter,
                            final boolean forceDash,
                            final @Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
                            final @Nullable RendererSchemeType rendererSchemeType,
                            final @Nullable String playbackToken,
                            final @Nullable String terminatorId)
    {
        mAVODServiceConfig = Preconditions.checkNotNull(avodServiceConfig, "avodServiceConfig");
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");
        mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();
        mQoSConfig = Preconditions.checkNotNull(qoSConfig, "qoSConfig");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mAudioTrackId = Preconditions.checkNotNull(audioTrackId, "audioTrackId");
        mConsumptionType = Preconditions.checkNotNull(consumptionType, "consumptionType");
        mContentType = Preconditions.checkNotNull(contentType, "contentType");
        mUserWatchSessionId = Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId");
        mVersion = Preconditions.checkNotNull(version, "version");
        mPlaybackEventReporter = playbackEventReporter;
        mForceDash = forceDash;
        mPlaybackSupportEvaluator = Preconditions.checkNotNull(playbackSupportEvaluator, "playbackSupportEvaluator");
        mRendererSchemeType = rendererSchemeType;
        mTerminatorId = terminatorId;
        mPlaybackToken = playbackToken;
        // Must run last, because buildPostBodyParams reads mPlaybackToken and mTerminatorId
        // through hasPlaybackToken and hasTerminatorId.
        mPostBodyParamsMap = buildPostBodyParams();
    }
    
    /**
     * Uses the shared config singletons and passes no token or terminator id, so the post-body map
     * is empty and hasPostBodyParams returns false.
     */
    public PlaybackUrlsInformation(final @Nonnull String titleId,
                            final @Nonnull Optional<String> audioTrackId,
                            final @Nonnull ConsumptionType consumptionType,
                            final @Nonnull ContentType contentType,
                            final @Nonnull Optional<String> userWatchSessionId,
                            final @Nonnull Optional<String> version,
                            final @Nullable PlaybackEventReporter playbackEventReporter,
                            final boolean forceDash,
                            final @Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
                            final @Nullable RendererSchemeType rendererSchemeType) {
        this(AVODServiceConfig.getInstance(),
                PlaybackResourceConfig.getInstance(),
                QoSConfig.INSTANCE,
                titleId,
                audioTrackId,
                consumptionType,
                contentType,
                userWatchSessionId,
                version,
                playbackEventReporter,
                forceDash,
                playbackSupportEvaluator,
                rendererSchemeType,
                null,
                null);
    }

    /**
     * Same as the constructor above, but passes the playback token and terminator id through, so
     * the post body can carry the token.
     */
    public PlaybackUrlsInformation(final @Nonnull String titleId,
                            final @Nonnull Optional<String> audioTrackId,
                            final @Nonnull ConsumptionType consumptionType,
                            final @Nonnull ContentType contentType,
                            final @Nonnull Optional<String> userWatchSessionId,
                            final @Nonnull Optional<String> version,
                            final @Nullable PlaybackEventReporter playbackEventReporter,
                            final boolean forceDash,
                            final @Nonnull PlaybackSupportEvaluator playbackSupportEvaluator,
                            final @Nullable RendererSchemeType rendererSchemeType,
                            final @Nullable String playbackToken,
                            final @Nullable String terminatorId) {
    this(AVODServiceConfig.getInstance(),
            PlaybackResourceConfig.getInstance(),
            QoSConfig.INSTANCE,
            titleId,
            audioTrackId,
            consumptionType,
            contentType,
            userWatchSessionId,
            version,
            playbackEventReporter,
            forceDash,
            playbackSupportEvaluator,
            rendererSchemeType,
            playbackToken,
            terminatorId);
    }
    
    @Nonnull
    private Map<String, String> buildPostBodyParams() {
        final ImmutableMap.Builder<String,String> postBodyParamsBuilder = ImmutableMap.builder();
        // The token is sent only when a terminator id is also present; a token with a null or
        // empty terminator id gives an empty map. The terminator id itself is not put into the
        // body.
        if (hasPlaybackToken() && hasTerminatorId()) {
            postBodyParamsBuilder.put("playbackToken", mPlaybackToken);
        }
        return postBodyParamsBuilder.build();
    }
    
    /*
     * Requests DASH/CENC content when DASH is forced or the DASH override is enabled. Unless DASH is forced
     * or the content is live, an empty bitrate adaptation list is reported as a bad server config instead.
     */
    @VisibleForTesting
    void addRequestOverrides(@Nonnull final Map<String, String> requestParams) {
        if (mForceDash || mAVODServiceConfig.isDashOverrideEnabled(mContentType, mConsumptionType)) {
            final List<String> bitrateAdaptations =
                    mPlaybackSupportEvaluator.getDeviceBitrateAdaptationsOverride(mRendererSchemeType);
            //only fail if we're not forcing DASH
            if (mForceDash || ContentType.isLive(mContentType) || !bitrateAdaptations.isEmpty()) {
                // Reached when DASH is forced, the content is live, or the device reports
                // adaptations. For example, live content with an empty adaptation list gets the
                // DASH and CENC keys but no bitrate key.
                requestParams.put("deviceStreamingTechnologyOverride", "DASH");
                requestParams.put("deviceDrmOverride", "CENC");

                if (!bitrateAdaptations.isEmpty()) {
                    requestParams.put("deviceBitrateAdaptationsOverride", mJoiner.join(bitrateAdaptations));
                }
            } else {
                // Reached only when DASH is not forced, the content is not live and the adaptation
                // list is empty. No streaming override keys are added, and the QoS reporting
                // config version goes into the error detail.
                final String errorMessage = String.format("ConfigVersion: %s.", mQoSConfig.getReportingConfigVersion());
                DLog.logf("Looks like we have some bad server configs - %s",
                        "Requesting DASH without specifying a bitrate adaptation.");
                // The reporter is optional; without it the problem is only logged.
                if (mPlaybackEventReporter != null) {
                    mPlaybackEventReporter.reportError("BadStreamingOverrides", "Requesting DASH without specifying a bitrate adaptation.", errorMessage, mTitleId, false);
                }
            }
        }
    }
    
    @Override
    public String getPlaybackToken() {
        // May be null; hasPlaybackToken treats null and empty alike.
        return mPlaybackToken;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        return mPostBodyParamsMap;
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        // A new HashMap is built on each call, so callers may change the result without affecting
        // later calls.
        final Map<String, String> requestParams = new HashMap<>();

        // Each later check overwrites the same key, so the highest supported level wins. A device
        // supporting both HD and UHD ends with the UHD value, and one supporting neither keeps SD.
        requestParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.SD.toString());
        if (mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
            requestParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.HD.toString());
        }
        if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)) {
            requestParams.put("deviceVideoQualityOverride", PlaybackResourceServiceConstants.VideoQuality.UHD.toString());
        }

        if (mAVODServiceConfig.isVideoFrameRateOverrideEnabled()) {
            // Only request high frame rates when at least HD, UHD or HDR is supported
            if (mPlaybackSupportEvaluator.isUhdSupported(mRendererSchemeType)
                    || mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType)
                    || mPlaybackSupportEvaluator.isHdSupported(mRendererSchemeType)) {
                requestParams.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
            }
        }

        ImmutableList<PlaybackResourceServiceConstants.HdrFormat> hdrFormatList;
        // Without HDR support the single None format is sent, so the HDR key is always present.
        if (mPlaybackSupportEvaluator.isHdrSupported(mRendererSchemeType)) {
            hdrFormatList = mPlaybackSupportEvaluator.getSupportedHdrFormats(mRendererSchemeType);
        } else {
            hdrFormatList = ImmutableList.of(PlaybackResourceServiceConstants.HdrFormat.None);
        }

        DLog.devf("HdrMode: supported hdr modes %s", mJoiner.join(hdrFormatList));
        requestParams.put("deviceHdrFormatsOverride", mJoiner.join(hdrFormatList));
 
        // The evaluator's codec list is joined with commas; an empty list is sent as an empty
        // value.
        final List<String> codecList = mPlaybackSupportEvaluator.getDeviceVideoCodecOverride(mRendererSchemeType);

        requestParams.put("deviceVideoCodecOverride", mJoiner.join(codecList));

        requestParams.put("liveManifestType", mAVODServiceConfig.getLiveManifestCapabilities());

        // Runs after the quality, HDR and codec keys are set. It only adds the streaming, DRM and
        // bitrate adaptation keys, so it does not overwrite them.
        addRequestOverrides(requestParams);

        if (mAudioTrackId.isPresent()) {
            requestParams.put("audioTrackId", mAudioTrackId.get());
        }

        if (mUserWatchSessionId.isPresent()) {
            requestParams.put("userWatchSessionId", mUserWatchSessionId.get());
        }

        if (mVersion.isPresent()) {
            requestParams.put("version", mVersion.get());
        }

        // Sent on every request. The DRM key scheme is added only when the evaluator supports
        // multi-key decryption for this renderer and content type.
        requestParams.put("languageFeature", "MLFv2");
        if (mPlaybackSupportEvaluator.isMultiKeyDecryptionSupported(mRendererSchemeType, mContentType)) {
            requestParams.put("supportedDRMKeyScheme", "DUAL_KEY");
        }

        // The device details come from android.os.Build. The chipset uses BOARD and the OS version
        // uses the full build FINGERPRINT, each only when its config flag was set at construction.
        if (mShouldAppendManufacturerInfo) {
            requestParams.put("manufacturer", Build.MANUFACTURER);
        }
        if (mShouldAppendModelInfo) {
            requestParams.put("deviceModel", Build.MODEL);
        }
        if (mShouldAppendChipsetInfo) {
            requestParams.put("deviceChipset", Build.BOARD);
        }
        if (mShouldAppendOSVersionInfo) {
            requestParams.put("operatingSystemVersion", Build.FINGERPRINT);
        }
        return requestParams;
    }

    @Override
    public String getTerminatorId() {
        return mTerminatorId;
    }

    @Override
    public boolean hasPlaybackToken() {
        return !Strings.isNullOrEmpty(mPlaybackToken);
    }

    @Override
    public boolean hasPostBodyParams() {
        return !mPostBodyParamsMap.isEmpty();
    }

    @Override
    public boolean hasQueryStringParams() {
        // Always true, because getQueryStringParams always adds at least the quality, HDR, codec,
        // live manifest and language keys.
        return true;
    }

    @Override
    public boolean hasTerminatorId() {
        // Null and empty terminator ids are treated alike.
        return !Strings.isNullOrEmpty(mTerminatorId);
    }
}
