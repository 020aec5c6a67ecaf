/*
 * Classifies a failed download's error code as a bug, intended behaviour or a KPI-suppressed bug,
 * and the answer may differ depending on whether the download had completed. Per-enum tables map
 * each error code to a Severity pair holding a before-completion and an after-completion level.
 * These tables are merged into one lookup keyed by MediaErrorCode. getErrorSeverity then picks one
 * half of the pair from the furthest milestone reached. All state is static and immutable, built
 * once when the class is initialized.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Manages error categorization definitions for download failures. Categorization is defined based on whether the error reflects a bug in our app, or intended behavior.
 */
class ErrorCategorization {
    //Error code severity levels.
    //Note that some errorcodes can flip between 'BY_DESIGN' and 'UNEXPECTED' depending on whether they caused the download to fail prior to completion.
    public static final int NO_SEVERITY = 0; //Default
    public static final int UNEXPECTED_SEVERITY = 2; //i.e. We assume this is a bug
    public static final int BY_DESIGN_SEVERITY = 3; //i.e. We assume this is a scenario that's intended
    public static final int KPI_SUPPRESSED_SEVERITY = 4; //i.e. A bug, but one whose impact is suppressed from KPIs

    /**
     * Severity arguments are (before completion, after completion); this pair and ALWAYS_BY_DESIGN
     * give the same answer either way.
     */
    private static final Severity ALWAYS_UNEXPECTED = new Severity(UNEXPECTED_SEVERITY, UNEXPECTED_SEVERITY);
    private static final Severity ALWAYS_BY_DESIGN = new Severity(BY_DESIGN_SEVERITY, BY_DESIGN_SEVERITY);
    /**
     * Intended while the download is still short of completion, but treated as a bug once it has
     * completed.
     */
    private static final Severity REL_BY_DESIGN__AVAIL_UNEXPECTED = new Severity(BY_DESIGN_SEVERITY, UNEXPECTED_SEVERITY);
    /**
     * Suppressed from KPIs before completion and a bug after, e.g. DISK_FULL yields 4 before
     * completion and 2 after.
     */
    private static final Severity REL_SUPPRESSED__AVAIL_UNEXPECTED = new Severity(KPI_SUPPRESSED_SEVERITY, UNEXPECTED_SEVERITY);

    /**
     * Each per-enum table is passed with its enum class to Preconditions2.checkFullKeyMapping, and
     * the returned map is stored; a constant of one of these enums with no entry here makes
     * getErrorSeverity reject it with IllegalArgumentException, so a new enum constant needs a
     * row.
     */
    private static final ImmutableMap<DownloadExecutionErrorCode, Severity> DOWNLOAD_EXECUTION_ERROR_CODE_SEVERITY_MAP =
            Preconditions2.checkFullKeyMapping(DownloadExecutionErrorCode.class,
                    new ImmutableMap.Builder<DownloadExecutionErrorCode, Severity>()
                            .put(DownloadExecutionErrorCode.NOT_READY_TO_WATCH, ALWAYS_UNEXPECTED)
                            .put(DownloadExecutionErrorCode.MISSING_ASSET_ID, ALWAYS_UNEXPECTED)
                            .put(DownloadExecutionErrorCode.BAD_DRM_RECORD, ALWAYS_UNEXPECTED)
                            .put(DownloadExecutionErrorCode.MISSING_DRM_RECORD, ALWAYS_UNEXPECTED)
                            .put(DownloadExecutionErrorCode.MISSING_DASH_METADATA, ALWAYS_UNEXPECTED)
                            .build());

    /**
     * Most standard codes are bugs in both states; only DATA_CONNECTION_UNAVAILABLE, NOT_ENTITLED,
     * OVERLAPPING_FRAGMENT and MEDIA_EJECTED are by design, and DISK_FULL is the only one whose
     * severity depends on completion.
     */
    private static final ImmutableMap<StandardErrorCode, Severity> STANDARD_ERROR_CODE_SEVERITY_MAP =
            Preconditions2.checkFullKeyMapping(StandardErrorCode.class,
                    new ImmutableMap.Builder<StandardErrorCode, Severity>()
                            .put(StandardErrorCode.UNKNOWN_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.AD_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.PLAYBACK_RENDERER_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.CONTENT_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.SAMPLE_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.MANIFEST_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.NATIVE_PLAYBACK_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE, ALWAYS_BY_DESIGN)
                            .put(StandardErrorCode.NOT_ENTITLED, ALWAYS_BY_DESIGN)
                            .put(StandardErrorCode.ANDROID_MEDIAPLAYER_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.IMAGE_VIDEO_PLAYER_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.NETWORK_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.CDN_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DISK_IO_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.OVERLAPPING_FRAGMENT, ALWAYS_BY_DESIGN)
                            .put(StandardErrorCode.LOW_MEMORY_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.MEMORY_ACCESS_ERROR, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DISK_FULL, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(StandardErrorCode.FILE_MISSING, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DECRYPTION_FAILURE, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DECRYPTION_FAILURE_MISSING_KEY, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DECRYPTION_FAILURE_EXPIRED_KEY, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.MEDIA_EJECTED, ALWAYS_BY_DESIGN)
                            .put(StandardErrorCode.DEVICE_REBOOT_REQUIRED, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT, ALWAYS_UNEXPECTED)
                            .put(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT, ALWAYS_UNEXPECTED)
                            .build());

    /**
     * The LICENSE_EXPIRED family and DRM_SYSTEM_NEEDS_RESET count as by design; every other DRM
     * code is a bug regardless of milestone.
     */
    private static final ImmutableMap<DrmErrorCode, Severity> DRM_ERROR_CODE_SEVERITY_MAP =
            Preconditions2.checkFullKeyMapping(DrmErrorCode.class,
                    new ImmutableMap.Builder<DrmErrorCode, Severity>()
                            .put(DrmErrorCode.LICENSE_ERROR, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.LICENSE_EXPIRED, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_EXPIRED_RENTAL, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK, ALWAYS_BY_DESIGN)
                            .put(DrmErrorCode.LICENSE_MISMATCH_IN_SERVER_RESPONSE, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.SYSTEM_CLOCK_ERROR, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.PLAYREADY_DRMNOTINIT, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.PLAYREADY_HDCPFAIL, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.PLAYREADY_LICENSENOTFOUND, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.PLAYREADY_CIPHERNOTINITIALIZED, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.PLAYREADY_INVALIDARG, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.OFFLINE_LICENSE_MISSING, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.ONLINE_LICENSE_MISSING, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.DRM_SCHEME_NOT_SUPPORTED, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.MISSING_OFFLINE_KEY_ID, ALWAYS_UNEXPECTED)
                            .put(DrmErrorCode.DRM_SYSTEM_NEEDS_RESET, ALWAYS_BY_DESIGN)
                            .build());

    /**
     * INTERNAL_DISK_FULL and EXTERNAL_DISK_FULL are by design until completion, whereas DISK_FULL
     * is KPI-suppressed until then; all three count as bugs after completion.
     */
    private static final ImmutableMap<DownloadErrorCode, Severity> DOWNLOAD_ERROR_CODE_SEVERITY_MAP =
            Preconditions2.checkFullKeyMapping(DownloadErrorCode.class,
                    new ImmutableMap.Builder<DownloadErrorCode, Severity>()
                            .put(DownloadErrorCode.DISK_FULL, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(DownloadErrorCode.INTERNAL_DISK_FULL, REL_BY_DESIGN__AVAIL_UNEXPECTED)
                            .put(DownloadErrorCode.EXTERNAL_DISK_FULL, REL_BY_DESIGN__AVAIL_UNEXPECTED)
                            .put(DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE, ALWAYS_UNEXPECTED)
                            .put(DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE, ALWAYS_UNEXPECTED)
                            .put(DownloadErrorCode.AV_MARKETPLACE_CHANGE, ALWAYS_BY_DESIGN)
                            .put(DownloadErrorCode.NO_SERVER_ENTITLEMENTS, ALWAYS_BY_DESIGN)
                            .build());

    /**
     * Every NO_AVAILABLE_DOWNLOAD_RIGHTS variant uses the same suppressed-then-unexpected pair as
     * DISK_FULL, while the DOWNLOAD_NOT_OWNED codes, INVALID_GEO_IP and GAME_BLACKOUT are by
     * design in both states.
     */
    private static final ImmutableMap<ServiceErrorCode, Severity> SERVICE_ERROR_CODE_SEVERITY_MAP =
            Preconditions2.checkFullKeyMapping(ServiceErrorCode.class,
                    new ImmutableMap.Builder<ServiceErrorCode, Severity>()
                            .put(ServiceErrorCode.SERVICE_ERROR, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.URL_ERROR, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION, REL_SUPPRESSED__AVAIL_UNEXPECTED)
                            .put(ServiceErrorCode.DOWNLOAD_NOT_OWNED, ALWAYS_BY_DESIGN)
                            .put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE, ALWAYS_BY_DESIGN)
                            .put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL, ALWAYS_BY_DESIGN)
                            .put(ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD, ALWAYS_BY_DESIGN)
                            .put(ServiceErrorCode.NO_AVAILABLE_ONLINE_STREAMS, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.INVALID_GEO_IP, ALWAYS_BY_DESIGN)
                            .put(ServiceErrorCode.TEMPORARILY_UNAVAILABLE, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.HTTP_PROXY_ERROR, ALWAYS_UNEXPECTED)
                            .put(ServiceErrorCode.GAME_BLACKOUT, ALWAYS_BY_DESIGN)
                            .build());


    /**
     * All five tables merge into one map keyed by the MediaErrorCode supertype; constants of
     * different enums are never equal, so DownloadErrorCode.DISK_FULL and
     * StandardErrorCode.DISK_FULL stay separate keys. ImmutableMap.Builder.build throws on a
     * duplicate key, which would surface as a failure to initialize this class.
     */
    private static final ImmutableMap<MediaErrorCode, Severity> ERROR_SEVERITY_CONVERSION =
            new ImmutableMap.Builder<MediaErrorCode, Severity>()
                    .putAll(DOWNLOAD_EXECUTION_ERROR_CODE_SEVERITY_MAP)
                    .putAll(DOWNLOAD_ERROR_CODE_SEVERITY_MAP)
                    .putAll(SERVICE_ERROR_CODE_SEVERITY_MAP)
                    .putAll(DRM_ERROR_CODE_SEVERITY_MAP)
                    .putAll(STANDARD_ERROR_CODE_SEVERITY_MAP)
                    .build();

    /**
     * Returns the severity level for an error, based on the error itself,
     * and the milestone hit prior to the failure. Failures after a download
     * has completed may be treated differently than failures before a
     * download has completed.
     *
     * @param furthestMilestone The furthest milestone hit by the download prior to failure
     * @param error The downloader error code reported for the failure
     * @return The appropriate severity constant for the error code
     */
    public static int getErrorSeverity(@Nonnull final ProgressMilestone furthestMilestone,
                                       @Nonnull final MediaErrorCode error) {
        // Both arguments are checked first so that a null fails with a NullPointerException naming
        // the parameter rather than failing later inside the lookup or message building.
        Preconditions.checkNotNull(furthestMilestone, "furthestMilestone");
        Preconditions.checkNotNull(error, "error");

        // The lookup matches the exact enum constant, so any MediaErrorCode whose type has no
        // table here comes back null and fails the check below.
        final Severity severity = ERROR_SEVERITY_CONVERSION.get(error);
        // Fails with IllegalArgumentException whose message gives the enum's simple name and the
        // constant, e.g. for a code added to an enum without a matching table row.
        Preconditions.checkArgument(severity != null, "Unrecognized error code %s#%s; is this a new enum?",
                error.getClass().getSimpleName(), error);

        // Only COMPLETED selects forComplete; every other milestone uses forIncomplete. The result
        // is always 2, 3 or 4, never NO_SEVERITY, since every table value is one of the four pairs
        // above; e.g. INTERNAL_DISK_FULL returns 3 before completion and 2 after.
        return furthestMilestone == ProgressMilestone.COMPLETED ? severity.forComplete : severity.forIncomplete;
    }

    /**
     * Private class to express the severity for an error both before and after the content
     * has been downloaded.
     */
    private static class Severity {
        /**
         * Severity constant used while furthestMilestone is anything other than COMPLETED.
         */
        final int forIncomplete;
        /**
         * Severity constant used once the download has reached COMPLETED.
         */
        final int forComplete;

        /**
         * Arguments run before-completion first, so swapping them at a call site inverts the
         * classification without any error.
         */
        Severity(final int forIncomplete, final int forComplete) {
            this.forIncomplete = forIncomplete;
            this.forComplete = forComplete;
        }
    }
}
