package com.amazon.avod.media.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.EventDispatchingLicenseAcquisitionEventReporter;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The purpose of DrmLicenseAcquirer is for instrumentation of the license acquisition process when passing through to
 * DrmSystem
 *
 */
public class DrmLicenseAcquirer {
    /**
     * The DrmSystem object to be used for license acquisition
     */
    private final BaseDrmSystem mDrmSystem;

    /**
     * Factory object for instantiating LicenseAcquisitionEventReporter because it depends upon an EventDispatcher that isn't
     * available during construction
     */
    private final EventDispatchingLicenseAcquisitionEventReporter.Factory mReporterFactory;

    /**
     * Constructor for the DrmLicenseAcquirer
     * @param drmSystem the DrmSystem object this instance delegates to
     */
    public DrmLicenseAcquirer(@Nonnull final BaseDrmSystem drmSystem) {
        // The default factory is used because each call builds its reporter from the session's own
        // EventDispatcher, which is only known when getLicense runs.
        this(drmSystem, EventDispatchingLicenseAcquisitionEventReporter.FACTORY);
    }

    /**
     * Constructor for the DrmLicenseAcquirer
     * @param drmSystem the DrmSystem object this instance delegates to
     * @param reporterFactory the Factory object used for instantiating the LicenseAcquisitionEventReporter (needed
     *                        because it depends upon an EventDispatcher object that isn't available at construction)
     */
    @VisibleForTesting
    DrmLicenseAcquirer(@Nonnull final BaseDrmSystem drmSystem,
                       @Nonnull final EventDispatchingLicenseAcquisitionEventReporter.Factory reporterFactory) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mReporterFactory = Preconditions.checkNotNull(reporterFactory, "reporterFactory");
    }

    /**
     * The main implementation for processing license acquisitions for both offline and streaming modes
     * @param titleId The unique ID for the piece of content being played
     * @param consumptionType The operational mode we are in: offline or streaming
     * @param contentType the type of the content
     * @param initData the data needed to request a license
     * @param sessionId the session id for the license request
     * @param drmScheme DrmScheme to use for license request
     * @param rendererSchemeType Renderer to use for license request
     * @param eventDispatcher the event dispatcher associated with the ContentSession
     * @param isDashContent if the content is in dash format
     * @param offlineKeySetId offlineKeySetId
     * @param progressivePlayback if a playback workflow is progressive
     * @param consumptionId the consumptionId associated
     * @param playbackToken the playback token of the content specification
     * @return the offline key id of the acquired license
     * @throws DrmLicensingException if license acquisition fails
     */
    @Nullable
    private String getLicense(final String titleId, final ConsumptionType consumptionType,
            final ContentType contentType, final String initData,
            final String sessionId,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final EventDispatcher eventDispatcher,
            final boolean isDashContent,
            @Nullable final String offlineKeySetId,
            final boolean progressivePlayback,
            @Nullable final String consumptionId,
            @Nullable final String playbackToken) throws DrmLicensingException {
        // A new reporter is made on every call so license events go to the dispatcher of the
        // session asking for the license.
        final LicenseAcquisitionEventReporter eventReporter = mReporterFactory.newEventReporter(eventDispatcher);

        // Only Download consumption is logged as a download event; Streaming, including the cache
        // sessions, is logged as playback. The title id is recorded under both ASIN and TITLE_ID.
        final QALog qaLog = QALog.newQALog(ConsumptionType.Download == consumptionType ? QALog.QAEvent.DOWNLOAD_ACQUIRE_LICENSE
                : QALog.QAEvent.PLAYBACK_ACQUIRE_LICENSE)
                .addMetric(QAMetric.ASIN, titleId)
                .addMetric(QAMetric.TITLE_ID, titleId);
        try {
            final DrmStoredRightsWithId drmStoredRightsWithId = mDrmSystem.acquireLicense(
                                                                    titleId, initData, sessionId, drmScheme, rendererSchemeType,
                                                                    consumptionType, contentType, eventReporter, isDashContent,
                                                                    offlineKeySetId, progressivePlayback, consumptionId, playbackToken);

            DrmStoredRights drmStoredRights = drmStoredRightsWithId.getDrmStoredRights();
            // Stored rights can be absent from the result, so the expiration metric is added only
            // when they exist.
            if (drmStoredRights != null) {
                qaLog.addMetric(QAMetric.EXPIRATION, drmStoredRights.getExpiryTimeInSeconds());
            }
            qaLog.addMetric(QAMetric.SUCCESS, true)
                .send();

            return drmStoredRightsWithId.getOfflineKeyId();
        } catch (DrmLicensingException exception) {
            // The failure metric is sent before rethrowing, so each DrmLicensingException is
            // logged exactly once. Unchecked exceptions skip this catch and send no QA log at all.
            qaLog.addMetric(QAMetric.SUCCESS, false)
                 .send();
            throw exception;
        }
    }

    /**
     * Do the required licensing for the given sessionType
     * @param contentSession The current content session
     * @param drmScheme Specific DRM system
     * @param sessionId the DRM sessionId associated with the license request.
     * @param rendererSchemeType the renderer to use
     * @param offlineKeySetId The offlineKeyId to be used to renew existing rights
     * @return String offlineKeyId needed to persist drmsession data for future use
     * @throws MediaException if license acquisition fails.
     */
    @Nullable
    public String doLicensing(final ContentSession contentSession,
            final String sessionId,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable String offlineKeySetId) throws MediaException {
        // Clear content needs no license, so null is returned whatever key set id the caller
        // passed in.
        if (!contentSession.isEncryptedContent()) {
            offlineKeySetId = null;
        } else {
            // This starts from the caller's key set id, so a cache session that skips licensing or
            // fails it returns that id unchanged.
            String offlineKeyId = offlineKeySetId;
            final ContentSessionContext contentSessionContext = contentSession.getContext();
            final String titleId = contentSessionContext.getContent().getTitleId();
            final String initData = contentSession.getEncodedEncryptionHeader();
            final ContentManagementEventBus eventDispatcher = contentSession.getEventDispatcher();
            final ContentType contentType = contentSessionContext.getSpecification().getContentType();
            final String playbackToken = contentSessionContext.getSpecification().getPlaybackToken();
            final boolean isDashContent = ContentUrl.isDashUrl(contentSessionContext.getContentUrl());
            final String consumptionId = contentSession.getConsumptionId();

            switch (contentSessionContext.getSessionType()) {
                case DOWNLOAD:
                    // A download takes a Download license with progressivePlayback false.
                    offlineKeyId = getLicense(titleId, ConsumptionType.Download, contentType,
                                         initData, sessionId, drmScheme, rendererSchemeType, eventDispatcher, isDashContent,
                                         offlineKeyId, false, consumptionId, playbackToken);
                    break;
                case PROGRESSIVE_PLAYBACK:
                    // Progressive playback also takes a Download license, but with
                    // progressivePlayback true.
                    offlineKeyId = getLicense(titleId, ConsumptionType.Download, contentType,
                                         initData, sessionId, drmScheme, rendererSchemeType, eventDispatcher, isDashContent,
                                         offlineKeyId, true, consumptionId, playbackToken);
                    break;
                case CONTENT_CACHE:
                case LIVE_CACHE:
                    /*
                     * Licensing for caching is best-effort: it is skipped while licensing is disabled and
                     * licensing failures are swallowed.
                     */
                    if (!mDrmSystem.isLicensingEnabled(drmScheme, rendererSchemeType)) {
                        DLog.logf("Skipping license acquisition for content precache of %s, because BaseDrmSystem"
                                      + " is currently locked for ongoing playback", titleId);
                        break;
                    }

                    // Any DrmLicensingException is logged and dropped here, so a cache session
                    // never fails because of licensing.
                    try {
                        offlineKeyId = getLicense(titleId, ConsumptionType.Streaming, contentType,
                                     initData, sessionId, drmScheme, rendererSchemeType, eventDispatcher, isDashContent,
                                     offlineKeyId, false, consumptionId, playbackToken);
                    } catch (DrmLicensingException e) {
                        DLog.logf("Swallowing licensing exception %s during content precache of %s",
                                  e, titleId);
                    }
                    break;
                case STREAMING:
                    // Streaming takes a Streaming license with progressivePlayback true, unlike
                    // the cache sessions, which pass false.
                    offlineKeyId = getLicense(titleId, ConsumptionType.Streaming, contentType,
                                         initData, sessionId, drmScheme, rendererSchemeType, eventDispatcher, isDashContent,
                                         offlineKeyId, true, consumptionId, playbackToken);
                    break;
                default:
                    // This is unchecked and is not a MediaException, so callers that catch only
                    // MediaException will not see it.
                    throw new IllegalArgumentException("Unrecognized sessionType");
            }
            return offlineKeyId;
        }
        return offlineKeySetId;
    }

}
