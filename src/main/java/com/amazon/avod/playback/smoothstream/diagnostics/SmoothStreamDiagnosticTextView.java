/*
 * Renders a semi-transparent text overlay that summarizes the current playback session whenever a
 * DiagnosticDataCollector notifies it. diagnosticDataUpdated passes the collector to
 * updateScreenDebugMessage. That method reads the session context, the selected audio and video
 * stream indexes, the last bitrates and the collector's samples. Small static and instance helpers
 * format each piece, and the nested TextBuilder joins them into one " | "-separated line. Device
 * and config details come from the DeviceResources and SmoothStreamingPlaybackConfig fixed at
 * construction, and any piece that formats to null or an empty string is left out of the text.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.widget.TextView;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SmoothStreaming-facing View component that renders diagnostic details pertaining to the
 * selected stream - for instance - current bitrates for video, current bitrates for audio, etc.
 * Designed to be relatively small in dimensionality and non-intrusive to user experience.
 */
class SmoothStreamDiagnosticTextView extends TextView implements DiagnosticUpdateListener {
    private final DeviceResources mDeviceResources;
    private final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Passed to setAlpha, so it fades the whole view, text included, and not only the background.
     */
    private static final float BACKGROUND_ALPHA = .5f;
    /**
     * Used with setTextSize(float), which Android reads as scaled pixels.
     */
    private static final float TEXTSIZE_SMALL = 11;

    /**
     * Construct a new instance of the SmoothStreamDiagnosticTextView.
     *
     * @param context the context under which this View resides.
     */
    public SmoothStreamDiagnosticTextView(final Context context) {
        // Uses the shared DeviceResources instance and the global playback config; the
        // package-private constructor below lets both be supplied directly.
        this(context, DeviceResources.getInstance(), SmoothStreamingPlaybackConfig.INSTANCE);
    }

    @VisibleForTesting
    SmoothStreamDiagnosticTextView(@Nonnull final Context context,
            @Nonnull final DeviceResources deviceResources, @Nonnull final SmoothStreamingPlaybackConfig config) {
        super(Preconditions.checkNotNull(context, "context"));
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mConfig = Preconditions.checkNotNull(config, "config");

        // Colors, alpha and size are set once here; later updates only replace the text.
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLACK);
        setAlpha(BACKGROUND_ALPHA);
        setTextSize(TEXTSIZE_SMALL);
    }

    @VisibleForTesting
    static String appendProfileName(@Nullable final String name) {
        // Returns "| name" for a non-empty name, so "TV" gives "| TV". For null or empty it
        // returns "", which TextBuilder.append drops, so no empty slot appears.
        if (!Strings.isNullOrEmpty(name)) {
            return String.format("| %s", name);
        }
        return "";
    }

    /**
     * Returns the 1-based position of targetQualityLevel among the sorted levels at this position,
     * so the third of five levels yields 3. Levels are compared by reference, so the target must
     * be the same instance the stream index holds. Returns -1 when no entry matches.
     */
    private static int findIndex(final StreamIndex streamIndex, final int position, final QualityLevel targetQualityLevel) {
        int index = -1;
        for (int i = 0; i < streamIndex.getSortedQualityLevels(position).length; i++) {
            if (targetQualityLevel == streamIndex.getSortedQualityLevels(position)[i]) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    private static String getAudioStringFormat(final QualityLevel audioQualityLevel, final StreamIndex audioStreamIndex,
                                               final int position, final int lastAudioBitrate) {
        // Prefixes the shared quality format with "A:", giving for example "A: <fourcc> 128 kbps
        // (2/3)".
        return String.format("A: %s", getQualityStringFormat(audioQualityLevel, audioStreamIndex, position, lastAudioBitrate));
    }

    private static String getBufferingStringFormat(final int bufferingCount) {
        return String.format("Buffering count: %s", bufferingCount);
    }

    @Nonnull
    private String getCdnInfo(final String displayCdn, @Nonnull final DiagnosticDataCollector dataCollector) {
        // Only the newest sample is shown: last() is the greatest element under the set's
        // ordering.
        final TreeSet<DiagnosticDataPoint> dataPoints = dataCollector.getDiagnosticDataPoints();
        final String cdnInfo;
        if (dataPoints.isEmpty()) {
            // With no samples yet, the rate and latency are shown as dashes; the leading space is
            // part of the text in both branches.
            cdnInfo = String.format(Locale.getDefault(), " %s (- Kbps, - ms)", displayCdn);
        } else {
            final DiagnosticDataPoint lastSample = dataPoints.last();
            // Both values are truncated to whole numbers, so a latency of 25,400,000 ns shows as
            // 25 ms.
            final long lastDownloadKbpsFromLastSample = (long) DataUnit.BITS.toKiloBits(lastSample.getDownloadRate());
            final long lastLatencyMsFromLastSample = TimeUnit.NANOSECONDS.toMillis(lastSample.getLatencyInNanos());
            cdnInfo = String.format(Locale.getDefault(), " %s (%s Kbps, %s ms)", displayCdn,
                    lastDownloadKbpsFromLastSample, lastLatencyMsFromLastSample);
        }
        return cdnInfo;
    }

    @Nonnull
    private String getContentRelatedInfo(@Nonnull final DiagnosticDataCollector dataCollector) {
        // For content that is not live, the text is just the content type's enum name.
        String contentRelatedInfo = mDeviceResources.getContentType().name();
        final boolean isLiveContent = ContentType.isLive(mDeviceResources.getContentType());
        if (isLiveContent) {
            // Live content adds four details: the delay behind the live head, the manifest's
            // minimum update period, the configured refresh threshold converted from milliseconds
            // to seconds, and whether multi-period manifest support for legacy live streams is on.
            contentRelatedInfo = String.format(Locale.getDefault(), "%s (DBL: %d, MinUpdPeriod: manifest %d /config %d, RefreshForLegacy: %s)",
                    mDeviceResources.getContentType().name(),
                    mDeviceResources.getDelayBehindLiveHeadInSeconds(),
                    mDeviceResources.getMinimumUpdatePeriodInSeconds(),
                    TimeSpan.fromMilliseconds(mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis()).getTotalSeconds(),
                    Boolean.toString(mConfig.getMultiPeriodManifestSupportForLegacyLiveStreamsEnabled()));
        }
        return contentRelatedInfo;
    }

    @Nonnull
    private String getDeviceCanonicalModel() {
        // Uses the android.os.Build fields, joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Nonnull
    @VisibleForTesting
    static String getHeuristicInfo(@Nonnull final ContentSessionContext sessionContext,
            @Nonnull final DeviceResources deviceResources) {
        Preconditions.checkNotNull(deviceResources, "deviceResources");
        final Heuristics heuristics = Preconditions.checkNotNull(sessionContext, "context").getHeuristics();
        // Without heuristics the Miyagi entry shows "NA".
        final String heuristicsIdSettingsId = heuristics != null ? heuristics.getSettingsId() : "NA";
        // Joined with ", " rather than " | ", so this whole block becomes a single entry in the
        // main overlay line.
        final TextBuilder sb = new TextBuilder(", ")
                .append(String.format("Heuristics: %s",
                    deviceResources.getHeuristicAlgorithm()))
                .append(String.format("Miyagi: %s", heuristicsIdSettingsId.split("--|_")[0]))
                .append(String.format("Timeout: %s", deviceResources.getTimeoutStrategy().toLowerCase()))
                .append(String.format("Review: %s", deviceResources.getReviewProgressStrategy().toLowerCase()));
        return sb.toString();
    }

    private static String getQualityStringFormat(final QualityLevel qualityLevel, final StreamIndex streamIndex,
                                                 final int position, final int lastBitrate) {
        // Bitrate is shown in kbps by integer division, so 2,499,999 becomes 2499. The pair in
        // parentheses is the level's 1-based rank from findIndex over the number of levels at this
        // position, for example "(3/5)".
        return String.format(Locale.getDefault(), "%s %d kbps (%d/%d)",
                qualityLevel.getFourCC(),
                lastBitrate / 1000,
                findIndex(streamIndex, position, qualityLevel),
                streamIndex.getSortedQualityLevels(position).length);
    }

    @Nonnull
    private static String getRendererDrmSchemeString(@Nonnull final DiagnosticDataCollector dataCollector) {
        final String rendererDrmScheme = dataCollector.getRendererScheme();
        final String drmScheme = dataCollector.getDrmScheme();
        // A null scheme prints as an empty string, so both labels always appear.
        return String.format("Renderer Scheme: %s | Drm Scheme: %s",
                             (rendererDrmScheme == null) ? "" : rendererDrmScheme,
                             (drmScheme == null) ? "" : drmScheme);
    }

    private static String getVideoStringFormat(final QualityLevel qualityLevel, final StreamIndex streamIndex,
                                               final int position, final int lastBitrate, final double framesPerSecond,
                                               @Nonnull final DeviceResources deviceResources) {
        // Width and height come from a second getQualityLevelGreaterThanEqual lookup for
        // lastBitrate at this position, not from the qualityLevel argument.
        final VideoQualityLevel videoQuality = CastUtils.castTo(
                streamIndex.getQualityLevelGreaterThanEqual(position, lastBitrate), VideoQualityLevel.class);

        // When castTo yields null, the whole video entry becomes this fixed message, so no
        // dimensions, HDR flag or frame rate are shown.
        if (videoQuality == null) {
            return "V: Invalid quality";
        }

        // Produces text such as "V: <quality> 1920x1080 SDR 23.976 fps <tunneled info>", with the
        // frame rate printed to three decimals.
        return String.format(
                Locale.getDefault(),
                "V: %s %dx%d %s %.3f fps %s",
                getQualityStringFormat(qualityLevel, streamIndex, position, lastBitrate),
                videoQuality.getMaxWidth(),
                videoQuality.getMaxHeight(),
                streamIndex.isHdr() ? "HDR" : "SDR",
                framesPerSecond,
                deviceResources.getTunneledPlaybackInfo());
    }

    private void updateScreenDebugMessage(@Nonnull final DiagnosticDataCollector dataCollector) {
        final ContentSessionContext context = dataCollector.getContext();

        // The stream type label depends only on whether the session's content URL is a DASH URL.
        final String streamType = ContentUrl.isDashUrl(context.getContentUrl()) ? "dash" : "smooth";

        final String displayCdn;
        // The CDN shown is the new CDN of the most recent recorded switch; when no switch has been
        // recorded, it is the CDN named by the session's content URL.
        if (dataCollector.getCdnSwitchedDataPoints().isEmpty()) {
            displayCdn = context.getContentUrl().getCdnName();
        } else {
            final CdnSwitchedDataPoint lastCdn = dataCollector.getCdnSwitchedDataPoints().last();
            displayCdn = lastCdn.getNewCdn();
        }

        final ContentUrlSelector contentUrlSelector = context.getContentUrlSelector();
        // With no URL selector the URL is "", which TextBuilder skips.
        final String urlString = (contentUrlSelector == null) ? "" : contentUrlSelector.getCurrentContentUrl().getUrl();

        final StreamIndex videoStreamIndex = context.getStreamSelections().getVideoStream();
        final StreamIndex audioStreamIndex = context.getStreamSelections().getAudioStream();

        final int lastVideoBitrate = dataCollector.getLastVideoBitrate();
        final int lastAudioBitrate = dataCollector.getLastAudioBitrate();

        // Each stream's consumption head is the position used to look up the quality level for the
        // last bitrate. The same heads are passed to the formatters below, so the lookup, the rank
        // and the level count all refer to one position.
        final QualityLevel videoQualityLevel = videoStreamIndex.getQualityLevelGreaterThanEqual(
                context.getState().getConsumptionHead(videoStreamIndex.getIndex()), lastVideoBitrate);
        final QualityLevel audioQualityLevel = audioStreamIndex.getQualityLevelGreaterThanEqual(
                context.getState().getConsumptionHead(audioStreamIndex.getIndex()), lastAudioBitrate);

        // Append order is the on-screen order, and every kept entry is followed by " | ",
        // including the last one.
        String text = new TextBuilder(" | ")
                .append(context.getContent())
                .append(context.getSessionType())
                .append(getCdnInfo(displayCdn, dataCollector))
                .append(streamType)
                .append(getVideoStringFormat(
                        videoQualityLevel, videoStreamIndex, context.getState().getConsumptionHead(videoStreamIndex.getIndex()),
                        lastVideoBitrate, dataCollector.getFramesPerSecond(), mDeviceResources))
                .append(getAudioStringFormat(
                        audioQualityLevel, audioStreamIndex, context.getState().getConsumptionHead(audioStreamIndex.getIndex()),
                        lastAudioBitrate))
                .append(getBufferingStringFormat(dataCollector.getBufferingCount()))
                .append(getMemoryStringFormat())
                .append(getNativeMemoryStringFormat())
                .append(getFrameDropMetrics(dataCollector))
                .append(getRendererDrmSchemeString(dataCollector))
                .append(getContentRelatedInfo(dataCollector))
                .append(getBetaStatusString())
                .append(appendProfileName(mDeviceResources.getDeviceProfileName()))
                .append(getHeuristicInfo(context, mDeviceResources))
                .append(getDeviceCanonicalModel())
                .append(urlString)
                .toString();
        setText(text);
        // invalidate requests a redraw with the new text.
        invalidate();
    }

    @Override
    public void diagnosticDataUpdated(@Nonnull final DiagnosticDataCollector dataCollector) {
        // The collector calls this for each update once the controller registers the view as a
        // listener, and the whole text is rebuilt every time.
        Preconditions.checkNotNull(dataCollector, "collector");
        updateScreenDebugMessage(dataCollector);
    }

    /** Returns a string that represents whether the app is an internal beta build. */
    public String getBetaStatusString() {
        final String betaString = "Beta Status: ";
        // Produces "Beta Status: true" or "Beta Status: false".
        return betaString.concat(String.valueOf(BetaConfig.getInstance().isInternalBeta()));
    }

    /** Returns a string representing the total number of dropped frames. */
    public String getFrameDropMetrics(final DiagnosticDataCollector dataCollector) {
        // The count is the sum of decoder drops and renderer drops.
        return String.format(Locale.getDefault(), "Frames Dropped: %d",
                dataCollector.getTotalDecoderDroppedCount() + dataCollector.getTotalRendererDroppedCount());
    }

    /** Returns the formatted JavaHeap/MaxHeap statistics as a String. */
    public String getMemoryStringFormat() {
        // Both figures arrive from DeviceResources already in megabytes and are printed with two
        // decimals.
        return String.format(Locale.getDefault(), "Java heap: %.2f MB / %.2f MB",
                mDeviceResources.getCurrentApplicationMemoryUsageInMB(),
                mDeviceResources.getApplicationMaxHeapSizeMaxHeapSizeInMB());
    }

    /** Returns formatted NativeHeapSize/NativeMaxHeapSize statistics as a String. */
    public String getNativeMemoryStringFormat() {
        // The native values arrive in bytes and are converted with DataUnit before formatting.
        return String.format(Locale.getDefault(), "Native heap: %.2f MB / %.2f MB",
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapUsedSizeInBytes()),
                DataUnit.BYTES.toMegaBytes(mDeviceResources.getNativeHeapMaxSizeInBytes()));
    }

    /**
     * Joins non-empty values with a fixed separator, and every kept value is followed by that
     * separator. For example, append("a").append(null).append("b") with " | " gives "a | b | ".
     */
    private static class TextBuilder {
        private final StringBuilder sb;
        private final String mJoiner;

        TextBuilder(@Nonnull final String joiner) {
            this.sb = new StringBuilder();
            this.mJoiner = Preconditions.checkNotNull(joiner, "joiner");
        }

        @Nonnull
        TextBuilder append(@Nullable final Object toAppend) {
            // Any object is accepted and turned into text with toString. Null and empty results
            // are skipped and add no separator.
            final String toAppendString = toAppend != null ? toAppend.toString() : null;
            if (!Strings.isNullOrEmpty(toAppendString)) {
                sb.append(toAppendString).append(mJoiner);
            }
            return this;
        }

        @Override
        @Nonnull
        public String toString() {
            return sb.toString();
        }
    }
}
