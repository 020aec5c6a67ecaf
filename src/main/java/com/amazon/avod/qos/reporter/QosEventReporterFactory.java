/*
 * Builds QoS reporters for a client session from long-lived services captured once in the
 * constructor. newQosEventReporter creates one ReporterContext and one QoSMetricEventSender, then
 * constructs and initializes every reporter of the composite with that same pair, so they share
 * session state and the sender. A playback reporter is added only for playback clients, and the
 * smooth streaming slot gets either a real reporter or a no-op one. The public
 * newSimpleQosEventReporter and newStandaloneEventReporter build stand-alone reporters, each with
 * a fresh sender, shared with no composite.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.playback.capability.BatteryInfo;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.qos.reporter.internal.PlatformMetricsEventSender;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingEventReporter;
import com.amazon.avod.qos.reporter.internal.SmoothStreamingNoOpReporter;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.util.DLog;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * This class builds composite QoS event reporters
 */
public class QosEventReporterFactory implements EventReporterFactory {
    private final QoSConfig mConfig;
    private final ExecutorService mExecutor;
    private final ExternalDevices mExternalDevices;
    private final Provider<BatteryInfo> mBatteryInfoProvider;
    private final EventManager mEventManager;
    private final MediaSystemSharedContext mContext;
    private final DeviceResources mDeviceResources;
    private final QosCommonMetricsContext mCommonMetricsContext;

    @Inject
    public QosEventReporterFactory(final MediaSystemSharedContext context,
                                   final ExternalDevices externalDevices,
                                   final BatteryInfoProvider batteryInfoProvider) {

        // The config and the singletons are captured once, so every reporter built by this factory
        // uses the same instances.
        mConfig = QoSConfig.INSTANCE;
        mContext = context;
        mExecutor = context.getExecutorService();
        mExternalDevices = externalDevices;
        mBatteryInfoProvider = batteryInfoProvider;
        mEventManager = EventManager.getInstance();
        mDeviceResources = DeviceResources.getInstance();
        // Built once and passed into every ReporterContext and standalone reporter this factory
        // creates.
        mCommonMetricsContext = new QosCommonMetricsContext(
                context.getAppContext(),
                context.getDeviceConfiguration(),
                context.getDeviceIdentity(),
                NetworkConnectionManager.getInstance(),
                SessionManager.getInstance());
    }

    /**
     * Each playback reporter gets its own PlatformMetricsEventSender, but it is initialized with
     * the caller's context, so inside a composite it shares session state with the other
     * reporters.
     */
    private PlaybackEventReporter newSimpleQosEventReporter(@Nonnull final ReporterContext context,
                                                            @Nonnull final QoSMetricEventSender metricEventSender) {
        final PlatformMetricsEventSender platformMetricsEventSender = new PlatformMetricsEventSender(mContext.getAppContext());
        final PlaybackEventReporter playbackReporter = new PlaybackEventReporter(
                mConfig,
                metricEventSender,
                platformMetricsEventSender,
                mExternalDevices,
                mBatteryInfoProvider,
                mDeviceResources,
                mContext);

        playbackReporter.initialize(context);

        return playbackReporter;
    }

    @Nonnull
    public CompositeSmoothStreamingEventReporter newQosEventReporter(@Nonnull final QosClientContext clientContext) {

        // Each call makes a new context, so every composite tracks its own session.
        final ReporterContext context = new ReporterContext(mConfig, mExecutor, mCommonMetricsContext, clientContext);

        // One sender serves all reporters in this composite.
        final QoSMetricEventSender metricEventSender = new QoSMetricEventSender(mEventManager, mConfig);

        final ContentManagementEventReporter contentEventReporter = new ContentManagementEventReporter(mConfig, metricEventSender);
        // Each reporter is initialized right after construction, before it is handed out.
        contentEventReporter.initialize(context);

        final LicenseAcquisitionEventReporter licensingEventReporter = new LicenseAcquisitionEventReporter(metricEventSender);
        licensingEventReporter.initialize(context);

        // Non-playback clients get null, which is why the composite's playback getter is nullable.
        final PlaybackEventReporter playbackEventReporter = clientContext.isPlayback()
                ? newSimpleQosEventReporter(context, metricEventSender)
                : null;

        final SmoothStreamingReporter smoothStreamingReporter;
        // Per-fragment metrics are kept for downloads only when the config enables them; otherwise
        // a no-op reporter fills the slot, so getSmoothStreamingReporter never returns null.
        if (clientContext.isPlayback() || mConfig.reportPerFragmentMetricsOnDownload()) {
            final SmoothStreamingEventReporter smoothStreamingEventReporter =
                    new SmoothStreamingEventReporter(mConfig, metricEventSender, mContext);
            smoothStreamingEventReporter.initialize(context);
            smoothStreamingReporter = smoothStreamingEventReporter;
        } else {
            smoothStreamingReporter = new SmoothStreamingNoOpReporter();
        }

        DLog.logf("Primitive Session ID: %s, User Watch Session ID: %s",
                context.getPrimitiveSessionId(),
                clientContext.getUserWatchSessionId());

        return new CompositeSmoothStreamingEventReporter(playbackEventReporter, contentEventReporter,
                licensingEventReporter, smoothStreamingReporter);
    }

    @Nonnull
    public PlaybackEventReporter newSimpleQosEventReporter(@Nonnull final QosClientContext clientContext) {
        // Creates a fresh context and sender, so this reporter shares no state with any composite.
        return newSimpleQosEventReporter(
                new ReporterContext(mConfig, mExecutor, mCommonMetricsContext, clientContext),
                new QoSMetricEventSender(mEventManager, mConfig)
        );
    }

    @Override
    public StandaloneEventReporter newStandaloneEventReporter(final String deliveryId) {
        // A new sender per call; the standalone reporter gets only the shared common metrics
        // context and the delivery ID.
        final QoSMetricEventSender metricEventSender = new QoSMetricEventSender(mEventManager, mConfig);
        return new StandaloneEventReporter(mCommonMetricsContext, deliveryId, metricEventSender);
    }
}
