/*
 * Lists the reasons a download can be marked as errored. Each is stored as a message prefixed by
 * DownloadMarkAsErrored and a subtype that records whether the user, the app or QA caused it.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum MarkAsErroredCause implements Cause {
    /**
     * Media ejection is the only cause reported with the UserMarkAsError subtype.
     */
    MEDIA_EJECTED("User:MediaEjected", "UserMarkAsError"),
    AUTOMATIC_PURCHASE_CHARGE_FAILURE("Automatic:PurchaseChargeFailure", "AppMarkAsError"),
    APP_MARK_ERRORED_SYNC_WITH_DRM_STORE("Automatic:SyncDrmStatusWithStore", "AppMarkAsError"),
    APP_MARK_ERRORED_LICENSE_LOST("Automatic:LicenseLost", "AppMarkAsError"),
    PRS_RENDER_UNPLAYABLE("Automatic:PRS:RenderUnplayable", "AppMarkAsError"),
    /**
     * The constant name and the message suffix describe the reason differently; reports carry the
     * suffix.
     */
    APP_MARK_ERRORED_SERVER_ENTITLEMENTS_LOST("Automatic:CharonSync:DisableDownload", "AppMarkAsError"),
    APP_MARK_ERRORED_AV_MARKETPLACE_CHANGED("Automatic:AvMarketplaceChange", "AppMarkAsError"),
    QA_MARK_ERRORED("Other:QA", "QAMarkAsError");
    
    private static final String OPERATION_NAME = "DownloadMarkAsErrored";

    private final String mCauseMessage;
    private final String mEventSubType;

    MarkAsErroredCause(@Nonnull final String causeMessageSuffix, @Nonnull final String eventSubType) {
        Preconditions.checkNotNull(causeMessageSuffix, "causeMessage");
        // MEDIA_EJECTED yields DownloadMarkAsErrored:User:MediaEjected.
        mCauseMessage = String.format("%s:%s", OPERATION_NAME, causeMessageSuffix);
        mEventSubType = Preconditions.checkNotNull(eventSubType, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Override
    public String getEventSubType() {
        return mEventSubType;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Delegates to getCauseMessage, so reports carry the full prefixed message.
        return getCauseMessage();
    }
}
