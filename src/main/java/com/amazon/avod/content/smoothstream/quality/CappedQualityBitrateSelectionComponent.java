package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Bitrate selection component that imposes a cap on the maximum quality that can be selected based on
 * resolution and/or actual bitrate.
 *
 * The quality cap is determined by searching through the list of available quality levels for the highest
 * quality level that is under the max bitrate cap for the imposed media quality and does not exceed the
 * session's resolution cap.
 *
 * For LIVE_CACHE sessions, the configured pre player bind quality cap is used when the session state asks for it.
 */
public class CappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private ContentSessionContext mContext;
    /**
     * Read once in initialize. Config changes after that take effect only after initialize is
     * called again.
     */
    private MediaQuality mLiveCacheQualityCapPrePlayerBind;
    private final MediaQualityConfig mConfig;

    public CappedQualityBitrateSelectionComponent(@Nonnull final MediaQualityConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
        
        mLiveCacheQualityCapPrePlayerBind = mConfig.getLiveCacheQualityCapPrePlayerBind();
    }

    /**
     * Non-video streams pass through unchanged. Video selection needs initialize to have run
     * first, because mContext is read here.
     */
    @Override
    public QualityLevel selectQuality(
            final StreamingBitrateSelectionState state, final QualityLevel selectedQuality) {
        
        if (state.getStream().isVideo()) {
            final ContentSessionState sessionState = mContext.getState();
    
            // The pre player bind cap applies only to LIVE_CACHE sessions whose state asks for it.
            // All other cases use the session's current media quality.
            final MediaQuality imposedQuality = 
                (mContext.getSessionType() == ContentSessionType.LIVE_CACHE) && sessionState.shouldUseLiveCacheQualityCap()
                ? mLiveCacheQualityCapPrePlayerBind
                : sessionState.getMediaQuality();
            
            final VideoResolution.ResolutionBand resolutionCap = sessionState.getMaxResolution();
    
            final String fourCC = selectedQuality.getFourCC();
            // The bitrate cap is looked up with the context's max resolution and the selected
            // level's fourCC. The resolution filter below uses the session state's max resolution
            // instead.
            final int maxBitrate = mConfig.getVideoStreamingBitrateCap(imposedQuality, mContext.getMaxResolution(), fourCC);
    
            // Fallback when no level passes both caps: the first sorted level, the lowest if
            // sorted upward as the loop comment says. This throws if the stream has no levels at
            // this head.
            final QualityLevel qualityLevelToLookForCap = state.getStream().getSortedQualityLevels(sessionState.getConsumptionHead(state.getStream().getIndex()))[0]; 
    
            QualityLevel cappedQuality = qualityLevelToLookForCap;
            for (final QualityLevel level : state.getStream().getSortedQualityLevels(sessionState.getConsumptionHead(state.getStream().getIndex()))) {
                // Assumes every level of a video stream is a VideoQualityLevel.
                final VideoQualityLevel candidate = (VideoQualityLevel) level;
                final boolean isUnderBitrateCap = candidate.getBitrate() <= maxBitrate;
                // An unknown resolution cap does not restrict any candidate
                final boolean isUnderResolutionCap = resolutionCap == VideoResolution.ResolutionBand.UNKNOWN ? true
                        : resolutionCap.doesNotExceed(candidate.getMaxWidth(), candidate.getMaxHeight());
    
                if (isUnderBitrateCap && isUnderResolutionCap) {
                    // Do not break here, continue to update and step upward through the sorted levels
                    cappedQuality = candidate;
                }
            }
    
            // The cap only ever lowers quality. Example: selected 3000000, capped 1500000 gives
            // 1500000. Selected 1000000 is kept as it is.
            if (selectedQuality.getBitrate() > cappedQuality.getBitrate()) {
                DLog.devf("CAPPED QUALITY! heuristic: %s, capped: %s, maxBitrate %s, resolution %s", selectedQuality, 
                        cappedQuality, maxBitrate, resolutionCap);
                
                return cappedQuality;
            }
        }

        return selectedQuality;
    }
}
