/*
 * Answers license queries for downloaded content by delegating to an injected DRM system, adding
 * argument checks, logging and error translation. Both getLicenseState and refreshLicense turn a
 * DrmLicensingException into a LicenseQueryException. Its message names the content and carries
 * the exception's note. getLicenseState must run off the UI thread and maps a missing license to
 * an absent Optional. Removal and the enabled check pass straight through to the DRM system.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.internal.StandaloneEventReporter;
import com.amazon.avod.threading.ThreadUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Concrete implementation of DownloadLicenseManager which queries licenses using Playready
 */
@Singleton
public class UserDownloadPlayreadyManager implements DownloadLicenseManager {
    private final BaseDrmSystem mDrmSystem;
    private final StandaloneEventReporter mStandaloneReporter;

    @Inject
    public UserDownloadPlayreadyManager(final BaseDrmSystem drmSystem, final QosEventReporterFactory eventReporterFactory) {
        // Each instance gets a reporter named with a fresh random UUID, so reporters from
        // different instances can be told apart.
        this(drmSystem, eventReporterFactory.newStandaloneEventReporter(String.format("LicenseRefresh %s", UUID.randomUUID().toString())));
    }

    @VisibleForTesting
    UserDownloadPlayreadyManager(final BaseDrmSystem drmSystem, final StandaloneEventReporter standaloneReporter) {
        mDrmSystem = drmSystem;
        mStandaloneReporter = standaloneReporter;
    }

    @Nonnull
    @Override
    public Optional<DrmStoredRights> getLicenseState(@Nonnull final String drmAssetId) throws LicenseQueryException {
        DLog.enterf("DWNLD Querying drmAssetId %s", drmAssetId);
        // Rejects both null and empty ids with IllegalArgumentException before any DRM call.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(drmAssetId), "Bad drmAssetId argument");

        // Must run on a background thread. This check comes before the DRM call, so a UI-thread
        // caller fails without a query being made.
        ThreadUtils.throwIfCalledFromUI();

        DrmStoredRights drmStoredRights = null;
        try {
            drmStoredRights = mDrmSystem.getLicenseStatus(drmAssetId);
        } catch (final DrmLicensingException drmException) {
            final String message = String.format("GetLicenseState error for %s %s", drmAssetId, drmException.getNote());
            DLog.errorf("DWNLD %s : %s", message, drmException);
            // Callers see only LicenseQueryException. The message built above is attached, so the
            // log line and the thrown error carry the same asset id and note.
            throw drmException.toLicenseQueryException(message);
        }

        final Optional<DrmStoredRights> value;
        // A null status from the DRM system means no stored license, which is reported as absent
        // rather than as an error.
        if (null != drmStoredRights) {
            DLog.logf("DWNLD license status for drmAssetId %s : %s", drmAssetId, drmStoredRights);
            value = Optional.of(drmStoredRights);
        } else {
            DLog.logf("DWNLD No license available for drmAssetId %s", drmAssetId);
            value = Optional.absent();
        }

        return value;
    }

    @Override
    public boolean isLicensingEnabled() {
        // Both arguments are passed as null, so the answer depends only on how the DRM system
        // treats that call.
        return mDrmSystem.isLicensingEnabled(null, null);
    }

    @Override
    public void refreshLicense(@Nonnull final DrmPersistenceInfo drmPersistenceInfo,
                               @Nonnull final String drmSessionId) throws LicenseQueryException {
        Preconditions.checkNotNull(drmPersistenceInfo, "drmPersistenceInfo");
        Preconditions.checkNotNull(drmSessionId, "downloadSessionId");
        try {
            // Failures are translated as in getLicenseState, but the message names the content by
            // its ASIN from drmPersistenceInfo. There is no UI-thread check on this path.
            mDrmSystem.refreshLicense(drmPersistenceInfo, drmSessionId);
        } catch (final DrmLicensingException drmException) {
            final String message = String.format("RefreshLicense error for %s %s", drmPersistenceInfo.getAsin(), drmException.getNote());
            DLog.errorf("DWNLD %s : %s", message, drmException);
            throw drmException.toLicenseQueryException(message);
        }
    }

    @Override
    public void removeAllLicenses() {
        mDrmSystem.deleteAllLicenses();
    }

    @Override
    public void removeLicense(@Nonnull final String drmAssetId,
                              @Nullable final String subAssetId,
                              @Nonnull final DrmScheme drmScheme,
                              @Nonnull final RendererSchemeType rendererSchemeType) {
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(drmScheme, "drmScheme");
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        // subAssetId is passed through unchecked and may be null. No exception translation happens
        // here, so anything the DRM system throws reaches the caller unchanged.
        mDrmSystem.deleteLicense(drmAssetId, subAssetId, drmScheme, rendererSchemeType);
    }
}
