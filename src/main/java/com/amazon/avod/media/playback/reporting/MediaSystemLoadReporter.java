package com.amazon.avod.media.playback.reporting;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.PlaybackSupportInfo;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAEvent;
import com.amazon.avod.util.QALog.QAMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that is responsible for reporting the media system load metric.
 */
public class MediaSystemLoadReporter {
    
    /**
     * Counter bumped once per failed load under this fixed name.
     */
    private static final String MEDIA_SYSTEM_LOAD_SUCCESS_COUNTER_NAME = "MediaSystem-LoadSuccess";
    /**
     * Successful loads use this name plus a suffix listing the renderer schemes, so each scheme
     * combination gets its own counter.
     */
    private static final String MEDIA_SYSTEM_LOAD_FAILURE_COUNTER_NAME = "MediaSystem-LoadFailure";
    
    // The name of the metric that this class will be reporting.
    private static final String MEDIA_SYSTEM_INITIALIZATION_METRIC_NAME = "AppLoad";
    
    // JSON object member names
    
    /** @see Build#FINGERPRINT*/
    private static final String FINGERPRINT = "fp";
    
    private static final String RESOLUTION_CHAIN = "resPath";
    
    /** @see DeviceCapability#getNumberOfCores()*/
    private static final String NUMBER_OF_CORES = "cores";
    
    /** @see DeviceCapability#getCoreFrequency()*/
    private static final String CORE_FREQUENCY = "freq";
    
    /** @see DeviceCapability#getNeonSupport()*/
    private static final String NEON_SUPPORT = "neon";
    
    /** @see DeviceCapability#getHardwareAcceleration()*/
    private static final String HARDWARE_ACCELERATED = "hwAcc";
    
    /** @see PlaybackSupportInfo#isPlaybackSupported()*/
    private static final String PLAYBACK_SUPPORTED = "supp";
    
    /** @see PlaybackSupportInfo#isPlaybackSustainable()*/
    private static final String PLAYBACK_SUSTAINABLE = "sust";
    
    /** @see DeviceCapabilityDetector#getPlaybackSupportInfo()*/
    private static final String PLAYBACK_INFO = "pbkInfo";
    
    /** @see DeviceCapabilityDetector#getHighestSustainableBitrate()*/
    private static final String HIGHEST_SUSTAINABLE_BITRATE = "maxBit";
    
    /** @see Build#HARDWARE */
    private static final String HARDWARE = "hw";
    
    /** @see DisplayMetrics#densityDpi */
    private static final String SCREEN_DPI = "dpi";
    
    /** @see Configuration#fontScale */
    private static final String FONT_MULTIPLIER = "font";
    
    private static final String CLIENT_ATTRIBUTES = "cltAttr";
    
    private static final String MEDIA_SYSTEM_INITIALIZATION_ERROR_SUBTYPE = "MediaSystemInitializationError";
    
    private static final String MEDIA_SYSTEM_INITIALIZATION_FAILED = "Failed to initialize Media System.";
    
    private final PlaybackEventReporter mEventReporter;
    private final DisplayMetrics mDisplayMetrics;
    private final Configuration mConfiguration;
    
    /**
     * @throws NullPointerException if {@code eventReporterFactory} is {@code null}.
     */
    public MediaSystemLoadReporter(@Nonnull final Context applicationContext,
                                   @Nonnull final EventReporterFactory eventReporterFactory,
                                   @Nonnull final String userAction) {
        // The factory is dereferenced here, so a null factory throws NullPointerException before
        // the delegating constructor's checks run.
        this(eventReporterFactory.newStandaloneEventReporter(userAction),                               // The PlaybackEventReporter instance to which this class will report.
             applicationContext.getResources().getConfiguration(),
             applicationContext.getResources().getDisplayMetrics());
    }
    
    /**
     * @throws NullPointerException if any argument is {@code null}.
     */
    @VisibleForTesting
    public MediaSystemLoadReporter(@Nonnull final PlaybackEventReporter eventReporter,
                                   @Nonnull final Configuration configuration,
                                   @Nonnull final DisplayMetrics displayMetrics) {
        // checkNotNull returns its argument, so each field is checked and assigned in one step.
        mEventReporter = Preconditions.checkNotNull(eventReporter);
        mConfiguration = Preconditions.checkNotNull(configuration);
        mDisplayMetrics = Preconditions.checkNotNull(displayMetrics);
    }
    
    /**
     * Report the given exception via {@code reportError} and the EventReporter.
     * 
     * @param exception The cause for the error.
     * @throws NullPointerException if {@code exception} is {@code null}.
     */
    public void reportLoadError(@Nonnull final Exception exception) {
        Preconditions.checkNotNull(exception);
        
        //TODO do we need to pass on some proper qos meta data along with reporting the error?
        mEventReporter.reportError("MediaSystemInitializationError", MEDIA_SYSTEM_INITIALIZATION_FAILED,
                                   exception.toString());
        
        // The failure counter has no per-scheme suffix, unlike the success counter in
        // reportLoadMetric.
        Profiler.incrementCounter(MEDIA_SYSTEM_LOAD_FAILURE_COUNTER_NAME);
        // The exception message is passed as the error code unchanged and may be null.
        QALog.newQALog(QAEvent.MEDIASYSTEM_INITIALIZE)
            .addMetric(QAMetric.SUCCESS, false)
            .addMetric(QAMetric.ERROR_CODE, exception.getMessage())
            .send();
    }
    
    /**
     * Report the renderer schemes to the associated PlaybackEventReporter via reportMetric.
     *
     * @throws NullPointerException if {@code rendererSchemes} is {@code null}, or contains a {@code null} entry, or if
     *                              {@code resolutionPath} is {@code null}.
     * @throws IllegalStateException if {@code rendererSchemes} size < 1.
     */
    public void reportLoadMetric(@Nonnull final ImmutableList<RendererScheme> rendererSchemes,
                                 @Nonnull final String resolutionPath,
                                 @Nullable final String clientAttributes) {
        Preconditions.checkNotNull(rendererSchemes, "rendererSchemes");
        // checkState throws IllegalStateException rather than IllegalArgumentException, as the
        // Javadoc above states.
        Preconditions.checkState(rendererSchemes.size() >= 1, "rendererSchemes must contain one or more schemes");
        Preconditions.checkNotNull(resolutionPath);
        
        // Only the first scheme's capability detector is consulted; the detectors of later schemes
        // are ignored.
        final DeviceCapabilityDetector capabilityDetector = rendererSchemes.get(0).getCapabilityDetector();
        final DeviceCapability capability = capabilityDetector.getDeviceCapability();
        // A missing capability is logged but not fatal; getNoteField writes 0 or false in place of
        // each capability value.
        if (capability == null) {
            DLog.warnf("Failed to get device capabilities.");
        }
        
        // Change the list of schemes to a semicolon-delimited list so we can include them all.
        final StringBuilder rendererSchemeBuilder = new StringBuilder();
        // List order is kept and every name ends with ';', so schemes X and Y give "X;Y;" with a
        // trailing semicolon.
        for (final RendererScheme rendererScheme : rendererSchemes) {
            rendererSchemeBuilder.append(rendererScheme.getClass().getSimpleName()).append(";");
        }
        
        // The note is built before reporting so it goes out in the same metric call.
        final String notes = getNoteField(capabilityDetector, capability, clientAttributes, resolutionPath);
        
        // The scheme list goes out as the metric's second argument; no numeric value or metadata
        // is attached.
        mEventReporter.reportMetric(MEDIA_SYSTEM_INITIALIZATION_METRIC_NAME,
                                    rendererSchemeBuilder.toString(),
                                    null, // metricValue
                                    notes,
                                    null // metadataBuilder
                );
        
        // The suffix is the scheme string as built, e.g. schemes X and Y give
        // "MediaSystem-LoadSuccess-X;Y;".
        Profiler.incrementCounter(String.format("%s-%s", MEDIA_SYSTEM_LOAD_SUCCESS_COUNTER_NAME,
                rendererSchemeBuilder.toString()));
        QALog.newQALog(QAEvent.MEDIASYSTEM_INITIALIZE)
             .addMetric(QAMetric.SUCCESS, true)
             .addMetric(QAMetric.RENDERER_SCHEME, rendererSchemeBuilder)
             .send();
    }
    
    /**
     * Creates a stringified JSON object describing the build, the device capabilities, the playback support,
     * the display and the given client attributes.
     *
     * @throws NullPointerException if {@code capabilityDetector} is {@code null}.
     * @return Stringified JSON object containing the parameter values of the build and capability.
     */
    @Nonnull
    private String getNoteField(@Nonnull final DeviceCapabilityDetector capabilityDetector, 
                                @Nullable  final DeviceCapability capability, 
                                @Nullable  final String clientAttributes, 
                                @Nonnull   final String resolutionPath) {
        // The support info is read unconditionally, unlike the capability, and is dereferenced
        // without a null check below.
        final PlaybackSupportInfo playbackSupportInfo = capabilityDetector.getPlaybackSupportInfo();
        
        // If any put throws, the keys after it are skipped and the object built so far is still
        // returned.
        JSONObject json = new JSONObject();
        try {
            json.put(FINGERPRINT, Build.FINGERPRINT);
            json.put(RESOLUTION_CHAIN, resolutionPath);
            // With a null capability these fields read 0 or false, which cannot be told apart from
            // a real zero or false.
            json.put(NUMBER_OF_CORES, (null == capability) ? 0 : capability.getNumberOfCores());
            json.put(CORE_FREQUENCY, (null == capability) ? 0 : capability.getCoreFrequency());
            json.put(NEON_SUPPORT, (null == capability) ? false : capability.getNeonSupport());
            json.put(HARDWARE_ACCELERATED, (null == capability) ? false : capability.getHardwareAcceleration());
            json.put(PLAYBACK_SUPPORTED, playbackSupportInfo.isPlaybackSupported());
            json.put(PLAYBACK_SUSTAINABLE, playbackSupportInfo.isPlaybackSustainable());
            json.put(PLAYBACK_INFO, playbackSupportInfo.name());
            // The bitrate comes from the detector, not the capability, but it is still replaced by
            // 0 when the capability is null.
            json.put(HIGHEST_SUSTAINABLE_BITRATE,
                    (null == capability) ? 0 : capabilityDetector.getHighestSustainableBitrate());
            json.put(HARDWARE, Build.HARDWARE);
            json.put(SCREEN_DPI, mDisplayMetrics.densityDpi);
            // Two decimals, e.g. 1.0 gives "1.00". String.format uses the default locale, so the
            // decimal separator may be a comma.
            json.put(FONT_MULTIPLIER, String.format("%.2f", mConfiguration.fontScale));
            // putOpt leaves the key out entirely when clientAttributes is null.
            json.putOpt(CLIENT_ATTRIBUTES, clientAttributes);
        }
        catch (final JSONException ex) {
            DLog.errorf("Failed to populate JSON object: %s", ex);
        }
        
        return json.toString();
    }
}
